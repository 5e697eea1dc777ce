/*
 * A ProgressBar that is set to indeterminate mode at construction, so it spins without any
 * progress value.
 */
package com.sydedex.sdk.widget.loading;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner of LoadingDialog.
 */
public class ZLoadingView extends ProgressBar {

    public ZLoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
