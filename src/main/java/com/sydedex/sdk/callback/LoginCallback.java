package com.sydedex.sdk.callback;

public interface LoginCallback {

    /**
     * when login successful.
     * @param userId userId.
     * @param token token.
     */
    void onLoginSucceed(String userId, String token);

    /**
     * login faild.
     * @param msg msg.
     */
    void onLoginFailed(String msg);
}
