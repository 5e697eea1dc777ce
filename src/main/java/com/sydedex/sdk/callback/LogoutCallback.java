package com.sydedex.sdk.callback;

public interface LogoutCallback {

    /**
     * when logout finished.
     */
    void onLogout();
}
