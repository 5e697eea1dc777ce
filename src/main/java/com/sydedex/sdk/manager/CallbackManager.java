/*
 * Keeps one game callback of each kind in static fields, so that server answers and the SDK's
 * pages can reach the game later without having the callback passed down to them. Each setter
 * replaces the previous holder, and each getter returns null until its setter has run. Being
 * static, a held callback, often an activity, stays reachable for the life of the process until it
 * is replaced.
 */
package com.sydedex.sdk.manager;

import com.sydedex.sdk.callback.InitCallback;
import com.sydedex.sdk.callback.LoginCallback;
import com.sydedex.sdk.callback.PayCallback;
import com.sydedex.sdk.listener.OnSdkLogoutListener;

/**
 * 回调管理: the game's callbacks, kept for the server answers and the pages.
 */
public class CallbackManager {
    /**
     * volatile makes a callback set on one thread visible to reads on another, such as the main
     * looper.
     */
    private static volatile InitCallback initCallback;
    private static volatile LoginCallback loginCallback;
    private static volatile PayCallback payCallback;
    private static volatile OnSdkLogoutListener sdkLogoutListener;

    public static InitCallback getInitCallback() {
        return initCallback;
    }

    public static void setInitCallback(InitCallback initCallback) {
        CallbackManager.initCallback = initCallback;
    }

    public static LoginCallback getLoginCallback() {
        return loginCallback;
    }

    public static void setLoginCallback(LoginCallback loginCallback) {
        CallbackManager.loginCallback = loginCallback;
    }

    public static PayCallback getPayCallback() {
        return payCallback;
    }

    public static void setPayCallback(PayCallback payCallback) {
        CallbackManager.payCallback = payCallback;
    }

    public static OnSdkLogoutListener getSdkLogoutListener() {
        return sdkLogoutListener;
    }

    public static void setSdkLogoutListener(OnSdkLogoutListener sdkLogoutListener) {
        CallbackManager.sdkLogoutListener = sdkLogoutListener;
    }
}
