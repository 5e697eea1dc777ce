package com.sydedex.sdk.callback;

public interface LoadCallback<T> {

    /**
     * load success return result
     * @param what request what
     * @param data request response result
     */
    void onSuccess(int what, T data);

    /**
     * load fail error.
     * @param type type.
     * @param msg msg.
     */
    void onError(int type, String msg);
}
