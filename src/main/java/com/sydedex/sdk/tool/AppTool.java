/*
 * Reads device and app facts for the SDK: the Android id, a lasting device id, the maker and
 * model, the app's version name, and whether another package is installed. Only getImei keeps
 * state, through Preferenceshelper, so once a value is stored later calls return that same value.
 */
package com.sydedex.sdk.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sydedex.sdk.helper.Preferenceshelper;

import java.util.UUID;

public class AppTool {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's IMEI, or, where it can't be read, an id made once; either is kept in
     * Preferenceshelper and given again.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // A stored value wins, so the system is asked only until one has been stored.
        String imei = Preferenceshelper.getImei();
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The manager may be null, and getDeviceId can throw when the permission is missing;
            // either way imei stays empty and a made id follows.
            imei = manager == null ? null : manager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imei)) {
            // A random UUID with its dashes removed gives 32 hex characters.
            imei = UUID.randomUUID().toString().replace("-", "");
        }
        // The value is stored even when read from the device, so later calls skip the telephony
        // read.
        Preferenceshelper.setImei(imei);
        return imei;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for a package that cannot be found.
            return "";
        }
    }

    /**
     * @return whether the app of that package is installed
     */
    public static boolean checkApp(Context context, String packageName) {
        // A null or empty name answers false without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
