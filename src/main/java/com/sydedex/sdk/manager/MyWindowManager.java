/*
 * Shows and moves three windows over one activity: a full-screen main view, a draggable floating
 * ball and an optional label beside the ball. init must run first, because it stores the activity,
 * measures the screen and sizes, and builds the layout params that every show method uses. Each
 * show or hide method sets its SdkConfig flag, then adds or removes the view on the UI thread and
 * reuses view instances between calls. Ball touches go through onTouch into actionMove, which
 * drags and clamps the ball, and into actionUp, which snaps it half off an edge at once or after a
 * delayed handler message.
 */
package com.sydedex.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.tool.ScreenTool;
import com.sydedex.sdk.widget.FloatingBall;
import com.sydedex.sdk.widget.FloatingLabel;
import com.sydedex.sdk.widget.MainView;

/**
 * 窗口管理器
 */
@SuppressWarnings("unused")
public class MyWindowManager {
    /**
     * 上下文环境
     */
    private static volatile Activity activity;
    /**
     * 主界面
     */
    private static MainView mainView;
    /**
     * 小球
     */
    private static FloatingBall floatingBall;
    /**
     * 标签
     */
    private static FloatingLabel floatingLabel;
    /**
     * The label's image side (FloatingLabel.setPosition), -1 before it is set
     */
    private static int labelPosition = -1;
    /**
     * 各种窗口参数
     */
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams mainParams, ballParams, labelParams;

    /**
     * 各种尺寸
     */
    private static int screenWidth, screenHeight, ballSize, labelWidth = 150, labelHeight;

    /**
     * 状态变量
     */
    private static boolean isSide = false;
    /**
     * isSide is true once toSide has put the ball half off an edge, and any in-range drag step
     * resets it. isLeft picks the edge toSide uses, and actionUp sets it.
     */
    private static boolean isLeft = true;
    /**
     * startX/startY hold the raw point of the last handled event, so each move applies only the
     * step since then. tempX/tempY keep the touch-down point so the whole gesture can be measured.
     */
    private static float startX, startY, tempX, tempY;
    /**
     * Delay in milliseconds before a ball left near an edge snaps to it.
     */
    private static final long HIDE_TIME = 3000L;

    /**
     * Orientation the activity requested before showMainView forced portrait. hideMainView and
     * destroy give it back.
     */
    private static volatile int activityOrientation;

    /**
     * Main looper, so the handler below handles its messages on the UI thread.
     */
    private static Looper looper = Looper.getMainLooper();

    /**
     * 初始化部分参数
     */
    public static void init(Activity activity) {
        SdkConfig.setWindowManageInitialized(true);
        MyWindowManager.activity = activity;
        /*
         * 获取各种尺寸
         */
        screenWidth = ScreenTool.getScreenWidth(activity);
        screenHeight = ScreenTool.getScreenHeight(activity);
        // Sizes are converted from dp to pixels: ball 40 dp and label 60 by 20 dp. This replaces
        // the 150 px default of labelWidth.
        ballSize = ScreenTool.dipTopx(activity, 40.0F);
        labelWidth = ScreenTool.dipTopx(activity, 60.0F);
        labelHeight = ScreenTool.dipTopx(activity, 20.0F);
        /*
         * 获取系统服务
         */
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Params are built after the sizes, because initBallParams and initLabelParams read
        // ballSize, labelWidth and labelHeight.
        initMainParams();
        initBallParams();
        initLabelParams();
    }

    /**
     * 显示主界面
     */
    @SuppressWarnings("all")
    public static void showMainView() {
        // Before init, or after destroy, activity is null and nothing is shown. mainParams from
        // init is needed below.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The flag is set at once, before the view is added on the UI thread, so a hideMainView
        // call made right after still sees it.
        SdkConfig.setShowingMainView(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //锁定屏幕方式
                activityOrientation = activity.getRequestedOrientation();
                // The orientation is saved just above before portrait is forced, so that
                // hideMainView can restore it.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                if (null == mainView) {
                    mainView = new MainView(activity);
                }
                // Only the window manager is fetched again if it is absent. The params still come
                // only from init.
                if (windowManager == null) {
                    windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                }

                // Offsets are zeroed so the full-screen, centre-gravity view sits unshifted.
                mainParams.x = 0;
                mainParams.y = 0;
                windowManager.addView(mainView, mainParams);

                mainView.showView();
            }
        });
    }

    /**
     * 关闭主界面
     */
    @SuppressWarnings("all")
    public static void hideMainView() {
        if (!SdkConfig.isShowingMainView()) {
            return;
        }

        // The flag is cleared before the activity check, so it reads false even when the activity
        // is gone and no view gets removed.
        SdkConfig.setShowingMainView(false);

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // On the UI thread the saved orientation is restored first, so it comes back even when no
        // main view exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //锁定屏幕方式解锁
                activity.setRequestedOrientation(activityOrientation);

                if (null == mainView) {
                    return;
                }

                if (windowManager == null) {
                    return;
                }
                // mainView is kept after removal, and the next showMainView reuses it.
                mainView.hide();
                windowManager.removeView(mainView);
            }
        });
    }

    /**
     * 显示悬浮球
     *
     * @param x 小球的名义坐标
     * @param y 小球的名义坐标
     */
    @SuppressWarnings("all")
    public static void showBall(final int x, final int y) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Set before the view is added. actionMove and actionUp ignore touches while this flag is
        // false.
        SdkConfig.setShowingBall(true);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*
                 * 初始化小球
                 */
                if (floatingBall == null) {
                    // The ball and its listeners are made once and then reused; hideBall keeps the
                    // instance.
                    floatingBall = new FloatingBall(activity);
                    floatingBall.setOnClickListener(onBallClickListener);
                    floatingBall.setOnTouchEventCallback(onTouchEventCallback);
                }

                if (windowManager == null) {
                    windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                }

                // With START|TOP gravity these are pixel offsets from the screen's top-left
                // corner.
                ballParams.x = x;
                ballParams.y = y;

                // If addView throws, for example for a ball that is already attached, the error is
                // printed and the label is not shown.
                try {
                    windowManager.addView(floatingBall, ballParams);

                    if (SdkConfig.isShowLabel()) {
                        showLabel(x, y);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * 关闭小球
     */
    @SuppressWarnings("all")
    public static void hideBall() {
        if (!SdkConfig.isShowingBall()) {
            return;
        }

        SdkConfig.setShowingBall(false);

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == floatingBall) {
                    return;
                }
                if (windowManager == null) {
                    return;
                }
                // The view is removed but floatingBall is kept, so a later showBall adds the same
                // instance with its listeners.
                windowManager.removeView(floatingBall);
            }
        });

    }

    @SuppressWarnings("all")
    public static void showLabel(final int x, final int y) {
        SdkConfig.setShowingLabel(true);

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (windowManager == null) {
                    windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                }

                if (null == floatingLabel) {
                    floatingLabel = new FloatingLabel(activity);
                    // A new label has no side set yet. Resetting to -1 makes placeLabel call
                    // setPosition on it.
                    labelPosition = -1;
                }
                // Placed from the x, y given, which showBall passes as the ball's own coordinates.
                placeLabel(x, y);

                windowManager.addView(floatingLabel, labelParams);
            }
        });

    }

    /**
     * A ball past the midpoint gets its label on its left, otherwise on its right. For example,
     * with width 1080, ball 120 and label 150 the threshold is 480: x=900 gives label x=750, and
     * x=100 gives label x=220. Vertically the label is centred: y + (120 - 60) / 2 = y + 30.
     * The image is decoded again only when the label changes side, not on every move.
     */
    private static void placeLabel(int x, int y) {
        int position = (screenWidth - ballSize) / 2 <= x ? 0 : 1;
        labelParams.x = x + (position == 0 ? -labelWidth : ballSize);
        labelParams.y = y + (ballSize - labelHeight) / 2;
        if (position != labelPosition) {
            labelPosition = position;
            floatingLabel.setPosition(position);
        }
    }

    public static void hideLabel() {

        if (!SdkConfig.isShowingLabel()) {
            return;
        }

        SdkConfig.setShowingLabel(false);

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == floatingLabel) {
                    return;
                }
                if (windowManager == null) {
                    return;
                }
                // The label instance is kept; showLabel places it and adds it again.
                windowManager.removeView(floatingLabel);
            }
        });
    }

    /**
     * Moves the showing label to follow ballParams on the UI thread. An error from
     * updateViewLayout, such as for a label that is not attached, is printed and ignored.
     */
    private static void updateLabel() {

        if (!SdkConfig.isShowingLabel()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    placeLabel(ballParams.x, ballParams.y);
                    windowManager.updateViewLayout(floatingLabel, labelParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置主页窗户参数
     */
    private static void initMainParams() {
        // A full-screen, translucent panel that may lay out over decor and past the screen limits.
        mainParams = new WindowManager.LayoutParams();
        mainParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mainParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mainParams.gravity = Gravity.CENTER;
        mainParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        mainParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mainParams.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        mainParams.format = PixelFormat.TRANSLUCENT;
    }

    /**
     * 初始化小球参数
     */
    private static void initBallParams() {
        // FLAG_NOT_FOCUSABLE leaves key input to the activity window. FLAG_LAYOUT_NO_LIMITS lets
        // the window lie partly off screen, which the negative x from toSide needs.
        ballParams = new WindowManager.LayoutParams();
        ballParams.width = ballSize;
        ballParams.height = ballSize;
        ballParams.gravity = Gravity.START | Gravity.TOP;
        ballParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        ballParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        ballParams.format = PixelFormat.RGBA_8888;
    }

    private static void initLabelParams() {
        // Same window setup as the ball, sized to the label.
        labelParams = new WindowManager.LayoutParams();
        labelParams.width = labelWidth;
        labelParams.height = labelHeight;
        labelParams.gravity = Gravity.START | Gravity.TOP;
        labelParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        labelParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        labelParams.format = PixelFormat.RGBA_8888;
    }

    /**
     * 悬浮球单独的触摸事件监听回调
     */
    private static FloatingBall.OnTouchEventCallback onTouchEventCallback = new FloatingBall.OnTouchEventCallback() {
        // Returns -1 after a drag, which onTouch's doc says stops the event reaching the click
        // listener. Any other event returns 0.
        @Override
        public int onTouchEvent(MotionEvent event) {
            //拖动后抬起时block为-1
            Integer block = onTouch(event);
            if (block != null) {
                return block;
            }

            return 0;
        }
    };
    /**
     * 小球点击时的监听回调
     */
    private static View.OnClickListener onBallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The label is also switched off with setShowLabel(false), so it stays hidden when the
            // ball comes back. Then the main view opens.
            hideBall();
            if (SdkConfig.isShowLabel()) {
                hideLabel();
                SdkConfig.setShowLabel(false);
            }
            showMainView();
        }
    };

    /**
     * @return 当返回非空,表示请求终止事件向点击方法传递
     */
    private static Integer onTouch(MotionEvent event) {
        switch (event.getAction()) {
            // Both points start at touch-down: start for step-by-step moves and temp for the whole
            // gesture.
            case MotionEvent.ACTION_DOWN:

                startX = event.getRawX();
                startY = event.getRawY();
                tempX = event.getRawX();
                tempY = event.getRawY();

                break;
            case MotionEvent.ACTION_MOVE:
                if (windowManager != null) {
                    actionMove(event);
                }

                break;
            case MotionEvent.ACTION_UP:
                float diffX = event.getRawX() - tempX;
                float diffY = event.getRawY() - tempY;
                // actionUp runs before the drag test, so the edge snapping also follows a tap.
                actionUp(event.getRawY());

                // It counts as a drag if either axis moved more than 6px, so a swipe along one
                // axis (dx=50, dy=3) is a drag too.
                if (Math.abs(diffX) > 6.0F || Math.abs(diffY) > 6.0F) {
                    return -1;
                }

                break;

            default:
                break;
        }

        return null;
    }

    /**
     * 手指滑动里的操作
     */
    private static void actionMove(MotionEvent event) {

        if (!SdkConfig.isShowingBall()) {
            return;
        }

        try {
            // The step since the last handled event: raw X 300 then 320 gives 20. The compound +=
            // on the int param truncates, so 100 + 20.7 becomes 120.
            float diffX = event.getRawX() - startX;
            float diffY = event.getRawY() - startY;
            int[] location = new int[2];
            floatingBall.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            // Events at or outside 0 and the screen width are skipped and leave startX/startY
            // alone. The next in-range event then applies the whole distance since the last
            // handled one.
            if (event.getRawX() > 0 && event.getRawX() < screenWidth) {
                isSide = false;
                // Clamping uses the on-screen location from before this step. A ball found past an
                // edge is pinned to it; otherwise it moves by the step, so an overshoot is pulled
                // back on the next event.
                if (x < 0) {
                    ballParams.x = 0;
                } else if (x > screenWidth - ballSize) {
                    ballParams.x = screenWidth - ballSize;
                } else {
                    ballParams.x += diffX;
                }

                if (y < 0) {
                    ballParams.y = 0;
                } else if (y > screenHeight - ballSize) {
                    ballParams.y = screenHeight - ballSize;
                } else {
                    ballParams.y += diffY;
                }

                windowManager.updateViewLayout(floatingBall, ballParams);
                if (SdkConfig.isShowLabel() && SdkConfig.isShowingLabel()) {
                    updateLabel();
                }

                // Start points move on only after a handled step.
                startX = event.getRawX();
                startY = event.getRawY();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手指抬起的操作
     */
    private static void actionUp(float y) {

        if (!SdkConfig.isShowingBall()) {
            return;
        }

        int[] location = new int[2];
        floatingBall.getLocationOnScreen(location);
        int x = location[0];
        int y1 = location[1];
        // With width 1080 and ball 120: x below 0 snaps left at once, and 0 to 19 snaps left after
        // 3 s. Above 960 snaps right at once, and 941 to 960 after 3 s. Between these, x and
        // isLeft are left as they are.
        if (x < 0) {
            isLeft = true;
            toSide();
        } else if (0 <= x && x < 20) {
            isLeft = true;
            // No timer is queued for a ball that is already snapped to an edge.
            if (!isSide) {
                setMoveTimer();
            }
        } else if (x > screenWidth - ballSize) {
            isLeft = false;
            toSide();
        } else if (x > screenWidth - ballSize - 20) {
            isLeft = false;
            if (!isSide) {
                setMoveTimer();
            }
        }
        // The ball is pinned to the top or bottom if it is outside. Otherwise the last stretch
        // since the final move event is added.
        if (y1 < 0) {
            ballParams.y = 0;
        } else if (y1 > screenHeight - ballSize) {
            ballParams.y = screenHeight - ballSize;
        } else {
            ballParams.y += y - startY;
        }

        // The final params position is stored in SdkConfig.
        SdkConfig.setBallX(ballParams.x);
        SdkConfig.setBallY(ballParams.y);
    }

    /**
     * 小球归边缘
     */
    private static void toSide() {

        try {

            // Returns only when the ball, the params and the showing flag are all absent.
            // Otherwise the ball is placed even with the flag off.
            if (null == floatingBall && null == ballParams && !SdkConfig.isShowingBall()) {
                return;
            }

            // Half the ball lies off screen: ball 120 gives x -60 on the left and 1080 - 60 = 1020
            // on the right.
            if (isLeft) {
                ballParams.x = -(ballSize / 2);
            } else {
                ballParams.x = screenWidth - ballSize / 2;
            }
            if (null == floatingBall) {
                floatingBall = new FloatingBall(activity);
                floatingBall.setOnClickListener(onBallClickListener);
                floatingBall.setOnTouchEventCallback(onTouchEventCallback);
            }
            if (windowManager == null) {
                windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            }
            // updateViewLayout throws IllegalArgumentException for a view that is not attached.
            // The catch below handles it, and isSide then stays unchanged.
            windowManager.updateViewLayout(floatingBall, ballParams);
            if (SdkConfig.isShowLabel() && SdkConfig.isShowingLabel()) {
                updateLabel();
            }
            isSide = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 3秒后让小球自动归边
     */
    private static void setMoveTimer() {

        // Each call queues another message 22. The first one handled snaps the ball and removes
        // the rest.
        handler.sendEmptyMessageDelayed(22, HIDE_TIME);

    }


    static Handler handler = new Handler(looper) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 22) {
                // The snap is skipped once the activity is gone or finishing.
                if (null != activity && !activity.isFinishing()) {
                    toSide();
                    cancelMoveTimer();
                }
            }
        }
    };


    /**
     * 取消自动归边
     */
    private static void cancelMoveTimer() {

        handler.removeMessages(22);
    }

    /**
     * 销毁显示
     */
    public static void destroy() {
        // The window manager is null before init and after destroy, so there is nothing to remove.
        if (null == windowManager) {
            return;
        }

        // The showing flags stay, so that onRestart shows the same windows again. The saved
        // orientation is given back here, and showMainView saves it again then.
        if (SdkConfig.isShowingMainView() && null != mainView) {
            // removeViewImmediate detaches each showing view at once, before the references below
            // are cleared.
            windowManager.removeViewImmediate(mainView);
            activity.setRequestedOrientation(activityOrientation);
        }
        if (SdkConfig.isShowingBall() && null != floatingBall) {
            windowManager.removeViewImmediate(floatingBall);
        }
        if (SdkConfig.isShowingLabel() && null != floatingLabel) {
            windowManager.removeViewImmediate(floatingLabel);
        }

        activity = null;
        mainView = null;
        floatingLabel = null;
        if (null != floatingBall) {
            // The ball's listeners are cleared before its reference is dropped.
            floatingBall.setOnClickListener(null);
            floatingBall.setOnTouchEventCallback(null);
            floatingBall = null;
        }

        SdkConfig.setWindowManageInitialized(false);
        windowManager = null;
        // With the params gone too, every show method needs init again.
        mainParams = null;
        ballParams = null;
        labelParams = null;
    }
}
