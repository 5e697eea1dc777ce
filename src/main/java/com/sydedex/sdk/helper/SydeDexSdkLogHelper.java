/*
 * Writes debug and error lines to logcat under one tag; String.valueOf turns a null message into
 * the text "null".
 */
package com.sydedex.sdk.helper;

import android.util.Log;

public class SydeDexSdkLogHelper {
    private static final String TAG = "SydeDexSdk";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
