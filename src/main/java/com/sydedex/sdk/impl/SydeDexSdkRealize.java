/*
 * Runs SDK start-up as a chain. init stores the app credentials and the callback, starts the shake
 * listener and checks permissions. Once permissions are granted, either at once or through
 * onRequestPermissionsResult, the base URLs are read from the bundled SdkBoxZTConfig.xml if they
 * are not already set. doInit then gathers device data and requests the URL map. MapResult sends
 * the init request, and InitResult reports the outcome to the stored InitCallback. login and pay
 * only store their callback and open LoginActivity or PayActivity. The lifecycle hooks hide,
 * rebuild or destroy the floating windows according to the flags in SdkConfig.
 */
package com.sydedex.sdk.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Xml;

import com.sydedex.sdk.activity.LoginActivity;
import com.sydedex.sdk.activity.PayActivity;
import com.sydedex.sdk.bean.PayParams;
import com.sydedex.sdk.bean.ResultItem;
import com.sydedex.sdk.bean.RoleInfo;
import com.sydedex.sdk.bean.SdkBoxBean;
import com.sydedex.sdk.bean.SdkUrlBean;
import com.sydedex.sdk.callback.HttpRequsetCallback;
import com.sydedex.sdk.callback.InitCallback;
import com.sydedex.sdk.callback.LoginCallback;
import com.sydedex.sdk.callback.LogoutCallback;
import com.sydedex.sdk.callback.OnDownloadCallback;
import com.sydedex.sdk.callback.PayCallback;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.helper.Preferenceshelper;
import com.sydedex.sdk.helper.SensorManagerHelper;
import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.listener.OnSdkLogoutListener;
import com.sydedex.sdk.manager.ActivityManager;
import com.sydedex.sdk.manager.CallbackManager;
import com.sydedex.sdk.manager.DialogManager;
import com.sydedex.sdk.manager.HttpManager;
import com.sydedex.sdk.manager.MyWindowManager;
import com.sydedex.sdk.manager.ServiceManager;
import com.sydedex.sdk.repository.SydeDexSdkRepository;
import com.sydedex.sdk.tool.AppTool;
import com.sydedex.sdk.tool.BeanTool;
import com.sydedex.sdk.tool.HttpTool;
import com.sydedex.sdk.tool.PermissionTool;
import com.sydedex.sdk.tool.ScreenTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static implementation behind SydeDexSdkImpl. Shared state lives in SdkConfig, SdkUrlBean,
 * CallbackManager and SydeDexSdkRepository, not in this class.
 */
final class SydeDexSdkRealize{

    //必要的权限列表
    private static final String[] NECESSARY_PERMISSION = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    //申请权限的返回码
    private static final int REQUEST_PERMISSION_CODE = 2036;

    /**
     * init calls this only after Preferenceshelper.init has run with the activity.
     */
    static void synchronizationAccount(){
        BeanTool.synchronizationAccount();
    }

    //最大请求次数
    private static final int MAX_QUEST = 5;

    /**
     * 全局初始化
     * @param activity
     * @param appId
     * @param appKey
     * @param callback
     */
    static final void init(@NonNull Activity activity, String appId, String appKey, InitCallback callback){

        SydeDexSdkRepository.getInstance().setAppId(appId);
        SydeDexSdkRepository.getInstance().setAppKey(appKey);
        // The callback is stored before any step that can fail, because every later failure path
        // reports through CallbackManager.getInitCallback(). That includes the deferred ones in
        // initUrl, MapResult and InitResult.
        CallbackManager.setInitCallback(callback);
        Preferenceshelper.init(activity, "sydedex_sdk_message");

        // The window manager, the service and the shake listener are set up before the permission
        // check, so they exist even when init stops below to ask for permissions.
        MyWindowManager.init(activity);
        ServiceManager.init(activity);
        //摇一摇重新显示悬浮球
        // The listener of an earlier init goes first, so only one stays registered.
        SensorManagerHelper.getInstance().stop();
        SensorManagerHelper.init(activity);
        SensorManagerHelper.getInstance().setOnShakeListener(SydeDexSdkRepository.getInstance());
        SensorManagerHelper.getInstance().start();
        synchronizationAccount();
        //设置初始小球的y坐标为屏高的一半
        SdkConfig.setBallY(ScreenTool.getScreenHeight(activity)/2);

        //检查是否拥有必要的权限，若没有则去申请
        if(!PermissionTool.checkPermission(activity, NECESSARY_PERMISSION)){
            SydeDexSdkLogHelper.d("application has no necessary permission...\n go request permission");
            // Init ends here. It resumes only when the host passes the result to
            // onRequestPermissionsResult with REQUEST_PERMISSION_CODE.
            PermissionTool.requestEasyPermissions(activity, REQUEST_PERMISSION_CODE, NECESSARY_PERMISSION);
            return;
        }

        // When both URLs are already set (an init after onDestroy), init goes straight to doInit.
        if(TextUtils.isEmpty(SdkUrlBean.getMainUrl()) || TextUtils.isEmpty(SdkUrlBean.getSdk_box())){
            initUrl(activity);

        }else{
            doInit(activity);
        }
    }
    /**
     * Handler() binds to the calling thread's Looper, so this must be called on a Looper thread.
     * The parse runs later on that thread. A missing or unreadable file, or one without an sdkbox
     * entry, gives onInitFailed.
     */
    private static void initUrl(Activity activity){
//        读取地址
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The activity comes from the enclosing method's parameter. The XML is read from
                // the app's assets by the fixed file name below.
                AssetManager assetManager = activity.getResources().getAssets();
                //得到一个pull解析器
                XmlPullParser parser;
                List<SdkBoxBean> sdkBoxes = null;
                SdkBoxBean sdkBox = null;
                try {
                    InputStream is = assetManager.open("SdkBoxZTConfig.xml");
                    parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    // The loop walks parse events until END_DOCUMENT. For example, an sdkbox
                    // element with the attribute id="a" and the children sdk "s1" and box "b1"
                    // produces one SdkBoxBean with id a, sdk s1 and box b1. That bean is added to
                    // the list at the sdkbox closing tag.
                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        if(parser.getEventType() == XmlPullParser.START_DOCUMENT){
                            // sdkBoxes stays null until START_DOCUMENT is seen, and this creates
                            // it.
                            sdkBoxes = new ArrayList<SdkBoxBean>();
                        }else if(parser.getEventType() == XmlPullParser.START_TAG){
                            // The id is taken from the first attribute of sdkbox. sdk and box
                            // children are recorded only while inside an sdkbox element, that is,
                            // while sdkBox is non-null.
                            if ("sdkbox".equals(parser.getName())) {//解析sdkbox元素
                                sdkBox = new SdkBoxBean();
                                sdkBox.setId(parser.getAttributeValue(0));//通过属性值
                            }
                            if(sdkBox!=null){
                                if("sdk".equals(parser.getName())){
                                    // nextText() leaves the parser on the matching end tag, and
                                    // parser.next() below steps past it. So the closing tag of sdk
                                    // or box never reaches the END_TAG branch.
                                    sdkBox.setSdk(parser.nextText());
                                }else if("box".equals(parser.getName())){
                                    sdkBox.setBox(parser.nextText());
                                }
                            }
                        }else if(parser.getEventType() == XmlPullParser.END_TAG){
                            if("sdkbox".equals(parser.getName())){
                                // Beans are appended in document order, so index 0 below is the
                                // first sdkbox in the file.
                                sdkBoxes.add(sdkBox);
                                sdkBox = null;
                            }
                        }
                        parser.next();//获取元素之后移动光标到下一个元素
                    }
                    if(sdkBoxes!=null && sdkBoxes.size()>0){
                        for(int i=0;i<sdkBoxes.size();i++){
                            sb.append(sdkBoxes.get(i).getId()+"\b\b");
                            sb.append(sdkBoxes.get(i).getSdk()+"\b\b");
                            sb.append(sdkBoxes.get(i).getBox()+"\b\b");
                            sb.append("\n");
                        }
                    }
                    is.close();
                    // Only the first entry is used. Its sdk value seeds both the main URL and the
                    // text URL, and its box value sets sdk_box.
                    SdkUrlBean.setMainUrl(sdkBoxes.get(0).getSdk());
                    // MapResult later overwrites both of these with the server's H5_USER_CENTER
                    // and DOAMIN values when the map request gets through.
                    SdkUrlBean.setMainUrl_text(sdkBoxes.get(0).getSdk());
                    SdkUrlBean.setSdk_box(sdkBoxes.get(0).getBox());
                    doInit(activity);
                }catch (IOException | XmlPullParserException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    // The failure message is the file name followed by the exception text.
                    CallbackManager.getInitCallback().onInitFailed("SdkBoxZTConfig.xml: " + e);
                }
            }
        });
    }

    /**
     * 登录
     * @param activity
     * @param callback
     */
    static final void login(@NonNull Activity activity, LoginCallback callback){
        // When a player is already logged in, the call does nothing: the callback is not stored
        // and LoginActivity is not opened.
        if(SdkConfig.isLogged()){
            SydeDexSdkLogHelper.d("sdk is logged...");
            return;
        }
        // The callback is kept in CallbackManager rather than passed in the intent, and the intent
        // carries no extras.
        CallbackManager.setLoginCallback(callback);
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 退出
     */
    static final void logout(LogoutCallback callback){
        //隐藏悬浮小球
        MyWindowManager.hideBall();
        //隐藏主界面
        MyWindowManager.hideMainView();
        //隐藏标签
        MyWindowManager.hideLabel();
        //修改SdkConfig里的登录状态
        SdkConfig.setLogged(false);
        // Both SDK activities are finished by their fully qualified class names, so these strings
        // have to match the classes' real names.
        ActivityManager.finishActivity("com.sydedex.sdk.activity.LoginActivity");
        ActivityManager.finishActivity("com.sydedex.sdk.activity.PayActivity");
        // The caller's callback runs last, after the windows are hidden and the SDK activities are
        // finished. The listener set through registerSdkLogoutListener is not called from this
        // method.
        callback.onLogout();
    }

    /**
     * 提交额外数据
     * @param roleInfo
     */
    static final void submitExtraData(RoleInfo roleInfo){
        // Login and null checks are done by the facade, so this only hands the role data to
        // HttpManager.reportData.
        HttpManager.reportData(roleInfo);
    }

    /**
     * 注册退出监听事件
     * @param onSdkLogoutListener
     */
    static final void registerSdkLogoutListener(OnSdkLogoutListener onSdkLogoutListener){
        CallbackManager.setSdkLogoutListener(onSdkLogoutListener);
    }

    /**
     * 支付
     */
    static final void pay(@NonNull Activity activity, PayParams payParams, PayCallback payCallback){
        if(!SdkConfig.isLogged()){
            SydeDexSdkLogHelper.d("sdk is not login...");
            return;
        }
        // The callback and the parameters go into shared singletons before PayActivity starts,
        // because the intent carries nothing but the target class.
        CallbackManager.setPayCallback(payCallback);

        SydeDexSdkRepository.getInstance().setPayParams(payParams);
        Intent intent = new Intent(activity, PayActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 申请权限后的回调方法
     * @param activity
     * @param requestCode
     * @param permissions
     */
    static final void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions) {
        // Only the code used by init and by the re-request below is handled. Any other request
        // code falls through the switch and does nothing.
        switch(requestCode){
            case REQUEST_PERMISSION_CODE:
                //判断是否有获取成功
                if(!PermissionTool.checkPermission(activity, permissions)){
                    PermissionTool.requestEasyPermissions(activity, REQUEST_PERMISSION_CODE, NECESSARY_PERMISSION);
                    return;
                }
                // As in init, this path goes straight to doInit when the URLs are already set.
                if(TextUtils.isEmpty(SdkUrlBean.getMainUrl()) || TextUtils.isEmpty(SdkUrlBean.getSdk_box())){
                    initUrl(activity);

                }else{
                    doInit(activity);
                }
                break;
        }
    }

    /**
     * 销毁
     */
    static final void onDestroy(){
        SydeDexSdkLogHelper.d("onDestroy");
        // The repository, the windows and the shake listener are released before the flags are
        // reset.
        SydeDexSdkRepository.getInstance().destroy();
        MyWindowManager.destroy();
        SensorManagerHelper.getInstance().stop();
        // The WebView exists only once the user centre has been opened.
        if(SdkConfig.getWebView() != null){
            SdkConfig.getWebView().destroy();
        }
        SdkConfig.setWebView(null);
        SdkConfig.setShowingLabel(false);
        SdkConfig.setShowingBall(false);
        SdkConfig.setShowingMainView(false);
        // Clearing this flag lets SydeDexSdkImpl.init run again. SdkUrlBean is not cleared, so the
        // next init skips the XML read and goes straight to doInit.
        SdkConfig.setInitialized(false);
        SdkConfig.setLogged(false);
        System.gc();
    }

    /**
     * 停止
     */
    static final void onStop(){
        if(!SdkConfig.isLogged()){
            return;
        }
        // onRestart rebuilds the windows when SdkConfig.isWindowManageInitialized reports false.
        MyWindowManager.destroy();
    }

    /**
     * 重新开始
     * @param activity
     */
    static final void onRestart(Activity activity){
        if(!SdkConfig.isLogged()){
            return;
        }
        // If the window manager is still set up, the call does nothing, because there is nothing
        // to rebuild.
        if(SdkConfig.isWindowManageInitialized()){
            return;
        }

        //重新初始化窗口管理器
        MyWindowManager.init(activity);

        //如果是显示小球，则显示
        if(SdkConfig.isShowingBall()){
            // The ball takes priority over the main view. Its Y coordinate defaults to half the
            // screen height set in init, for example 960 on a screen 1920 pixels high.
            MyWindowManager.showBall(SdkConfig.getBallX(), SdkConfig.getBallY());
            return;
        }else if(SdkConfig.isShowingMainView()){//否则判断是否显示主界面，是则显示
            MyWindowManager.showMainView();
        }
    }

    /**
     * 开始初始化
     * @param activity
     */
    static void doInit(Activity activity){

        SydeDexSdkRepository.getInstance().setAndroidId(AppTool.getAndroidId(activity));
        SydeDexSdkRepository.getInstance().setImei(AppTool.getImei(activity));
        // The machine code is filled with the same IMEI value as the field above.
        SydeDexSdkRepository.getInstance().setMachineCode(AppTool.getImei(activity));
        SydeDexSdkRepository.getInstance().setMaker(AppTool.getDeviceName());
        SydeDexSdkRepository.getInstance().setMobileModel(AppTool.getDeviceModel());
        SydeDexSdkRepository.getInstance().setVersionName(AppTool.getVersionName(activity));

        // The map request starts the network part of init. Each later step is reached only through
        // the callbacks of MapResult and InitResult.
        HttpManager.map(new MapResult(activity));

    }

    /**
     * Handles the init answer. request counts consecutive errors: errors one to four each resend
     * doInit with this same instance, and the fifth reports onInitFailed. Any success resets the
     * count to zero.
     */
    static class InitResult implements HttpRequsetCallback{
        int request = 0;
        private Activity activity;

        public InitResult(Activity activity){
            this.activity = activity;
        }

        @Override
        public void onSuccess(int what, ResultItem result) {
            request = 0;
            // A status other than 1 fails at once with the server's msg, and no retry is made.
            if(1 != result.getIntValue("status")){
                CallbackManager.getInitCallback().onInitFailed(result.getString("msg"));
                return;
            }

            // The flag is set before the data is read, so a status-1 answer marks the SDK as
            // initialized even on the update-dialog path below.
            SdkConfig.setInitialized(true);

            ResultItem data = result.getItem("data");

            SdkUrlBean.setAppDownloadUrl(data.getString("box_url"));

            String channel = data.getString("channel");
            //如果后台没返回渠道，则去配置的xml里寻找
            if(TextUtils.isEmpty(channel)){
                channel = BeanTool.getChannelFormXml(activity);
            }

            SydeDexSdkLogHelper.d("channel is " + channel);

            SydeDexSdkRepository.getInstance().setChannel(channel);

            boolean display_buoy = data.getBooleanValue("isdisplay_buoy",1);

            SydeDexSdkRepository.getInstance().setDisplayBuoy(display_buoy);
            SydeDexSdkLogHelper.d((display_buoy ? "显示" : "不显示") + "悬浮球");

            SydeDexSdkRepository.getInstance().setDisplayAd(data.getBooleanValue("isdisplay_ad",1));
            SydeDexSdkRepository.getInstance().setRegisterEnabled(data.getBooleanValue("register_enabled",1));
            SydeDexSdkRepository.getInstance().setPlatformMoneyEnabled(data.getBooleanValue("platform_money_enabled",1));
            SydeDexSdkRepository.getInstance().setNameAuthEnabled(data.getBooleanValue("name_auth_enabled",1));
            SydeDexSdkRepository.getInstance().setBindMobileEnabled(data.getBooleanValue("bind_mobile_enabled",1));
            SydeDexSdkRepository.getInstance().setAdImageUrl(data.getString("ad_pic"));
            SydeDexSdkRepository.getInstance().setAdLinkUrl(data.getString("ad_url"));
            SydeDexSdkRepository.getInstance().setDiscount(data.getString("discount"));

            // The first-boot preference is cleared only after an answer with status 1.
            Preferenceshelper.setFirstBoot(false);

            int update = data.getIntValue("update");

            // An update value of 0, or a non-zero value with an empty udpate_url, reports success.
            // Otherwise onInitSucceed is not called here, and the update dialog receives the
            // update value and the URL.
            if(0 == update){
                CallbackManager.getInitCallback().onInitSucceed();
                return;
            }

            String updateUrl = data.getString("udpate_url");

            if(TextUtils.isEmpty(updateUrl)){
                CallbackManager.getInitCallback().onInitSucceed();
                return;
            }
            DialogManager.showUpdateDialog(activity, update, updateUrl);

        }

        @Override
        public void onError(int what, String error) {
            request++;
            if(request < MAX_QUEST){
                // The ext value from BeanTool.getExtFormMetaInf is fetched again for each retry.
                HttpManager.doInit(this, BeanTool.getExtFormMetaInf(activity));
                return;
            }
            request = 0;
            CallbackManager.getInitCallback().onInitFailed(error);
        }
    }


    /**
     * Non-1 statuses and errors share one counter. After MAX_QUEST attempts, the init request is
     * sent anyway. An answer without a data object counts as an error.
     */
    static class MapResult implements HttpRequsetCallback{
        int request = 0;
        private Activity activity;

        public MapResult(Activity activity){
            this.activity = activity;
        }

        @Override
        public void onSuccess(int what, ResultItem result) {
            // A null result or one without a data object is handed to onError. Its msg is passed
            // on when there is one, and an empty string otherwise.
            ResultItem data = result == null ? null : result.getItem("data");
            if(data == null){
                onError(what, result == null ? "" : result.getString("msg"));
                return;
            }
            // For example, three errors leave the count at 3. A following answer with data but
            // status 0 raises it to 4 and the map is requested again. The next such answer reaches
            // 5 and goes ahead with that answer's data.
            request++;
            if((result != null && 1 == result.getIntValue("status")) || request >= MAX_QUEST){

                request = 0;

                SdkUrlBean.setDoInit(data.getString("USER_INIT"));
                SdkUrlBean.setLoginEnterUrl(data.getString("H5_LOGIN_MOBILE"));
                // This overwrites the main URL that initUrl took from the XML.
                SdkUrlBean.setMainUrl(data.getString("H5_USER_CENTER"));
                SdkUrlBean.setHeartBeat(data.getString("HEART_BEAT"));
                SdkUrlBean.setPayEnterUrl(data.getString("H5_MOBILE_PAY"));
                SdkUrlBean.setMainUrl_text(data.getString("DOAMIN"));
                SdkUrlBean.setQueryOrderUrl(data.getString("PAY_QUERY"));
                SdkUrlBean.setSubmitExtra(data.getString("REPORT_DATA"));
                SdkUrlBean.setSdkIcon(data.getString("SDK_ICON"));
                SdkUrlBean.setSdkLeftIcon(data.getString("ICON_LEFT_LABEL"));
                SdkUrlBean.setSdkRightIcon(data.getString("ICON_RIGHT_LABEL"));

                String sdkIconName = BeanTool.getNameFormUrl(SdkUrlBean.getSdkIcon());

                if(!TextUtils.isEmpty(sdkIconName)){
                    // Each icon download is started only when a file name can be taken from its
                    // URL. On success the file's path in the cache directory is stored in
                    // SdkConfig.
                    HttpTool.downloadImage(SdkUrlBean.getSdkIcon(), activity.getCacheDir().getPath(), sdkIconName, new OnDownloadCallback() {
                        @Override
                        public void onDownloadSucceed(String path) {
                            SdkConfig.setBallPath(path);
                        }
                    });
                }

                String leftIconName = BeanTool.getNameFormUrl(SdkUrlBean.getSdkLeftIcon());

                if(!TextUtils.isEmpty(leftIconName)){
                    HttpTool.downloadImage(SdkUrlBean.getSdkLeftIcon(), activity.getCacheDir().getPath(), leftIconName, new OnDownloadCallback() {
                        @Override
                        public void onDownloadSucceed(String path) {
                            SdkConfig.setLeftLabelPath(path);
                        }
                    });
                }

                String rightIconName = BeanTool.getNameFormUrl(SdkUrlBean.getSdkRightIcon());

                if(!TextUtils.isEmpty(rightIconName)){
                    HttpTool.downloadImage(SdkUrlBean.getSdkRightIcon(), activity.getCacheDir().getPath(), rightIconName, new OnDownloadCallback() {
                        @Override
                        public void onDownloadSucceed(String path) {
                            SdkConfig.setRightLabelPath(path);
                        }
                    });
                }

                // A new InitResult is created, so its retry counter starts at zero no matter how
                // many map attempts came before.
                HttpManager.doInit(new InitResult(activity), BeanTool.getExtFormMetaInf(activity));

            }else{
                HttpManager.map(this);
            }
        }

        @Override
        public void onError(int what, String error) {
            request++;
            if(request < MAX_QUEST){
                // The same instance is reused, so the counter keeps growing across retries.
                HttpManager.map(this);
                return;
            }
            request = 0;

            // After MAX_QUEST failures, the init request is sent without any SdkUrlBean field
            // being updated from the map.
            HttpManager.doInit(new InitResult(activity), BeanTool.getExtFormMetaInf(activity));
        }
    }

}
