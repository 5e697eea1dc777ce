/*
 * Robolectric tests of the SDK across the game's lifecycle and inside its web pages: logout,
 * onStop and onRestart, onDestroy followed by a new init, heartbeats with their status dialogs and
 * count-down, and the way the pages' WebViewClients route URLs and handle load errors. Floating
 * windows are reached through windowField, and the user centre is driven through its "Android"
 * JavaScript interface. The main looper is run by hand, so the five-minute count-down is advanced
 * with idleFor. Some tests add Thread.sleep because part of the work finishes outside the main
 * looper, then idle again so any follow-up posted to it runs.
 */
package com.sydedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydedex.sdk.activity.PayActivity;
import com.sydedex.sdk.activity.UserActivity;
import com.sydedex.sdk.bean.PayParams;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.repository.MainViewJavascriptCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

public class LifecycleTest extends SdkTestCase {

    @Test
    public void logoutHidesTheWindowsClosesThePagesAndAnswers() throws Exception {
        login();
        sdk.pay(game, new PayParams(), this);
        // The pay page is opened first so that logout can be seen finishing it.
        PayActivity page = startedPage(PayActivity.class, game);
        sdk.logout(this);
        // Runs the main-thread work that logout posted before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onLogout", calls.get(calls.size() - 1));
        assertTrue(page.isFinishing());
        assertFalse(SdkConfig.isLogged());
        // After logout the ball and label views remain in their fields but are detached from the
        // window. After onStop, by contrast, the ball field is null.
        assertFalse(((View) windowField("floatingBall")).isAttachedToWindow());
        assertFalse(((View) windowField("floatingLabel")).isAttachedToWindow());
    }

    @Test
    public void logoutAfterStopAnswers() throws Exception {
        login();
        // Logout comes after onStop has already removed the windows, and it must still answer and
        // clear the login.
        sdk.onStop();
        sdk.logout(this);
        assertEquals("onLogout", calls.get(calls.size() - 1));
        assertFalse(SdkConfig.isLogged());
    }

    @Test
    public void stopAndRestartPutTheBallBack() throws Exception {
        login();
        sdk.onStop();
        // onStop drops the ball view entirely, so onRestart has to build and attach a new ball and
        // label.
        assertNull(windowField("floatingBall"));
        sdk.onRestart(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((View) windowField("floatingBall")).isAttachedToWindow());
        assertTrue(((View) windowField("floatingLabel")).isAttachedToWindow());
    }

    @Test
    public void stopAndRestartPutTheUserCentreBackAndClosingGivesTheOrientationBack() throws Exception {
        // The game starts in landscape so the test can see the user centre switch it to portrait
        // and closing the user centre restore landscape.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        login();
        ((View) windowField("floatingBall")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

        sdk.onStop();
        sdk.onRestart(game);
        shadowOf(Looper.getMainLooper()).idle();
        View mainView = (View) windowField("mainView");
        assertTrue(mainView.isAttachedToWindow());

        ((MainViewJavascriptCallback) shadowOf(SdkConfig.getWebView()).getJavascriptInterface("Android")).finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mainView.isAttachedToWindow());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void restartBeforeLoginSendsNoHeartBeat() throws Exception {
        initSdk();
        sdk.onRestart(game);
        // The sleep gives any heartbeat that onRestart might send time to reach the server before
        // the check that none arrived.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.heartBeats.isEmpty());
    }

    @Test
    public void heartBeatStatusTwoAsksAgainAfterFiveMinutes() throws Exception {
        login();
        server.heartBeatStatus = 2;
        // A heartbeat answer with status 2 schedules another heartbeat five minutes later.
        sdk.onRestart(game);
        // the answer starts the count down, whose first tick is logged at once
        await("count down", () -> !ShadowLog.getLogsForTag("倒计时").isEmpty());
        assertEquals(1, server.heartBeats.size());
        // 299 seconds is just short of five minutes, so no second heartbeat may be sent yet. The
        // next 2 seconds cross 300 seconds and trigger it.
        shadowOf(Looper.getMainLooper()).idleFor(299, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(1, server.heartBeats.size());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        await("second heartbeat", () -> server.heartBeats.size() == 2);
        // The second heartbeat carries the logged-in player's uid.
        assertEquals("uid-1", server.heartBeats.get(1));
    }

    @Test
    public void oneCountDownIsPendingAndItSendsNothingAfterLogout() throws Exception {
        login();
        server.heartBeatStatus = 2;
        sdk.onRestart(game);
        // Two restarts produce two status-2 answers, but only one count-down may stay pending.
        // Advancing 301 seconds therefore yields one third heartbeat, not two more.
        sdk.onRestart(game);
        await("two answers", () -> ShadowLog.getLogsForTag("status_int").size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(301, TimeUnit.SECONDS);
        await("third answer", () -> ShadowLog.getLogsForTag("status_int").size() == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.heartBeats.size());

        // After logout the pending count-down runs out without sending anything, so the count
        // stays at 3.
        sdk.logout(this);
        shadowOf(Looper.getMainLooper()).idleFor(301, TimeUnit.SECONDS);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.heartBeats.size());
    }

    /** The dialog of the heartbeat's answer after a logged-in player's onRestart. */
    private Dialog heartBeatDialog(int status) throws Exception {
        login();
        server.heartBeatStatus = status;
        sdk.onRestart(game);
        // Polled because the dialog appears only after the heartbeat's answer comes back.
        await("dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void heartBeatStatusFourOpensTheBindingPage() throws Exception {
        Dialog dialog = heartBeatDialog(4);
        // In the status-4 dialog, this button opens UserActivity on the bind page with the
        // player's uid and closes the dialog.
        findText(dialog.getWindow().getDecorView(), "绑定信息").performClick();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getBase() + "/h5/bind?uid=uid-1", page.getStringExtra("web_url"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void heartBeatStatusZeroShowsItsDialog() throws Exception {
        Dialog dialog = heartBeatDialog(0);
        assertTrue(dialog.isShowing());
        // findText asserts that exactly one view shows each text, so these lines are checks even
        // without an assert.
        findText(dialog.getWindow().getDecorView(), "online time rule 0");
        findText(dialog.getWindow().getDecorView(), "确定");
    }

    @Test
    public void pagesLoadTheirOwnSiteAndSendOtherSitesAndSchemesToTheirApps() throws Exception {
        String bind = server.getBase() + "/h5/bind";
        UserActivity page = startedUserPage(bind);
        WebView web = webView(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A non-web scheme is handed to another app through an activity started with that URI.
        // Returning true keeps the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, "mqqwpa://im/chat"));
        assertEquals("mqqwpa://im/chat", shadowOf(page).getNextStartedActivity().getDataString());
        // A different host is sent out the same way, and the page stays on the bind address.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/bind"));
        assertEquals("http://elsewhere.example/bind", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(bind, shadowOf(web).getLastLoadedUrl());
        // A URL under the server's own base loads in the same WebView.
        client.shouldOverrideUrlLoading(web, server.getBase() + "/h5/help");
        assertEquals(server.getBase() + "/h5/help", shadowOf(web).getLastLoadedUrl());

        // Runs the same routing check on the user centre's client, whose outside links are started
        // from the game activity.
        web = openUserCentre();
        String centre = shadowOf(web).getLastLoadedUrl();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(centre, shadowOf(web).getLastLoadedUrl());
        sdk.onDestroy();
    }

    @Test
    public void aFailedImageOrScriptLeavesThePageShowing() throws Exception {
        // A proxy request whose isForMainFrame returns false models a failed image or script.
        // Every other method returns null.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        String bind = server.getBase() + "/h5/bind";
        WebView web = webView(startedUserPage(bind));
        loadWithAFailure(web, image, bind);
        // The WebView still has a parent, so a sub-resource failure did not take the page down.
        assertNotNull(web.getParent());

        web = openUserCentre();
        loadWithAFailure(web, image, shadowOf(web).getLastLoadedUrl());
        assertSame(windowField("mainView"), web.getParent());
        sdk.onDestroy();
    }

    /**
     * Replays one page load with a single error between start and finish, the order in which a
     * WebView reports these events.
     */
    private static void loadWithAFailure(WebView web, WebResourceRequest request, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onReceivedError(web, request, null);
        client.onPageFinished(web, url);
    }

    /** Login, then a tap on the ball: the user centre's WebView. The test ends with onDestroy, which closes it. */
    private WebView openUserCentre() throws Exception {
        login();
        ((View) windowField("floatingBall")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return SdkConfig.getWebView();
    }

    @Test
    public void userPageShowsTheErrorViewAndRetries() throws Exception {
        UserActivity page = startedUserPage("http://127.0.0.1:1/none");
        android.webkit.WebView web = webView(page);
        // An error with code -2 on the main page, followed by onPageFinished, makes the page show
        // its error view with the retry button.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no route", "http://127.0.0.1:1/none");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:1/none");
        View retry = findText(page.getWindow().getDecorView(), "重试");
        // Loading a different URL first proves that retry reloads the failed address, rather than
        // merely leaving it as the last one loaded.
        web.loadUrl("about:blank");
        retry.performClick();
        assertEquals("http://127.0.0.1:1/none", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void destroyAfterALoginWithoutTheUserCentreThenInitAnswers() throws Exception {
        login();
        // The user centre was never opened, so onDestroy has to cope with there being no WebView.
        assertNull(SdkConfig.getWebView());
        sdk.onDestroy();
        assertFalse(SdkConfig.isLogged());
        calls.clear();
        // The test passes when a new init completes after this destroy.
        initSdk();
    }

    /**
     * Runs the page through its full create, start and resume setup with the address in the
     * web_url extra.
     */
    private UserActivity startedUserPage(String url) {
        return org.robolectric.Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("web_url", url)).setup().get();
    }

    /**
     * findViewsWithText also matches case-insensitive substrings. The filter keeps only exact text
     * matches, and the assert then requires exactly one of them.
     */
    private static View findText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !text.contentEquals(((android.widget.TextView) view).getText()));
        assertEquals("views showing " + text, 1, found.size());
        return found.get(0);
    }
}
