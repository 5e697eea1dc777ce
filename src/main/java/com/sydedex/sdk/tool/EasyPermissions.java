package com.sydedex.sdk.tool;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class EasyPermissions {

    /**
     * Asks for the permissions; the answer reaches the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
