/*
 * Converts dip to pixels for a context by handing the call to ScreenTool.dipTopx.
 */
package com.sydedex.sdk.antiaddiction;

import android.content.Context;

import com.sydedex.sdk.tool.ScreenTool;

public class DensityUtil {

    public static int dip2px(Context context, float dip) {
        return ScreenTool.dipTopx(context, dip);
    }
}
