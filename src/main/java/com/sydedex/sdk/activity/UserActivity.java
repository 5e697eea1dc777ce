/*
 * Shows a full-screen web page whose address arrives in the launching Intent, and swaps a single
 * FrameLayout between the WebView and a retry screen. onCreate validates the address, init builds
 * the views in the order they depend on each other, and showView starts the load.
 * CustomerWebClient keeps same-site links in the WebView and hands every other link to an
 * ACTION_VIEW Intent. The shared isError flag is reset in onPageStarted and set by the error
 * callbacks, and onPageFinished reads it to decide which view the frame holds. Page scripts reach
 * the app through two JavaScript interfaces registered on the WebView.
 */
package com.sydedex.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydedex.sdk.manager.ActivityManager;
import com.sydedex.sdk.manager.DialogManager;
import com.sydedex.sdk.repository.MainViewJavascriptCallback;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.sdk.tool.BeanTool;
import com.sydedex.sdk.tool.ScreenTool;

public class UserActivity extends Activity {

    private WebView webView;
    private String url;
    private WebSettings settings;
    /**
     * True once the current main-frame load has failed. It is cleared at each page start and read
     * when the page finishes.
     */
    private boolean isError = false;
    private RelativeLayout errorView;
    /**
     * View id given to the error message so the retry button can be placed below it. It only needs
     * to be unique among errorView's children.
     */
    private int contentId = 10005;
    private MainViewJavascriptCallback javascriptCallback;
    private FrameLayout frameLayout;
    /**
     * Pixel value that ScreenTool.dipTopx returns for 10. It is set in init before initErrorView
     * uses it for the retry button's padding and margin.
     */
    private int dp10;
    /**
     * Eight radii, one x and y pair for each of the four corners, so every corner of the retry
     * button is rounded by 10 px.
     */
    private float[] retryCornerRadii = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //将当前界面选中加入到链表中
        ActivityManager.addActivity(this);
        super.onCreate(savedInstanceState);
        Log.e("web_url", getIntent().getStringExtra("web_url") + "");
        if (getIntent().getStringExtra("web_url") != null && !TextUtils.isEmpty(getIntent().getStringExtra("web_url"))
                && isWebUrl(getIntent().getStringExtra("web_url"))) {
            url = getIntent().getStringExtra("web_url");
        }
        // init must run before setContentView, because it creates the frameLayout that becomes the
        // content. showView then starts the load, and the frame stays empty until onPageFinished
        // adds a child.
        init();
        setContentView(frameLayout);
        showView();
    }

    private static boolean isWebUrl(String value) {
        String scheme = Uri.parse(value.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Retries the address from the launching Intent, not the last link followed. The onPageStarted
     * that follows clears the error view and resets isError.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.loadUrl(url);
        }
    };

    @Override
    protected void onResume() {
        // Only the exact landscape value is switched to portrait before the activity resumes;
        // other orientation requests are left as they are.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    /**
     * Order matters here: javascriptCallback must exist before initWebView registers it, and dp10
     * must be set before initErrorView sizes the retry button. The frame is given the full screen
     * size in pixels taken from ScreenTool.
     */
    protected void init() {
        frameLayout = new FrameLayout(this);
        javascriptCallback = new MainViewJavascriptCallback(this);
        dp10 = ScreenTool.dipTopx(this, 10f);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ScreenTool.getScreenWidth(this), ScreenTool.getScreenHeight(this));
        frameLayout.setLayoutParams(layoutParams);
        initWebView();
        initErrorView();
    }

    public void showView() {
        // Full-screen mode is applied before the load starts. The WebView itself is only added to
        // the frame when a page finishes without error.
        BeanTool.fullScreen(this, true);
        webView.loadUrl(url);
    }

    //初始化webview
    private void initWebView() {
        //初始化webview
        webView = new WebView(this);
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every load fetches pages fresh, with both the HTTP cache and the app cache turned off.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true); //设置webView自适应屏幕大小
        settings.setUseWideViewPort(true);
        // File access stays on, but from API 16 scripts running in file URLs may not read other
        // files or content from any other origin.
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(false);
        //与js交互绑定
        webView.addJavascriptInterface(javascriptCallback, "Android");
        // The repository singleton is exposed as a second JavaScript object beside the callback,
        // so pages in this WebView can call into both.
        webView.addJavascriptInterface(SydeDexSdkRepository.getInstance(), "SydeDexSdk");
        //设置webviewclient
        webView.setWebViewClient(new CustomerWebClient());
        webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Builds the retry screen once. It is kept and re-added to the frame after each failed load
     * instead of being rebuilt.
     */
    private void initErrorView() {
        errorView = new RelativeLayout(this);
        errorView.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        errorView.setLayoutParams(layoutParams);

        TextView textView = new TextView(this);
        textView.setId(contentId);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.BLACK);
        textView.setText("页面加载错误,请重试...");
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(layoutParams1);
        errorView.addView(textView);

        TextView tryTv = new TextView(this);
        tryTv.setText("重试");
        tryTv.setTextColor(Color.WHITE);
        tryTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(retryCornerRadii);
        gradientDrawable.setColor(Color.BLUE);
        // The rounded drawable needs setBackground, which exists from API 16; older devices get a
        // flat blue background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tryTv.setBackground(gradientDrawable);
        } else {
            tryTv.setBackgroundColor(Color.BLUE);
        }

        // Uses integer division: if dp10 is 30, the padding is 60 px left and right and 10 px top
        // and bottom.
        tryTv.setPadding(dp10 * 2, dp10 / 3, dp10 * 2, dp10 / 3);

        RelativeLayout.LayoutParams tryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tryParams.topMargin = dp10;
        tryParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // BELOW is resolved against contentId among errorView's children, which is why the message
        // view got that id before it was added.
        tryParams.addRule(RelativeLayout.BELOW, contentId);
        tryTv.setLayoutParams(tryParams);
        errorView.addView(tryTv);
        tryTv.setOnClickListener(retryClickListener);
    }

    /**
     * Routes link clicks by site and tracks whether the main page failed, so the frame can show
     * the right view.
     */
    private class CustomerWebClient extends WebViewClient {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Compares the clicked address with the address the activity was opened with, using
            // BeanTool.isSameSite.
            String u = String.valueOf(request.getUrl());
            // Other sites and schemes go to their apps: only this page's site reaches the SDK here.
            if (!BeanTool.isSameSite(url, u)) {
                // If no app can open the address, startActivity throws and the exception is only
                // printed. Returning true in both branches stops the WebView's own handling of the
                // link.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Same-site links are loaded explicitly into this WebView, which again fires
            // onPageStarted and onPageFinished.
            view.loadUrl(u);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The parameter url shadows the field, so the field is reached as
            // UserActivity.this.url. The routing rule is the same as in the request overload
            // above.
            if (!BeanTool.isSameSite(UserActivity.this.url, url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 默认实现会取消加载，证书错误时显示错误页
            super.onReceivedSslError(view, handler, error);
            // onPageFinished then shows the error view in place of the page.
            isError = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Every error reported through this callback marks the load as failed, with no
            // main-frame check.
            isError = true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or script of the page leaves the page showing.
            if (request.isForMainFrame()) {
                isError = true;
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Closes the loading dialog opened in onPageStarted before either view is shown.
            DialogManager.dismissLoading();
            // isError decides which of the two prebuilt views replaces the frame's content. For
            // example, a main-frame failure during this load leads to the retry screen.
            if (!isError) {
                showWebView();
                return;
            }
            showWebError();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DialogManager.showLoading(UserActivity.this, "正在加载中...");
            // Removing the error view here leaves the frame blank, under the loading dialog, until
            // this load finishes.
            if (isError) {
                frameLayout.removeAllViews();
            }
            // The flag is reset at every start, so only errors reported during this load count
            // when it finishes.
            isError = false;
        }
    }

    private void showWebError() {
        // removeAllViews comes first because a view that already has a parent cannot be added
        // again, and the frame should hold just one child.
        frameLayout.removeAllViews();
        frameLayout.addView(errorView);

    }

    private void showWebView() {
        // Same swap as showWebError, with the WebView as the single child.
        frameLayout.removeAllViews();
        frameLayout.addView(webView);
    }
}
