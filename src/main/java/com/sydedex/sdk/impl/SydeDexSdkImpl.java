/*
 * Checks the arguments of each public SDK call and hands the call on to the static
 * SydeDexSdkRealize, which does the work. The lifecycle hooks onDestroy, onStop and onRestart pass
 * through without checks. When a player is logged in, onRestart also starts a heartbeat request
 * through HttpManager. Init is refused while SdkConfig reports the SDK as initialized, so a second
 * init only goes ahead after onDestroy clears that flag or after an earlier init has failed.
 */
package com.sydedex.sdk.impl;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sydedex.sdk.SydeDexSdk;
import com.sydedex.sdk.antiaddiction.TimeCountResult;
import com.sydedex.sdk.bean.PayParams;
import com.sydedex.sdk.bean.RoleInfo;
import com.sydedex.sdk.callback.InitCallback;
import com.sydedex.sdk.callback.LoginCallback;
import com.sydedex.sdk.callback.LogoutCallback;
import com.sydedex.sdk.callback.PayCallback;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.listener.OnSdkLogoutListener;
import com.sydedex.sdk.manager.HttpManager;

/**
 * Facade over SydeDexSdkRealize. Every guard here logs and returns without touching the callback,
 * so a rejected call never reaches the caller's callback.
 */
public class SydeDexSdkImpl implements SydeDexSdk {
    private Activity text_activity;
    @Override
    public void init(@NonNull Activity activity, String appId, String appKey, InitCallback callback) {
        if(activity == null){
            SydeDexSdkLogHelper.e("activity can not be null");
            return;
        }
        if(TextUtils.isEmpty(appId)){
            SydeDexSdkLogHelper.e("appId can not be null");
            return;
        }
        if(TextUtils.isEmpty(appKey)){
            SydeDexSdkLogHelper.e("appKey can not be null");
            return;
        }
        // The initialized flag is set only when the server's init answer has status 1, inside
        // SydeDexSdkRealize.InitResult. A call made while an earlier init is still waiting for
        // that answer is not refused here.
        if(SdkConfig.isInitialized()){
            SydeDexSdkLogHelper.d("sdk is initialized....");
            return;
        }
        SydeDexSdkRealize.init(activity, appId, appKey, callback);
        // This field is assigned only after the call has been handed on, so it holds the activity
        // of the last init that passed every guard.
        text_activity = activity;
    }

    @Override
    public void login(@NonNull Activity activity, LoginCallback callback) {
        if(activity == null){
            SydeDexSdkLogHelper.e("activity can not be null");
            return;
        }
        SydeDexSdkRealize.login(activity, callback);
    }

    @Override
    public void logout(LogoutCallback callback) {
        SydeDexSdkLogHelper.d("logout");
        // There is no null check here: SydeDexSdkRealize.logout calls callback.onLogout directly,
        // so the callback must not be null.
        SydeDexSdkRealize.logout(callback);
    }

    @Override
    public void registerSdkLogoutListener(OnSdkLogoutListener onSdkLogoutListener) {
        if(onSdkLogoutListener == null){
            SydeDexSdkLogHelper.e("onSdkLogoutListener can not be null");
            return;
        }
        SydeDexSdkRealize.registerSdkLogoutListener(onSdkLogoutListener);
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
        if(roleInfo == null){
            SydeDexSdkLogHelper.e("roleInfo can not be null");
            return;
        }
        // logout and onDestroy both set the logged flag to false, so any role data submitted after
        // either of them is dropped here with only a log line.
        if(!SdkConfig.isLogged()){
            SydeDexSdkLogHelper.e("sdk is no login...");
            return;
        }
        SydeDexSdkRealize.submitExtraData(roleInfo);
    }

    @Override
    public void pay(@NonNull Activity activity, PayParams payParams, PayCallback payCallback) {
        if(activity == null){
            SydeDexSdkLogHelper.e("activity can not be null");
            return;
        }
        if(payParams == null){
            SydeDexSdkLogHelper.e("payParams can not be null");
            return;
        }
        // The login check happens inside SydeDexSdkRealize.pay, which also returns silently when
        // not logged in.
        SydeDexSdkRealize.pay(activity, payParams, payCallback);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions) {
        if(permissions == null){
            SydeDexSdkLogHelper.e("permissions can not be null");
            return;
        }
        if(activity == null){
            SydeDexSdkLogHelper.e("activity can not be null");
            return;
        }
        SydeDexSdkRealize.onRequestPermissionsResult(activity, requestCode, permissions);
    }

    @Override
    public void onDestroy() {
        // Clears the initialized and logged flags along with the floating windows, so a later init
        // passes its guard again.
        SydeDexSdkRealize.onDestroy();

    }

    @Override
    public void onStop() {
        // The floating windows are torn down only while a player is logged in, and onRestart
        // rebuilds them.
        SydeDexSdkRealize.onStop();
    }

    @Override
    public void onRestart(Activity activity) {
        SydeDexSdkRealize.onRestart(activity);
        // The heartbeat needs the logged-in player's uid.
        if(!SdkConfig.isLogged()){
            return;
        }
        Log.e("开启心跳","121111");
        // Each onRestart while logged in sends a new heartBeat request, with a fresh
        // TimeCountResult bound to the activity it was given.
        HttpManager.heartBeat(new TimeCountResult(activity));
    }
}
