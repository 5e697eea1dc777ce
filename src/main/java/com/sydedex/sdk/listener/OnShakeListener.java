package com.sydedex.sdk.listener;

public interface OnShakeListener {

    /**
     * when the device is shaken.
     */
    void onShake();
}
