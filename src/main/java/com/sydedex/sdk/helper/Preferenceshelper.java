/*
 * Static wrapper around one SharedPreferences file. It stores a first-boot flag, account, mobile,
 * password, IMEI and arbitrary string keys. init must run first, because every accessor
 * dereferences the static sp and throws NullPointerException before it has run. A later init with
 * another file name sends all later calls to that file. Every setter uses commit, so each write is
 * done synchronously on the calling thread.
 */
package com.sydedex.sdk.helper;

import android.app.Activity;
import android.content.SharedPreferences;

import com.sydedex.sdk.widget.LogUtils;

public class Preferenceshelper {
    private static SharedPreferences sp;

    public static void init(Activity activity, String fileName) {
        // MODE_PRIVATE keeps the file readable only by this app.
        sp = activity.getSharedPreferences(fileName, Activity.MODE_PRIVATE); // default
    }

    /**
     * Returns true when the key has never been written, so a fresh install counts as first boot
     * until setFirstBoot(false) is called.
     */
    public static boolean isFirstBoot() {
        return sp.getBoolean("is_first_boot", true);
    }

    public static void setFirstBoot(boolean b) {
        sp.edit().putBoolean("is_first_boot", b).commit();
    }

    public static void setAccount(String account) {
        LogUtils.e("account",account);
        sp.edit().putString("account", account).commit();
    }

    public static String getAccount() {
        // Like every string getter here, this returns "" rather than null when the key is missing.
        return sp.getString("account", "");
    }

    public static void setMobile(String mobile) {
        sp.edit().putString("mobile", mobile).commit();
    }

    public static String getMobile() {
        return sp.getString("mobile", "");
    }

    public static void setPassword(String password) {
        sp.edit().putString("password", password).commit();
    }

    public static String getPassword() {
        return sp.getString("password", "");
    }

    public static void setString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public static String getString(String key) {
        return sp.getString(key, "");
    }

    public static void setImei(String value) {
        sp.edit().putString("imei", value).commit();
    }

    public static String getImei() {
        return sp.getString("imei", "");
    }
}
