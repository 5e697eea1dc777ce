package com.sydedex.sdk.callback;

public interface PayCallback {

    /**
     * when pay success.
     */
    void onPaySuccess();

    /**
     * when pay fail.
     * @param msg msg.
     */
    void onPayFail(String msg);
}
