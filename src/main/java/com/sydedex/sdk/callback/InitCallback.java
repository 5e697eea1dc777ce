package com.sydedex.sdk.callback;

public interface InitCallback {

    /**
     * when sdk inited successful.
     */
    void onInitSucceed();

    /**
     * when sdk inited faild.
     * @param errMsg errMsg.
     */
    void onInitFailed(String errMsg);
}
