/*
 * Process-wide static registry of SDK endpoint URLs and icon addresses. All state lives in static
 * fields, so there is one shared copy, and a value passed to a setter is what later getters return
 * anywhere in the process. Every URL field except heartBeat starts null and stays null until
 * something sets it. getAppDownloadUrl is the one getter that derives its result, appending the
 * repository's channel. Only the isSpeedInit pair is synchronized; the other accessors are plain
 * static reads and writes.
 */
package com.sydedex.sdk.bean;

import android.text.TextUtils;

import com.sydedex.sdk.repository.SydeDexSdkRepository;

public class SdkUrlBean {
    // cocos2d
    public static final int COCOS2D = 1;

    public static final int UNITY3D = 2;

    private static String mainUrl = null;

    private static String doInit = null;

    private static String submitExtra = null;

    private static String loginEnterUrl = null;

    private static String appDownloadUrl = null;

    private static String payEnterUrl = null;

    private static String queryOrderUrl = null;

    private static String sdkIcon = null;

    private static String sdkLeftIcon = null;

    private static String sdkRightIcon = null;

    private static String mainUrl_text;

    private static boolean isSpeedInit = false;

    /**
     * This is the only field with a built-in default. setHeartBeat replaces it, and after
     * setHeartBeat(null) getHeartBeat returns null.
     */
    private static String heartBeat = "http://sdk.example/index.php?g=api&m=user&a=onlineDate";

    public static String getHeartBeat() {
        return heartBeat;
    }

    public static void setHeartBeat(String heartBeat) {
        SdkUrlBean.heartBeat = heartBeat;
    }

    /**
     * Both accessors are synchronized on SdkUrlBean.class, so a value written by setSpeedInit on
     * one thread is visible to a later isSpeedInit call on another. This flag is separate from
     * SdkConfig's isSpeedInit.
     */
    public static synchronized boolean isSpeedInit() {
        return isSpeedInit;
    }

    public static synchronized void setSpeedInit(boolean isSpeedInit) {
        SdkUrlBean.isSpeedInit = isSpeedInit;
    }

    private static String sdk_box = null;

    public static String getMainUrl_text() {
        return mainUrl_text;
    }

    public static void setMainUrl_text(String mainUrl_text) {
        SdkUrlBean.mainUrl_text = mainUrl_text;
    }

    public static String getSdk_box() {
        return sdk_box;
    }

    public static void setSdk_box(String sdk_box) {
        SdkUrlBean.sdk_box = sdk_box;
    }

    public static String getDoInit() {
        return doInit;
    }

    public static void setDoInit(String doInit) {
        SdkUrlBean.doInit = doInit;
    }

    public static String getLoginEnterUrl() {
        return loginEnterUrl;
    }

    public static void setLoginEnterUrl(String loginEnterUrl) {
        SdkUrlBean.loginEnterUrl = loginEnterUrl;
    }

    public static String getPayEnterUrl() {
        return payEnterUrl;
    }

    public static void setPayEnterUrl(String payEnterUrl) {
        SdkUrlBean.payEnterUrl = payEnterUrl;
    }

    public static String getSubmitExtra() {
        return submitExtra;
    }

    public static void setSubmitExtra(String submitExtra) {
        SdkUrlBean.submitExtra = submitExtra;
    }

    public static String getMainUrl() {
        return mainUrl;
    }

    public static void setMainUrl(String mainUrl) {
        SdkUrlBean.mainUrl = mainUrl;
    }

    public static String getAppDownloadUrl() {
        if (TextUtils.isEmpty(appDownloadUrl)) {
            return appDownloadUrl;
        }
        return appDownloadUrl + "?channel="
                + SydeDexSdkRepository.getInstance().getChannel();
    }

    public static void setAppDownloadUrl(String appDownloadUrl) {
        SdkUrlBean.appDownloadUrl = appDownloadUrl;
    }

    public static String getQueryOrderUrl() {
        return queryOrderUrl;
    }

    public static void setQueryOrderUrl(String queryOrderUrl) {
        SdkUrlBean.queryOrderUrl = queryOrderUrl;
    }

    public static String getSdkIcon() {
        return sdkIcon;
    }

    public static void setSdkIcon(String sdkIcon) {
        SdkUrlBean.sdkIcon = sdkIcon;
    }

    public static String getSdkLeftIcon() {
        return sdkLeftIcon;
    }

    public static void setSdkLeftIcon(String sdkLeftIcon) {
        SdkUrlBean.sdkLeftIcon = sdkLeftIcon;
    }

    public static String getSdkRightIcon() {
        return sdkRightIcon;
    }

    public static void setSdkRightIcon(String sdkRightIcon) {
        SdkUrlBean.sdkRightIcon = sdkRightIcon;
    }
}
