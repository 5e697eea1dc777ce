package com.sydedex.sdk.callback;

public interface OnDownloadCallback {

    /**
     * when the file is saved.
     * @param path path of the saved file.
     */
    void onDownloadSucceed(String path);
}
