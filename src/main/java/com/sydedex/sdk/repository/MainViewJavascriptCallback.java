/*
 * Bridges calls from the SDK's web main view to native actions: closing the view, logging out,
 * launching the companion box app or its download page, copying text to the clipboard and opening
 * chat links. Besides the held activity, its methods share static state in SdkConfig, SdkUrlBean
 * and the SydeDexSdkRepository singleton. checkedApp is the common path for openBox and
 * applyForRebate. It returns a ready launch intent, or it handles the missing-app case itself and
 * returns null.
 */
package com.sydedex.sdk.repository;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sydedex.sdk.bean.SdkUrlBean;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.manager.CallbackManager;
import com.sydedex.sdk.manager.MyWindowManager;
import com.sydedex.sdk.tool.AppTool;

public class MainViewJavascriptCallback {

    /**
     * Used to start intents, show toasts, reach the clipboard and package manager, and post work
     * to the UI thread.
     */
    private Activity activity;

    public MainViewJavascriptCallback(Activity activity) {
        this.activity = activity;
    }

    /**
     * 隐藏悬浮球
     */
    @JavascriptInterface
    public void hideBall() {
        // The flag is cleared before closeView because closeView reads it to decide whether the
        // floating ball comes back; in the reverse order the ball would reappear.
        SydeDexSdkRepository.getInstance().setUserDisplayBuoy(false);
        closeView();
    }

    /**
     * 退出账号
     */
    @JavascriptInterface
    public void logout() {
        SydeDexSdkLogHelper.d("logout...");
        // The logged flag is cleared before the host's logout listener runs; afterwards the main
        // view is hidden without restoring the ball, unlike closeView.
        SdkConfig.setLogged(false);
        //回调退出账号登录回调
        CallbackManager.getSdkLogoutListener().onSdkLogout();
        MyWindowManager.hideMainView();
        SdkConfig.setShowLabel(true);
    }

    /**
     * 隐藏SDK的主视图
     */
    @JavascriptInterface
    public void finish() {
        closeView();
    }

    /**
     * 打开盒子
     */
    @JavascriptInterface
    public void openBox() {
        // JavascriptInterface methods are invoked off the main thread, so the box check and launch
        // are posted to the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = checkedApp();
                // Null means checkedApp already opened the download page or showed a toast, so
                // nothing more is done here.
                if (intent == null) {
                    return;
                }
                activity.startActivity(intent);
            }
        });
    }

    @SuppressLint("LongLogTag")
    private void startBrowser() {
        Log.e("SdkUrlBean.getAppDownloadUrl()", SdkUrlBean.getAppDownloadUrl());
        Uri uri = Uri.parse(SdkUrlBean.getAppDownloadUrl());
        SydeDexSdkLogHelper.d("url = " + SdkUrlBean.getAppDownloadUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);

    }

    /**
     * 申请返利
     */
    @JavascriptInterface
    public void applyForRebate() {
        Intent intent = checkedApp();
        if (intent == null) {
            return;
        }
        // Overwrites the launch intent's action with a custom one; the target package and the
        // NEW_TASK flag set by checkedApp stay unchanged.
        intent.setAction("applyForRebate");
        activity.startActivity(intent);
    }

    /*
     * 应用程序是否安装  或者     告诉用户去安装
     * */
    private Intent checkedApp() {
        // For example, if the box is not installed and the download URL is empty, a toast is shown
        // and null is returned. With a URL, the browser opens it instead. An installed package
        // with no launch intent takes the same fallback.
        String box_app_packge = SdkUrlBean.getSdk_box();
        Log.e("盒子地址", box_app_packge);
        if (!AppTool.checkApp(activity, box_app_packge))// 判断是否安装
        {
            if (TextUtils.isEmpty(SdkUrlBean.getAppDownloadUrl())) {
                Toast.makeText(activity, "您还未安装盒子,请到官网下载安装...", Toast.LENGTH_SHORT).show();
                return null;
            }
            startBrowser();
            return null;
        } else // 安装了，直接打开应用
        {
            Intent intent = activity.getPackageManager()
                    .getLaunchIntentForPackage(box_app_packge);
            if (intent == null) {
                if (TextUtils.isEmpty(SdkUrlBean.getAppDownloadUrl())) {
                    Toast.makeText(activity, "您还未安装盒子,请到官网下载安装...", Toast.LENGTH_SHORT).show();
                    return null;
                }
                startBrowser();
                return null;
            }
            // setFlags replaces any flags the launch intent already carried with NEW_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    @JavascriptInterface
    public void copyToClipboard(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        //复制到剪贴板
        ClipboardManager cm = (ClipboardManager) activity
                .getSystemService(activity.CLIPBOARD_SERVICE);
        // Above API 19 the text goes in as labelled ClipData; older devices use the deprecated
        // setText.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ClipData mClipData = ClipData.newPlainText("咕叽", code);
            cm.setPrimaryClip(mClipData);
        } else {
            cm.setText(code);
        }
    }

    @JavascriptInterface
    public void startQq(String qq, String key) {
        // When the chat app is installed, qq is URI-encoded into a chat link. Otherwise a
        // non-empty key is treated as a web URL fallback.
        if (AppTool.checkApp(activity, "com.tencent.mobileqq")) {
            try {
                String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + Uri.encode(qq);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(activity, "请检查是否安装了QQ客户端", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!TextUtils.isEmpty(key)) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(key));

                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector means the fallback resolves only by action,
                // category and data.
                intent.setComponent(null);
                intent.setSelector(null);

                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, "请检查是否安装了QQ客户端", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @JavascriptInterface
    public void startQQGroup(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Intent intent = new Intent();
        // The key is appended after the already percent-encoded k= parameter of the nested URL.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "请检查是否安装了QQ客户端", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public but not exposed to JavaScript; the ball is redrawn at the coordinates stored in
     * SdkConfig only when the user has not hidden it.
     */
    public void closeView() {
        MyWindowManager.hideMainView();
        if (SydeDexSdkRepository.getInstance().isUserDisplayBuoy()) {
            MyWindowManager.showBall(SdkConfig.getBallX(), SdkConfig.getBallY());
        }
    }

}
