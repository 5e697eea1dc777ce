package com.sydedex.sdk.listener;

public interface OnSdkLogoutListener {

    /**
     * when the player logs out from the user centre.
     */
    void onSdkLogout();
}
