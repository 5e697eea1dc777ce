/*
 * Lists the calls a game makes into the SDK: set-up, login and logout, the role report, payment,
 * and the lifecycle and permission events the game must forward. Answers come back through the
 * callback objects passed in.
 */
package com.sydedex.sdk;

import android.app.Activity;

import com.sydedex.sdk.bean.PayParams;
import com.sydedex.sdk.bean.RoleInfo;
import com.sydedex.sdk.callback.InitCallback;
import com.sydedex.sdk.callback.LoginCallback;
import com.sydedex.sdk.callback.LogoutCallback;
import com.sydedex.sdk.callback.PayCallback;
import com.sydedex.sdk.listener.OnSdkLogoutListener;

/**
 * What a game calls; SydeDexSdkImpl implements it.
 */
public interface SydeDexSdk {

    /**
     * appId and appKey identify the game; the example game waits for onInitSucceed before it calls
     * login.
     */
    void init(Activity activity, String appId, String appKey, InitCallback callback);

    void login(Activity activity, LoginCallback callback);

    void logout(LogoutCallback callback);

    void registerSdkLogoutListener(OnSdkLogoutListener onSdkLogoutListener);

    void submitExtraData(RoleInfo roleInfo);

    void pay(Activity activity, PayParams payParams, PayCallback payCallback);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions);

    void onDestroy();

    void onStop();

    void onRestart(Activity activity);
}
