/*
 * Base for the SDK tests: it plays the game and passes itself as each SDK callback, so every call
 * is appended to calls as "name" or "name:args" in the order it arrived. setUpGame runs before
 * each test to fetch the reset StandInServer, clear what an earlier test left in the SDK, and
 * build a fresh game activity with storage and phone-state permissions granted. The helpers build
 * on each other: initSdk waits for onInitSucceed, login starts from initSdk, and await keeps the
 * main looper running while background work and the server answer.
 */
package com.sydedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sydedex.sdk.activity.LoginActivity;
import com.sydedex.sdk.activity.UserActivity;
import com.sydedex.sdk.bean.SdkUrlBean;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.callback.InitCallback;
import com.sydedex.sdk.callback.LoginCallback;
import com.sydedex.sdk.callback.LogoutCallback;
import com.sydedex.sdk.callback.PayCallback;
import com.sydedex.sdk.impl.SydeDexSdkImpl;
import com.sydedex.sdk.listener.OnSdkLogoutListener;
import com.sydedex.sdk.manager.MyWindowManager;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.stub.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game's side for the tests: the stand-in server, a game activity, the SDK as a game makes it
 * and every callback it got, in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase implements InitCallback, LoginCallback, PayCallback, LogoutCallback, OnSdkLogoutListener {
    protected StandInServer server;
    protected Activity game;
    protected final SydeDexSdkImpl sdk = new SydeDexSdkImpl();
    /**
     * A thread-safe list, so the test thread can read or print it while another thread adds to it.
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUpGame() throws Exception {
        // get() also resets the server's settings and records, so each test starts with no update
        // offered, no reports and no paid orders.
        server = StandInServer.get();
        // what an earlier test left in the SDK's static state
        sdk.onDestroy();
        SdkUrlBean.setMainUrl(null);
        SdkUrlBean.setSdk_box(null);
        SdkConfig.setShowLabel(true);
        // A plain Activity taken through setup() to the resumed state acts as the game activity
        // that the SDK starts its pages from.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Granting these up front lets the SDK's permission checks pass without any request
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep give the ten-second bound; the time spent idling and
        // checking adds to it, so the real limit is somewhat longer.
        for (int i = 0; i < 500; i++) {
            // Idling first delivers whatever has been posted to the main thread, such as callbacks
            // from background work, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected void awaitCall(String call) throws Exception {
        // Matches a whole recorded entry, so a call with arguments must be given with them, as in
        // "onPayFail:sign error".
        await(call, () -> calls.contains(call));
    }

    protected void initSdk() throws Exception {
        sdk.init(game, StandInServer.APP_ID, StandInServer.APP_KEY, this);
        awaitCall("onInitSucceed");
    }

    /** Init, then login as the login page does it. */
    protected void login() throws Exception {
        initSdk();
        sdk.login(game, this);
        startedPage(LoginActivity.class, game);
        // The login page's success is played by calling the repository directly with the ids
        // cuid-1, token-1 and uid-1. The idle then delivers the callback that follows, giving
        // calls its second entry.
        SydeDexSdkRepository.getInstance().onLoginSucceed("cuid-1", "token-1", "uid-1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the page that from started, as Android would. */
    public static <T extends Activity> T startedPage(Class<T> page, Activity from) {
        // getNextStartedActivity removes the intent, so each started page can be built only once.
        // If nothing was started, the intent is null and getComponent throws a
        // NullPointerException instead of the assert failing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    public static WebView webView(UserActivity page) throws Exception {
        // The page's WebView is held in a private field, so it is read by reflection, and renaming
        // that field breaks these tests.
        return (WebView) field(UserActivity.class, "webView").get(page);
    }

    protected static Object windowField(String name) throws Exception {
        // get(null) only works for a static field, so name must be a static field of
        // MyWindowManager.
        return field(MyWindowManager.class, name).get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields read this way are not public.
        field.setAccessible(true);
        return field;
    }

    @Override
    public void onInitSucceed() {
        calls.add("onInitSucceed");
    }

    @Override
    public void onInitFailed(String errMsg) {
        calls.add("onInitFailed:" + errMsg);
    }

    @Override
    public void onLoginSucceed(String userId, String token) {
        // Recorded as "onLoginSucceed:userId,token", the form that tests match against.
        calls.add("onLoginSucceed:" + userId + "," + token);
    }

    @Override
    public void onLoginFailed(String msg) {
        calls.add("onLoginFailed:" + msg);
    }

    @Override
    public void onPaySuccess() {
        calls.add("onPaySuccess");
    }

    @Override
    public void onPayFail(String msg) {
        calls.add("onPayFail:" + msg);
    }

    @Override
    public void onLogout() {
        calls.add("onLogout");
    }

    @Override
    public void onSdkLogout() {
        calls.add("onSdkLogout");
    }
}
