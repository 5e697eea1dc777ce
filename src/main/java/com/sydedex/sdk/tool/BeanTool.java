package com.sydedex.sdk.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.WindowManager;

import com.sydedex.sdk.helper.Preferenceshelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BeanTool {

    /** The account file that the games on this device share **/
    private static final String ACCOUNT_FILE = "sydedex/account.json";

    /** An APK's ext value is the name of an entry META-INF/ext_<value> **/
    private static final String EXT_ENTRY = "META-INF/ext_";

    private static File accountFile() {
        return new File(Environment.getExternalStorageDirectory(), ACCOUNT_FILE);
    }

    /**
     * Writes the account JSON to the shared file.
     */
    public static void saveAccount(String json) {
        File file = accountFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the shared account file back into Preferenceshelper.
     */
    public static void synchronizationAccount() {
        File file = accountFile();
        if (!file.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.optString(key);
                if ("account".equals(key)) {
                    Preferenceshelper.setAccount(value);
                } else if ("mobile".equals(key)) {
                    Preferenceshelper.setMobile(value);
                } else if ("password".equals(key)) {
                    Preferenceshelper.setPassword(value);
                } else {
                    Preferenceshelper.setString(key, value);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the channel meta-data of the app's manifest, "" when there is none
     */
    public static String getChannelFormXml(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get("channel");
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the ext value packed in the APK's META-INF, "" when there is none
     */
    public static String getExtFormMetaInf(Activity activity) {
        try (ZipFile apk = new ZipFile(activity.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(EXT_ENTRY)) {
                    return name.substring(EXT_ENTRY.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @return the file name that ends the url, "" when there is none
     */
    public static String getNameFormUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * @return true when link is on the site (scheme, host and port) of page, whose pages alone may
     * load in the SDK's WebViews, where their JavaScript reaches the SDK
     */
    public static boolean isSameSite(String page, String link) {
        Uri pageUri = Uri.parse(String.valueOf(page));
        Uri linkUri = Uri.parse(link);
        return String.valueOf(linkUri.getScheme()).equalsIgnoreCase(pageUri.getScheme())
                && String.valueOf(linkUri.getHost()).equalsIgnoreCase(pageUri.getHost())
                && linkUri.getPort() == pageUri.getPort();
    }

    public static void fullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static Bitmap getBitmapForAssets(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * @return the app's launcher icon drawn into a bitmap
     */
    public static Bitmap getLauncherBitmap(Context context) {
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Starts the system installer on the downloaded APK; from Android 7 on it reads the file
     * through the FileProvider of the manifest.
     */
    public static void install(Context context, String path) {
        File file = new File(path);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".sydedex.fileprovider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
