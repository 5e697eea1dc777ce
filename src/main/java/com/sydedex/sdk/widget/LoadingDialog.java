/*
 * Builds a small dialog with a spinning ZLoadingView above one line of white text, on a rounded,
 * translucent dark panel 120 dp wide. LoadingBuilder.create shows the dialog, then installs the
 * custom view and sizes the window, so the caller gets a dialog that is already on screen.
 * Touching outside does not close it.
 */
package com.sydedex.sdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydedex.sdk.tool.ScreenTool;
import com.sydedex.sdk.widget.loading.ZLoadingView;

public class LoadingDialog extends AlertDialog{
    protected LoadingDialog(Context context) {
        super(context);
    }

    public static class LoadingBuilder extends AlertDialog.Builder {

        private Context context;

        /**
         * One dp in pixels, as ScreenTool converts it; paddings, margins and the corner radius are
         * multiples of it, so at 3 pixels per dp the 10 dp padding is 30 px.
         */
        private int dp1;

        private LoadingDialog dialog;

        private String message;

        public LoadingBuilder(Context context) {
            super(context);
            this.context = context;
            dp1 = ScreenTool.dipTopx(context,1);
        }

        /**
         * Must come before create, since the text is read only when the view is built.
         */
        public LoadingBuilder setMessage(String message){
            this.message = message;
            return this;
        }

        @Override
        public LoadingDialog create() {
            dialog = new LoadingDialog(context);
            // AlertDialog sets its own content when first shown, so the custom view is set after
            // show to replace it.
            dialog.show();
            dialog.setContentView(createView());
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            GradientDrawable drawable = new GradientDrawable();
            // Alpha 0x55 is 85 of 255, about a third opaque black.
            drawable.setColor(Color.parseColor("#55000000"));
            drawable.setStroke(1,Color.parseColor("#55000000"));
            drawable.setCornerRadius(8*dp1);
            window.setBackgroundDrawable(drawable);
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is fixed at 120 dp whatever the message length; the height follows the
            // content.
            params.width = ScreenTool.dipTopx(context, 120);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            return dialog;
        }

        private View createView(){
            LinearLayout linearLayout= new LinearLayout(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.addView(createProgressBar());
            linearLayout.addView(createTextView());
            linearLayout.setPadding(10*dp1,10*dp1,10*dp1,10*dp1);
            return linearLayout;
        }

        private ZLoadingView createProgressBar(){
            return new ZLoadingView(context);
        }

        private TextView createTextView(){
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 10*dp1;
            textView.setLayoutParams(params);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
            // A null or empty message falls back to the default loading text.
            textView.setText(TextUtils.isEmpty(message) ? "正在加载..." : message);
            textView.setTextColor(Color.WHITE);
            return textView;
        }
    }
}
