/*
 * Robolectric tests of login and what the player sees after it: the login page and its JavaScript
 * bridge, the floating ball and label windows, the user centre opened from the ball,
 * shake-to-show, launching or downloading the box app, the loading dialog, stored account data and
 * the permission rationale dialog. Touches are built as MotionEvents and dispatched straight to
 * the ball view, then the main looper is idled so the window updates they post actually run. SDK
 * state is read through SdkConfig and the repository, and the floating views through windowField.
 * The helpers at the end build taps, single touch events and accelerometer readings.
 */
package com.sydedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydedex.sdk.activity.LoginActivity;
import com.sydedex.sdk.activity.UserActivity;
import com.sydedex.sdk.bean.SdkUrlBean;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.helper.Preferenceshelper;
import com.sydedex.sdk.manager.DialogManager;
import com.sydedex.sdk.repository.MainViewJavascriptCallback;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.sdk.widget.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

public class LoginBallTest extends SdkTestCase {

    @Test
    public void loginSucceedsClosesThePageAndShowsTheBall() throws Exception {
        initSdk();
        sdk.login(game, this);
        LoginActivity page = startedPage(LoginActivity.class, game);
        WebView web = webView(page);
        assertEquals(SdkUrlBean.getLoginEnterUrl(), shadowOf(web).getLastLoadedUrl());
        // The login page registers the repository as its "SydeDexSdk" interface, so calling that
        // object directly plays the part of the page's JavaScript.
        SydeDexSdkRepository bridge = (SydeDexSdkRepository) shadowOf(web).getJavascriptInterface("SydeDexSdk");
        bridge.onLoginSucceed("cuid-1", "token-1", "uid-1");
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is used because the init answer was recorded first.
        assertEquals("onLoginSucceed:cuid-1,token-1", calls.get(1));
        assertTrue(page.isFinishing());
        assertTrue(SdkConfig.isShowingBall());
        assertTrue(((View) windowField("floatingBall")).isAttachedToWindow());
        assertTrue(((View) windowField("floatingLabel")).isAttachedToWindow());

        // a second login while logged in starts nothing
        sdk.login(game, this);
        // No activity was started, so a second login while logged in opened no page.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void loginFailureReachesTheGame() throws Exception {
        initSdk();
        sdk.login(game, this);
        LoginActivity page = startedPage(LoginActivity.class, game);
        ((SydeDexSdkRepository) shadowOf(webView(page)).getJavascriptInterface("SydeDexSdk")).onLoginFailed("wrong password");
        assertEquals("onLoginFailed:wrong password", calls.get(1));
        assertFalse(SdkConfig.isLogged());
    }

    @Test
    public void tapOpensTheUserCentreAndFinishBringsTheBallBack() throws Exception {
        login();
        View ball = (View) windowField("floatingBall");
        // A down and an up at the same point count as a tap. The tap opens the user centre and
        // hides both the ball and the label.
        tap(ball, 10, 10);
        assertTrue(SdkConfig.isShowingMainView());
        assertFalse(SdkConfig.isShowingBall());
        assertFalse(SdkConfig.isShowingLabel());
        WebView web = SdkConfig.getWebView();
        // The user centre URL is the main URL plus the app, player and channel query values.
        // Everything from &machine_code onward is cut off before comparing.
        assertEquals(SdkUrlBean.getMainUrl() + "?appid=10001&appkey=stand-in-app-key&uid=uid-1&cuid=cuid-1&channel=stand-in",
                shadowOf(web).getLastLoadedUrl().split("&machine_code")[0]);

        ((MainViewJavascriptCallback) shadowOf(web).getJavascriptInterface("Android")).finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SdkConfig.isShowingMainView());
        assertTrue(SdkConfig.isShowingBall());
        assertTrue(ball.isAttachedToWindow());
    }

    @Test
    public void dragAlongOneAxisMovesTheBallWithoutOpeningTheUserCentre() throws Exception {
        login();
        View ball = (View) windowField("floatingBall");
        int y = SdkConfig.getBallY();
        // Two 50-pixel moves along y only, then release at the end point, so the ball ends 100
        // pixels lower (10 to 110). The gesture must not be taken as a tap.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 10, 60);
        touch(ball, MotionEvent.ACTION_MOVE, 10, 110);
        touch(ball, MotionEvent.ACTION_UP, 10, 110);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SdkConfig.isShowingMainView());
        assertTrue(SdkConfig.isShowingBall());
        assertEquals(y + 100, SdkConfig.getBallY());
    }

    @Test
    public void labelSitsOnTheSideAwayFromTheNearEdgeByOneRule() throws Exception {
        // At half the screen width the ball sits exactly between the two edges, which is the tie
        // case of the side rule.
        int middle = game.getResources().getDisplayMetrics().widthPixels / 2;
        SdkConfig.setBallX(middle);
        login();
        View label = (View) windowField("floatingLabel");
        View ball = (View) windowField("floatingBall");
        // shown at the middle: on the ball's left, as a drag there puts it
        assertEquals(middle - label.getLayoutParams().width, ((WindowManager.LayoutParams) label.getLayoutParams()).x);

        touch(ball, MotionEvent.ACTION_DOWN, middle, 10);
        // Dragging from the middle to x 30 brings the ball near the left edge, so the label must
        // move to its right, starting where the ball's width ends.
        touch(ball, MotionEvent.ACTION_MOVE, 30, 10);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams ballParams = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(ballParams.x + ballParams.width, ((WindowManager.LayoutParams) label.getLayoutParams()).x);
    }

    @Test
    public void hideBallThenAShakeShowsTheBall() throws Exception {
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        login();
        tap((View) windowField("floatingBall"), 10, 10);
        ((MainViewJavascriptCallback) shadowOf(SdkConfig.getWebView()).getJavascriptInterface("Android")).hideBall();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SdkConfig.isShowingMainView());
        assertFalse(SdkConfig.isShowingBall());

        // A resting reading, then a large change on x and y after 100 ms, makes the shake that
        // brings the ball back. Both the looper clock and real time advance in between, so the gap
        // is seen whichever clock the listener reads.
        shadowOf(sensors).sendSensorEventToListeners(accelerometer(0, 0, 9));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        shadowOf(sensors).sendSensorEventToListeners(accelerometer(300, 200, 9));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkConfig.isShowingBall());
    }

    @Test
    public void logoutFromTheUserCentreReachesTheListener() throws Exception {
        login();
        sdk.registerSdkLogoutListener(this);
        tap((View) windowField("floatingBall"), 10, 10);
        ((MainViewJavascriptCallback) shadowOf(SdkConfig.getWebView()).getJavascriptInterface("Android")).logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("onSdkLogout"));
        assertFalse(SdkConfig.isLogged());
        assertFalse(SdkConfig.isShowingMainView());
    }

    @Test
    public void openBoxLaunchesTheBoxAppOrOpensItsDownloadAddress() throws Exception {
        login();
        // The bridge is built directly on the game activity, with no WebView, just to call the box
        // methods.
        MainViewJavascriptCallback bridge = new MainViewJavascriptCallback(game);
        bridge.openBox();
        // Without the box package installed, openBox opens the download address, with the channel,
        // in an ACTION_VIEW intent.
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.getBase() + "/box/download?channel=stand-in", browser.getDataString());

        PackageInfo box = new PackageInfo();
        box.packageName = "com.sydedex.box";
        // Installing the package and a launcher entry lets applyForRebate start the box's main
        // activity with the applyForRebate action.
        shadowOf(game.getPackageManager()).installPackage(box);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.sydedex.box";
        launcher.activityInfo.name = "com.sydedex.box.Main";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.sydedex.box"), launcher);
        bridge.applyForRebate();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals("applyForRebate", started.getAction());
        assertEquals("com.sydedex.box.Main", started.getComponent().getClassName());

        // With no download address and no box installed, nothing is started and a toast is shown
        // instead.
        SdkUrlBean.setAppDownloadUrl("");
        shadowOf(game.getPackageManager()).deletePackage("com.sydedex.box");
        bridge.openBox();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("您还未安装盒子,请到官网下载安装...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingDialogShowsWhileThePageLoads() throws Exception {
        UserActivity page = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("web_url", server.getBase() + "/h5/bind")).setup().get();
        WebView web = webView(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client's callbacks are called by hand: onPageStarted shows a LoadingDialog and
        // onPageFinished dismisses it.
        client.onPageStarted(web, server.getBase() + "/h5/bind", null);
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(web, server.getBase() + "/h5/bind");
        assertFalse(loading.isShowing());
        // The WebView sits in a container placed directly in the activity's content view.
        assertSame(page.findViewById(android.R.id.content), ((View) web.getParent()).getParent());
    }

    @Test
    public void accountSetByThePageIsReadBackByALaterInit() throws Exception {
        initSdk();
        // Sets the values through the repository, as the page would.
        SydeDexSdkRepository.getInstance().setAccount("player", "13800000000", "secret");
        SydeDexSdkRepository.getInstance().setString("last_server", "s1");
        // Wiping this preference file empties what Preferenceshelper returns. Because the later
        // init still reads the values back, they must be kept in storage this wipe does not touch.
        game.getSharedPreferences("sydedex_sdk_message", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("", Preferenceshelper.getAccount());

        sdk.onDestroy();
        calls.clear();
        initSdk();
        // The account comes back as a JSON object of the three values given to setAccount.
        assertEquals("{\"account\":\"player\",\"mobile\":\"13800000000\",\"password\":\"secret\"}",
                SydeDexSdkRepository.getInstance().getAccount());
        assertEquals("s1", SydeDexSdkRepository.getInstance().getString("last_server"));
    }

    @Test
    public void rationDialogShowsItsTextsAndLeavesOffWhatIsNotGiven() throws Exception {
        // The listener records which button was pressed; -2 is DialogInterface.BUTTON_NEGATIVE.
        DialogManager.showRationDialog(game, (dialog, which) -> calls.add("button " + which), "权限", "需要存储权限", "去设置", "取消");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限", shadowOf(dialog).getTitle().toString());
        assertEquals("需要存储权限", shadowOf(dialog).getMessage().toString());
        assertEquals("去设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[button -2]", calls.toString());

        // Given only a title and message with a null listener, the positive button is hidden as
        // GONE.
        DialogManager.showRationDialog(game, null, "权限", "需要存储权限");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    /**
     * A press and release at one point, then an idle so the click's posted work runs.
     */
    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and event time are both set to now, with metaState 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static SensorEvent accelerometer(float x, float y, float z) {
        // SensorEvent has no public constructor, so reflection builds one with room for three
        // values: x, y and z.
        SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class,
                ReflectionHelpers.ClassParameter.from(int.class, 3));
        event.values[0] = x;
        event.values[1] = y;
        event.values[2] = z;
        return event;
    }
}
