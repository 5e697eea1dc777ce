/*
 * Checks and requests runtime permissions for an activity, with the request itself handed to
 * EasyPermissions.
 */
package com.sydedex.sdk.tool;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionTool {

    /**
     * 判断是否具有相应权限
     * */
    public static boolean checkPermission(Activity mActivity, String[] permissions) {
        // A null or empty array counts as granted. Below Android 6.0 permissions are granted at
        // install, so the loop is skipped and true comes back. Otherwise the first missing
        // permission returns false.
        if (permissions == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : permissions) {
                boolean hasPerm = (ContextCompat.checkSelfPermission(mActivity,
                        perm) == PackageManager.PERMISSION_GRANTED);
                if (!hasPerm) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 动态权限申请
     * */
    public static void requestEasyPermissions(Activity activity,int requestCode, String[] permissions){
        EasyPermissions.requestPermissions(activity,requestCode,permissions);
    }
}
