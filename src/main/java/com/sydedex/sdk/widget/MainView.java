/*
 * Hosts the SDK's main web page in a frame that shows either the WebView or a built-in error
 * panel. showView builds the page URL from the account and device values in SydeDexSdkRepository
 * and loads it. CustomerWebClient keeps same-site links in the WebView and hands others to other
 * apps. Error callbacks set isError and rebuild the panel, onPageStarted clears the flag, and
 * onPageFinished reads it to choose which child to show. The retry button reloads the last URL,
 * and the page can call Java through the object named Android.
 */
package com.sydedex.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydedex.sdk.bean.SdkUrlBean;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.manager.DialogManager;
import com.sydedex.sdk.repository.MainViewJavascriptCallback;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.sdk.tool.BeanTool;
import com.sydedex.sdk.tool.ScreenTool;

public class MainView extends FrameLayout {

    private WebView webView;
    private WebSettings settings;

    /**
     * Result of the current load: set by the error callbacks, cleared in onPageStarted and read in
     * onPageFinished.
     */
    private boolean isError = false;

    private RelativeLayout errorView;

    /**
     * Id of the error text, so the retry button can be laid out below it.
     */
    private int contentId = 10005;
    private int dp10;
    /**
     * Four corners, each given an x and a y radius of 10 pixels, not scaled by density.
     */
    private float[] retryCornerRadii = {10,10,10,10,10,10,10,10};

    private Activity activity;
    private MainViewJavascriptCallback javascriptCallback;
    /**
     * Null until showView runs; retry and the same-site checks compare against it.
     */
    private String url;

    public MainView(Activity activity) {
        super(activity);
        this.activity = activity;
        init();
    }

    protected void init(){
        // url is not set yet here, so this logs null.
        SydeDexSdkLogHelper.d("url is " + url);
        javascriptCallback = new MainViewJavascriptCallback(activity);
        dp10 = ScreenTool.dipTopx(activity,10);
        setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        initWebView();
        initErrorView();
    }

    public void showView(){
        // coinEnable is 1 when platform money is enabled and 0 otherwise; the other values are
        // appended as the repository returns them.
        url = SdkUrlBean.getMainUrl() +
                "?appid=" +
                SydeDexSdkRepository.getInstance().getAppId() +
                "&appkey=" + SydeDexSdkRepository.getInstance().getAppKey() +
                "&uid=" + SydeDexSdkRepository.getInstance().getUid() +
                "&cuid=" + SydeDexSdkRepository.getInstance().getCUid() +
                "&channel=" + SydeDexSdkRepository.getInstance().getChannel() +
                "&machine_code=" + SydeDexSdkRepository.getInstance().getMachineCode() +
                "&coinEnable=" + (SydeDexSdkRepository.getInstance().isPlatformMoneyEnabled() ? 1 : 0);
        webView.loadUrl(url);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "ObsoleteSdkInt"})
    private void initWebView(){
        // Called only from init, while webView is still null, so a new WebView is built on the
        // application context and shared through SdkConfig.
        if (webView == null) {
            webView = new WebView(activity.getApplicationContext());
            SdkConfig.setWebView(webView);
        }else {
            webView = SdkConfig.getWebView();
        }
        // Together with LOAD_NO_CACHE, each load goes to the network and the back history starts
        // empty.
        webView.clearCache(true);
        webView.clearHistory();
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs can read neither other files nor other origins.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(false);
        // The page's scripts reach javascriptCallback as window.Android.
        webView.addJavascriptInterface(javascriptCallback, "Android");
        webView.setWebViewClient(new CustomerWebClient());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Builds a new panel on each call; error callbacks call it again, so errorView is replaced and
     * the panel shown is the latest one.
     */
    private void initErrorView(){
        errorView = new RelativeLayout(activity);
        errorView.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        errorView.setLayoutParams(params);
        final TextView textView = new TextView(activity);
        textView.setId(contentId);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        textView.setTextColor(Color.BLACK);
        textView.setText("页面加载错误,请重试...");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(layoutParams);
        errorView.addView(textView);

        final TextView tryTv = new TextView(activity);
        tryTv.setText("重新加载");
        tryTv.setTextColor(Color.BLACK);
        tryTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(retryCornerRadii);
        drawable.setColor(Color.WHITE);
        drawable.setStroke(3,Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tryTv.setBackground(drawable);
        }else {
            tryTv.setBackgroundColor(Color.BLUE);
        }
        // At dp10 = 30 px this is 60 px left and right and 10 px top and bottom, with the division
        // dropping any remainder.
        tryTv.setPadding(2*dp10,dp10/3,2*dp10,dp10/3);
        RelativeLayout.LayoutParams tryParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tryParams.topMargin = dp10;
        tryParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tryParams.addRule(RelativeLayout.BELOW,contentId);
        tryTv.setLayoutParams(tryParams);
        errorView.addView(tryTv);
        tryTv.setOnClickListener(retryClickListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Removes only the WebView; an error panel on screen stays.
     */
    public void hide(){
        removeView(webView);
    }

    private OnClickListener retryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // onPageStarted then clears the error panel, since isError is still true from the
            // failed load.
            webView.loadUrl(url);
        }
    };

    private class CustomerWebClient extends WebViewClient {

        /**
         * Used from Android 5.0; the String overload below serves older versions with the same
         * rule.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String u = String.valueOf(request.getUrl());
            // Other sites and schemes go to their apps: only the user centre's site reaches the SDK here.
            if (BeanTool.isSameSite(url, u)) {
                view.loadUrl(u);
            }else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    activity.startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
            // Both branches return true, so the WebView never loads on its own; same-site pages go
            // through loadUrl above.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (BeanTool.isSameSite(MainView.this.url, url)) {
                view.loadUrl(url);
            }else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled and the page is marked as failed, with no way to proceed past
            // the certificate error.
            super.onReceivedSslError(view, handler, error);
            handler.cancel();
            isError = true;
            initErrorView();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On Android 6.0 and later, the overload below also reaches this one through its super
            // call for main-frame errors.
            super.onReceivedError(view, errorCode, description, failingUrl);
            isError = true;
            initErrorView();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or script of the page leaves the page showing.
            if (request.isForMainFrame()) {
                isError = true;
                initErrorView();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading dialog closes on every finished load, failed or not.
            DialogManager.dismissLoading();
            // The flag holds the errors met since onPageStarted. For example, a retry that fails
            // again runs onPageStarted (flag false), then onReceivedError (flag true), then
            // reaches here and shows the error panel.
            if (!isError) {
                showWebView();
            }else {
                showWebError();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clears the error panel of the previous failure before the new load, so it is gone
            // while the page loads.
            if (isError){
                removeAllViews();
            }
            isError = false;
        }
    }

    private void showWebError(){
        // Whichever child was shown is removed, so only one child remains.
        removeAllViews();
        addView(errorView);
    }

    private void showWebView(){
        removeAllViews();
        addView(webView);
    }

}
