/*
 * Handles the server's anti-addiction heartbeat reply according to its status field: it shows a
 * modal notice dialog, schedules the next heartbeat, or both. A reply with status 2 or 3 starts a
 * five-minute TimeCountDown; when that finishes it sends another heartbeat handled by a fresh
 * TimeCountResult, so the checks repeat while the server keeps returning those statuses. Status 4
 * adds a button that opens UserActivity on an address the server supplies. The exit buttons send
 * the user to the home screen and end the process. The countdown is kept in a static field shared
 * by all instances, and the dialog width comes from the screen's shorter side.
 */
package com.sydedex.sdk.antiaddiction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydedex.sdk.activity.UserActivity;
import com.sydedex.sdk.bean.ResultItem;
import com.sydedex.sdk.callback.HttpRequsetCallback;
import com.sydedex.sdk.manager.CallbackManager;

public class TimeCountResult implements HttpRequsetCallback {


    /**
     * Activity used to build and show the dialog and to start intents. It also becomes the context
     * of the next countdown.
     */
    private Activity context;
    private static final int MAX_QUEST = 5;
    /**
     * Static, so a countdown started from any reply replaces the one still pending from an earlier
     * reply.
     */
    private static TimeCountDown time_start;
    /**
     * Address read from data.url on a status 4 reply and later opened by the bind-info button.
     */
    private String url = null;
    /**
     * Assigned at the end of initUi. The button listeners read it only when clicked, by which time
     * it holds the dialog just shown.
     */
    private Dialog net_dialog;
    /**
     * Shorter screen side in pixels, recorded while sizing the dialog.
     */
    private int currm_with;

    public TimeCountResult(Activity context) {
        Log.e("context",context+"");
        this.context = context;
    }


    @Override
    public void onSuccess(int what, ResultItem t) {

        // Status 0 shows the notice with an exit-on-confirm button, 1 does nothing, 2 only
        // reschedules, 3 shows the notice and reschedules, and 4 shows the notice with bind and
        // exit buttons. Any other status value is ignored.
        String msg_staus = t.getString("msg");
        int status_int = t.getIntValue("status");
        Log.e("status_int",status_int+"");
        if (status_int == 0) {
            initUi(msg_staus, status_int);
        } else if (status_int == 1) {
            // 状态1不做处理

        } else if (status_int == 2) {
            // 5分钟后再次请求心跳
            startCountDown();

        } else if (status_int == 3) {

            initUi(msg_staus, status_int);
            startCountDown();
        } else if (status_int == 4) {

            // Status 4 expects a data object carrying url, and that address is kept for the bind
            // button.
            ResultItem resultItem = t.getItem("data");
            url = resultItem.getString("url");
            initUi(msg_staus, status_int);

        }
    }

    /**
     * 5分钟后再次请求心跳: one count down is pending at a time, so a new one replaces it.
     */
    private void startCountDown() {
        if (time_start != null) {
            time_start.cancel();
        }
        // 5 * 60 * 1000 = 300000 ms until the heartbeat, with a tick every 1000 ms.
        time_start = new TimeCountDown(5 * 60 * 1000, 1 * 1000, context);
        time_start.start();
    }

    /**
     * Builds the dialog content in code: a title, the server message and a thin divider, then the
     * buttons chosen by status_int.
     */
    @SuppressLint("NewApi")
    public void initUi(String msg, final int status_int) {

        LinearLayout linear_total = new LinearLayout(context);
        linear_total.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams layoutParams_root = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_root.gravity = Gravity.CENTER;
        linear_total.setOrientation(LinearLayout.VERTICAL);
        layoutParams_root.rightMargin = DensityUtil.dip2px(context, 30);
        // Layout params must be set before getAndroiodScreenProperty, which casts them to
        // LinearLayout.LayoutParams and overwrites their width.
        linear_total.setLayoutParams(layoutParams_root);
        //获取屏幕宽度
        getAndroiodScreenProperty(context, linear_total);

        TextView texttitle = new TextView(context);
        LinearLayout.LayoutParams layoutParams_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_text.topMargin = DensityUtil.dip2px(context, 20);
        layoutParams_text.leftMargin = DensityUtil.dip2px(context, 30);
        layoutParams_text.rightMargin = DensityUtil.dip2px(context, 30);
        texttitle.setLayoutParams(layoutParams_text);
        texttitle.setGravity(Gravity.CENTER);
        texttitle.setTextColor(Color.BLACK);
        texttitle.setTextSize(16);
        texttitle.setText("防沉迷提示");

        linear_total.addView(texttitle);

        TextView text_content = new TextView(context);
        LinearLayout.LayoutParams layoutParams_content = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_content.topMargin = DensityUtil.dip2px(context, 30);
        layoutParams_content.leftMargin = DensityUtil.dip2px(context, 40);
        layoutParams_content.rightMargin = DensityUtil.dip2px(context, 40);
        text_content.setLayoutParams(layoutParams_content);
        text_content.setGravity(Gravity.CENTER);
        text_content.setTextColor(Color.BLACK);
        text_content.setTextSize(14);
        text_content.setText(msg);

        linear_total.addView(text_content);

        View view_bootom = new View(context);
        LinearLayout.LayoutParams view_bootom_linear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 0.3f));
        view_bootom_linear.topMargin = DensityUtil.dip2px(context, 30);
        view_bootom.setLayoutParams(view_bootom_linear);
        view_bootom.setBackgroundColor(Color.BLACK);

        linear_total.addView(view_bootom);


        // Statuses 0 to 3 get one full-width confirm button; status 4 gets a split row instead.
        if (status_int == 0 || status_int == 1 || status_int == 2 || status_int == 3) {

            TextView text_confrim = new TextView(context);
            LinearLayout.LayoutParams layoutParams_confrim = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 45));
            layoutParams_confrim.leftMargin = DensityUtil.dip2px(context, 20);
            layoutParams_confrim.rightMargin = DensityUtil.dip2px(context, 20);
            text_confrim.setLayoutParams(layoutParams_confrim);
            text_confrim.setGravity(Gravity.CENTER);
            text_confrim.setTextColor(Color.BLUE);
            text_confrim.setTextSize(15);
            text_confrim.setText("确定");

            linear_total.addView(text_confrim);

            text_confrim.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Only status 0 exits the app on confirm; for the other statuses the button
                    // just closes the dialog.
                    if(status_int ==0){
                        exit();

                    }
                    net_dialog.dismiss();
                }
            });

        } else if (status_int == 4) {

            LinearLayout text_linear = new LinearLayout(context);
            LinearLayout.LayoutParams text_linear_lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 45));
            text_linear_lay.setMarginStart(DensityUtil.dip2px(context, 20));
            text_linear_lay.setMarginEnd(DensityUtil.dip2px(context, 20));
            text_linear.setLayoutParams(text_linear_lay);
            text_linear.setGravity(Gravity.CENTER);
            text_linear.setOrientation(LinearLayout.HORIZONTAL);

            TextView text_bind_info = new TextView(context);
            // Each half button is half the dialog width already set by getAndroiodScreenProperty.
            // On a 1080 px wide portrait screen the dialog is 810 px wide, so each half is 405 px.
            LinearLayout.LayoutParams text_bind_lay = new LinearLayout.LayoutParams(linear_total.getLayoutParams().width / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            text_bind_info.setLayoutParams(text_bind_lay);
            text_bind_info.setGravity(Gravity.CENTER);
            text_bind_info.setTextColor(Color.parseColor("#5BAC65"));
            text_bind_info.setTextSize(15);
            text_bind_info.setText("绑定信息");

            text_linear.addView(text_bind_info);

            View view_bootom_shu = new View(context);
            // A vertical divider 0.3 dp wide, with 20 dp of margin on each side, sits between the
            // two halves.
            LinearLayout.LayoutParams view_bootom_linear_shu = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 0.3f), ViewGroup.LayoutParams.MATCH_PARENT);
            view_bootom_linear_shu.setMarginStart(DensityUtil.dip2px(context, 20));
            view_bootom_linear_shu.setMarginEnd(DensityUtil.dip2px(context, 20));
            view_bootom_shu.setLayoutParams(view_bootom_linear_shu);
            view_bootom_shu.setBackgroundColor(Color.BLACK);

            text_linear.addView(view_bootom_shu);

            TextView text_cofirm = new TextView(context);
            LinearLayout.LayoutParams text_forim_lay = new LinearLayout.LayoutParams(linear_total.getLayoutParams().width / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            text_cofirm.setLayoutParams(text_forim_lay);
            text_cofirm.setGravity(Gravity.CENTER);
            text_cofirm.setTextColor(Color.BLUE);
            text_cofirm.setTextSize(15);
            text_cofirm.setText("退出游戏");

            text_linear.addView(text_cofirm);
            linear_total.addView(text_linear);

            text_bind_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到webview 加载
                    Intent intent = new Intent(context, UserActivity.class);
                    // Hands the stored data.url to UserActivity, which only keeps it if it is an
                    // http or https address.
                    intent.putExtra("web_url", url);
                    context.startActivity(intent);
                    // The notice closes after the web page has been launched.
                    net_dialog.dismiss();
                }
            });
            text_cofirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //结束游戏，退出游戏

                    exit();

                    net_dialog.dismiss();
                }
            });
        }

        // GradientDrawable takes these values as pixels: a 5 px grey border and 15 px corners
        // around a white fill.
        int strokeWidth = 5; // 边框宽度
        int roundRadius = 15; // 圆角半径

        int strokeColor = Color.parseColor("#989898");//边框颜色
        int fillColor = Color.parseColor("#ffffff");//内部填充颜色

        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setColor(fillColor);
        gd.setCornerRadius(roundRadius);
        gd.setStroke(strokeWidth, strokeColor);
        linear_total.setBackgroundDrawable(gd);

        net_dialog = new Dialog(context);

        net_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        net_dialog.setContentView(linear_total);
        // Neither the back key nor a touch outside can cancel the dialog, so a button is the only
        // way to close it. A new Dialog is built and stored on every call.
        net_dialog.setCanceledOnTouchOutside(false);
        net_dialog.setCancelable(false);
        net_dialog.show();
    }

    /**
     * On API levels above 7 (ECLAIR_MR1), sends the user to the home screen and ends the process.
     * On level 7 and below, it asks ActivityManager to restart the package instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private void exit() {
        int currentVersion = android.os.Build.VERSION.SDK_INT; //退出
        Log.i("println", "currentVersion:" + currentVersion + " android.os.Build.VERSION_CODES.ECLAIR_MR1:" + android.os.Build.VERSION_CODES.ECLAIR_MR1);
        if (currentVersion > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startMain);
            // System.exit does not return, so on these versions the listener's dismiss call after
            // exit() is never reached.
            System.exit(0);
        } else {//android2.1
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(context.getPackageName());
        }
    }


    /**
     * A failed heartbeat request is reported to the init callback from CallbackManager with the
     * error text, and no new countdown is started.
     */
    @Override
    public void onError(int what, String error) {
        CallbackManager.getInitCallback().onInitFailed(error);
    }

    /**
     * Sets the view's width to 75% of the shorter screen side in pixels, so the dialog keeps one
     * width in both orientations; a 1080x2340 screen gives 810 in portrait and in landscape. The
     * view must already carry LinearLayout.LayoutParams, or the cast fails.
     */
    public void getAndroiodScreenProperty(Context context, View view) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;         // 屏幕宽度（像素）
        int height = dm.heightPixels;       // 屏幕高度（像素）
        float density = dm.density;         // 屏幕密度（0.75 / 1.0 / 1.5）
        int densityDpi = dm.densityDpi;     // 屏幕密度dpi（120 / 160 / 240）
        // 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
        int screenWidth = (int) (width / density);  // 屏幕宽度(dp)
        int screenHeight = (int) (height / density);// 屏幕高度(dp)
        // The pixel and dp values are only logged here; the width set below is computed from
        // pixels.
        Log.d("h_bl", "屏幕宽度（像素）：" + width);
        Log.d("h_bl", "屏幕高度（像素）：" + height);
        Log.d("h_bl", "屏幕密度（0.75 / 1.0 / 1.5）：" + density);
        Log.d("h_bl", "屏幕密度dpi（120 / 160 / 240）：" + densityDpi);
        Log.d("h_bl", "屏幕宽度（dp）：" + screenWidth);
        Log.d("h_bl", "屏幕高度（dp）：" + screenHeight);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        Log.e("dialog实际设置宽度", ((int) (screenWidth * 0.75)) + "");
        if (width > height) {
            currm_with = height;
            layoutParams.width = (int) (currm_with * 0.75);
        } else {
            currm_with = width;
            layoutParams.width = (int) (currm_with * 0.75);
        }
        view.setLayoutParams(layoutParams);
    }
}
