/*
 * Builds and shows Android dialogs from static methods: a general alert whose title, message and
 * buttons come from a varargs array, a single tracked loading dialog, and an update prompt that
 * can lead on to a download dialog. The only shared state is the loading dialog field. showLoading
 * replaces it and dismissLoading clears it.
 */
package com.sydedex.sdk.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.sydedex.sdk.widget.LoadingDialog;
import com.sydedex.sdk.widget.UpdatingDialog;

@SuppressWarnings("unused")
public class DialogManager {
    private static LoadingDialog dialog;


    /**
     * @param mText    大小2 or 大小3  title - message or title - message- positive
     *                 大小4  title - message - positive - negative
     */
    public static void showRationDialog(Context context, DialogInterface.OnClickListener listener, String... mText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Texts are read in the order title, message, positive, negative. A null or empty array
        // gives a dialog with no title and no buttons.
        if (null != mText && 0 < mText.length) {
            int i = 0;
            builder.setTitle(mText[i++]);

            // A missing text throws ArrayIndexOutOfBoundsException, a subclass of
            // IndexOutOfBoundsException, and the catch logs it, so a short array just leaves out
            // the later parts. The index still moves on before the access fails, so each missing
            // part logs once. Both buttons share one listener, which tells them apart by the which
            // value passed to onClick.
            try {
                builder.setMessage(mText[i++]);
            } catch (IndexOutOfBoundsException e) {
                Log.i("RationaleDialog", "has no message");
            }
            try {
                builder.setPositiveButton(mText[i++], listener);
            } catch (IndexOutOfBoundsException e) {
                Log.i("RationaleDialog", "has no positive text");
            }
            try {
                builder.setNegativeButton(mText[i], listener);
            } catch (IndexOutOfBoundsException e) {
                Log.i("RationaleDialog", "has no negative text");
            }

        }
        builder.create().show();

    }
    public static void showLoading(Context context, String message) {
        // Any earlier loading dialog is dismissed first, so at most one is held at a time.
        dismissLoading();
        dialog = new LoadingDialog.LoadingBuilder(context).setMessage(message).create();
    }

    public static void dismissLoading() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 显示版本更新的弹窗
     *
     * @param update 1:强制更新 其他:可暂不更新
     */
    public static void showUpdateDialog(final Context context, final int update, final String updateUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("版本更新");
        builder.setMessage("发现新版本,建议立即更新");
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showUpdatingDialog(context, updateUrl);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With update 1 this branch does nothing, and that button is hidden anyway. For
                // any other value, closing the prompt reports init as a success.
                if (update != 1) {
                    dialog.dismiss();
                    CallbackManager.getInitCallback().onInitSucceed();
                }
            }
        });

        // Only the buttons close it: Back would leave init without an answer.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog buttons exist only once the dialog is shown, so their visibility is set
        // after show(). With update 1 only the update button is left.
        if (update == 1) {
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        } else {
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示软件下载的弹窗
     */
    public static void showUpdatingDialog(Context context, String updateUrl) {
        UpdatingDialog.UpdatingBuilder builder = new UpdatingDialog.UpdatingBuilder(context, updateUrl);
        builder.create();
    }
}
