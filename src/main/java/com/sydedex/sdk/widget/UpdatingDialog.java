/*
 * Shows a dialog that the user cannot cancel, downloads an update from a URL and installs it once
 * the download is complete. The builder's create() shows the dialog and builds a title bar above a
 * row that holds a horizontal progress bar and a percentage label. It then starts a background
 * thread that starts the DownloadTool and polls its total size every 100 ms, then posts the bar's
 * maximum to the main thread. The DownloadTool is given the main-looper handler, which reads
 * "size" and "path" from each message, updates both views and, at 100%, installs the file and
 * dismisses the dialog. totalSize is written by the polling thread and read by the handler.
 */
package com.sydedex.sdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.tool.BeanTool;
import com.sydedex.sdk.tool.DownloadTool;
import com.sydedex.sdk.tool.ScreenTool;

public class UpdatingDialog extends AlertDialog {


    protected UpdatingDialog(Context context) {
        super(context);
    }


    public static class UpdatingBuilder extends AlertDialog.Builder {

        private UpdatingDialog dialog;

        private Context context;

        private ProgressBar progressBar;

        private TextView progress;

        private int dp10;

        private DownloadTool tool;

        /**
         * Starts at 1 so the handler's percentage division has a nonzero divisor before polling
         * stores the real size; with size 0 it yields 0*100/1 = 0%.
         */
        private long totalSize = 1;

        /**
         * Shared by the label's id and the bar's LEFT_OF rule, which keeps the bar to the left of
         * the label.
         */
        private int progressId = 10001;

        /**
         * Bound to the main looper, so its view updates run on the UI thread even though the
         * DownloadTool sends the messages.
         */
        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                if (totalSize < 1L) {
                    return;
                }
                long size = msg.getData().getLong("size");
                // The percentage is computed in long arithmetic and truncated; for example, size
                // 512 of totalSize 2048 gives 51200/2048 = 25.
                long p = (size * 100 / totalSize);
                if (progress != null) {
                    progress.setText(p + "%");
                }
                if (progressBar != null) {
                    // The raw byte count is passed because the bar's maximum is set to totalSize
                    // in bytes, not to 100.
                    progressBar.setProgress((int) size);
                }
                // Because of truncation, p reaches exactly 100 only when size is at least
                // totalSize and below 1.01 times it, for example 2048 of 2048.
                if (p == 100) {
                    BeanTool.install(context, msg.getData().getString("path"));
                    dialog.dismiss();
                }
            }
        };

        /**
         * Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
         * top corners are rounded, matching the window's 15 px corners.
         */
        private float[] titleCornerRadii = {15, 15, 15, 15, 0, 0, 0, 0};

        /**
         * Only creates the DownloadTool around the handler; the download does not start until
         * create() runs.
         */
        public UpdatingBuilder(Context context, String updateUrl) {
            super(context);
            this.context = context;
            // dp10 is 10 dp in pixels and sets the paddings, margins and bar radius, and, halved,
            // the bar height.
            this.dp10 = ScreenTool.dipTopx(context, 10f);
            tool = new DownloadTool(updateUrl, handler);
        }

        @Override
        public AlertDialog create() {
            // Builds its own dialog, so options set through the inherited builder setters are not
            // applied to it.
            dialog = new UpdatingDialog(context);
            /* dialog必须先show(),才能设置view和背景颜色 */
            dialog.show();
            dialog.setContentView(createView());
            // With back and outside touches disabled, the only dismissal in this code is the
            // handler's call at 100%.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            /* 清除FLAG_ALT_FOCUSABLE_IM,允许与输入法交互 */
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // The window background is white with a 1 px blue stroke and 15 px corners.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.WHITE);
            /* 设置dialog的边框为蓝色 */
            drawable.setStroke(1, Color.parseColor("#409EFF"));
            drawable.setCornerRadius(15);
            window.setBackgroundDrawable(drawable);
            /* 获取窗口属性 */
            WindowManager.LayoutParams param = window.getAttributes();
            /* 屏幕宽度-30dp的宽度  */
            param.width = ScreenTool.getScreenWidth(context) - ScreenTool.dipTopx(context, 30);
            // The width is the screen width minus 30 dp, so the dialog leaves 15 dp of margin on
            // each side when centered.
            window.setAttributes(param);
            /* 开始下载 */
            new Thread() {
                @Override
                public void run() {
                    // The download is started on this background thread, and the loop below waits
                    // for it to report its length.
                    tool.start(context);
                    for (; ; ) {
                        // The value is written to the shared field on every pass, even while it is
                        // still a placeholder.
                        totalSize = tool.getTotalSize();
                        SydeDexSdkLogHelper.d("totalSize2 is " + totalSize);
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A size below 2 is treated as not yet known, so the loop keeps sleeping
                        // and polling until a real length appears.
                        if (totalSize < 2L) {
                            continue;
                        }
                        /* 设置progressBar的最大值 */
                        Handler h = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void dispatchMessage(Message msg) {
                                super.dispatchMessage(msg);
                                progressBar.setMax((int) totalSize);
                                SydeDexSdkLogHelper.d("progressBar max is " + progressBar.getMax());
                            }
                        };
                        // The empty message only triggers dispatchMessage on the main thread,
                        // because setMax must touch the view there; the value 11 is not read.
                        h.sendEmptyMessage(11);
                        break;
                    }
                    super.run();
                }
            }.start();
            // The dialog is already showing when it is returned, so callers need not call show()
            // again.
            return dialog;
        }

        /**
         * 创建dialog的view
         *
         * @return view
         */
        private View createView() {
            // The view is a vertical stack: the title first, then the row with the label and the
            // bar.
            LinearLayout linearLayout = new LinearLayout(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            createTitleTextView(linearLayout);
            RelativeLayout relativeLayout = createRelativeLayout(linearLayout);
            createProgressTextView(relativeLayout);
            createProgressBar(relativeLayout);
            return linearLayout;
        }


        /**
         * progressBar 进度条
         *
         * @param relativeLayout 父Layout
         */
        private void createProgressBar(RelativeLayout relativeLayout) {
            // The horizontal style gives a determinate bar whose progress drawable is the
            // LayerDrawable cast below.
            this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            LayerDrawable progressBarDrawable = (LayerDrawable) progressBar.getProgressDrawable();
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(dp10);
            gradientDrawable.setColor(Color.parseColor("#409EFF"));
            /* ClipDrawable 按照特定的样式(Gravity)来遮挡Drawable */
            ClipDrawable clipDrawable = new ClipDrawable(gradientDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
            /* 替换进度层的Drawable */
            progressBarDrawable.setDrawableByLayerId(android.R.id.progress, clipDrawable);
            // The new clip layer then starts fully hidden, and the handler widens it as size grows
            // toward the maximum.
            progressBar.setProgress(0);
            relativeLayout.addView(progressBar);
            // The bar is dp10/2 (5 dp) tall and spans the row width left of the label.
            RelativeLayout.LayoutParams progressBarParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp10 / 2);
            progressBarParam.addRule(RelativeLayout.CENTER_VERTICAL);
            progressBarParam.addRule(RelativeLayout.LEFT_OF, progressId);
            progressBar.setLayoutParams(progressBarParam);
        }

        /**
         * progressText 进度文本
         *
         * @param relativeLayout 父Layout
         */
        private void createProgressTextView(RelativeLayout relativeLayout) {
            this.progress = new TextView(context);
            progress.setTextColor(Color.parseColor("#409EFF"));
            progress.setText("0%");
            progress.setGravity(Gravity.CENTER);
            progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            // This id must be set before the bar's LEFT_OF rule can place the bar against the
            // label.
            progress.setId(progressId);
            relativeLayout.addView(progress);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The 20 dp margins on both sides space the label from the bar and the row edge.
            progressParams.rightMargin = dp10 * 2;
            progressParams.leftMargin = dp10 * 2;
            progress.setLayoutParams(progressParams);
        }

        /**
         * 创建相对布局
         *
         * @param linearLayout 父Layout
         * @return 相对布局
         */
        private RelativeLayout createRelativeLayout(LinearLayout linearLayout) {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels rather than dp, so they do not scale with screen
            // density.
            layoutParams.leftMargin = 3;
            layoutParams.rightMargin = 3;
            layoutParams.topMargin = 3;
            layoutParams.bottomMargin = 3;
            relativeLayout.setLayoutParams(layoutParams);
            relativeLayout.setPadding(dp10, dp10, dp10, dp10);
            linearLayout.addView(relativeLayout);
            return relativeLayout;
        }

        /**
         * 创建  title 文本
         *
         * @param linearLayout 父Layout
         */
        private void createTitleTextView(LinearLayout linearLayout) {
            TextView title = new TextView(context);
            ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            title.setLayoutParams(titleParams);
            title.setTextColor(Color.WHITE);
            title.setText("版本更新");
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            title.setPadding(0, dp10, 0, dp10);
            GradientDrawable titleDrawable = new GradientDrawable();
            titleDrawable.setCornerRadii(titleCornerRadii);
            titleDrawable.setColor(Color.parseColor("#409EFF"));
            // setBackground exists only from API 16; on older versions the title is left without
            // the blue background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                title.setBackground(titleDrawable);
            }
            linearLayout.addView(title);
        }
    }

}
