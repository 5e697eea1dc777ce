/*
 * Keeps the SDK's configuration, device details and login session in volatile fields of one lazily
 * created shared object, and exposes them to web pages through methods marked as JavaScript
 * interfaces. The host fills the fields through the plain setters, and page scripts read them
 * through the getters. Scripts report login, payment and pay-page closing back through callback
 * methods, which forward results to CallbackManager, close the matching activity and may show the
 * floating ball or start an order query. The account and key/value methods persist data through
 * Preferenceshelper and mirror it as JSON through BeanTool. destroy clears everything and drops
 * the shared instance, so the next getInstance builds a fresh one with default values.
 */
package com.sydedex.sdk.repository;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.sydedex.sdk.bean.PayParams;
import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.helper.Preferenceshelper;
import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.listener.OnShakeListener;
import com.sydedex.sdk.manager.ActivityManager;
import com.sydedex.sdk.manager.CallbackManager;
import com.sydedex.sdk.manager.MyWindowManager;
import com.sydedex.sdk.manager.ServiceManager;
import com.sydedex.sdk.tool.BeanTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据仓库（配置数据保存）
 */
public class SydeDexSdkRepository implements OnShakeListener{

    /** appId **/
    private volatile String appId;
    /** app key **/
    private volatile String appKey;
    /**  渠道 **/
    private volatile String channel = "1";
    /**  制造商 **/
    private volatile String maker;
    /** 手机型号 **/
    private volatile String mobileModel;

    /** 机器码 **/
    private volatile String machineCode = "0000_0000_0000_0000";
    /** 版本名 **/
    private volatile String versionName;
    /** android_id **/
    private volatile String androidId = "0000_0000_0000_0000";
    /** imei **/
    private volatile String imei;

    /** 广告点击地址 **/
    private volatile String adLinkUrl;
    /** 广告图片地址 **/
    private volatile String adImageUrl;

    /** uid **/
    private volatile String uid;
    /** cuid **/
    private volatile String cUid;

    /** 折扣 **/
    private volatile String discount;
    /** 是否显示浮球 **/
    private volatile boolean displayBuoy = true;
    /** 是否显示广告 **/
    private volatile boolean displayAd = false;
    /** 用户是否可以操作显示浮球 **/
    private volatile boolean userDisplayBuoy = true;
    /** 注册是否可用 **/
    private volatile boolean registerEnabled = true;
    /** 实名认证是否可用 **/
    private volatile boolean nameAuthEnabled = true;
    /** 平台币是否可用 **/
    private volatile boolean platformMoneyEnabled = true;
    /** 绑定手机是否可用 **/
    private volatile boolean bindMobileEnabled = true;
    /** 支付参数 **/
    private volatile PayParams payParams = null;
    /** 切屏回调 **/
    private volatile CutScreenCallback cutScreenCallback;

    /** 构造单例 **/
    private static volatile SydeDexSdkRepository instance;

    /* -------------------------------------------------- set ------------------------------------------------------- */

    public void setAppId(String appId) {
        this.appId = appId;
    }
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
    /**
     * A null or empty channel stored here is not passed on as is: getChannel reports "1" instead.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }
    public void setMaker(String maker) {
        this.maker = maker;
    }
    public void setMobileModel(String mobileModel) {
        this.mobileModel = mobileModel;
    }
    /**
     * Replaces the placeholder machine code the field starts with; destroy later sets it to null
     * rather than back to the placeholder.
     */
    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }
    /**
     * onLoginSucceed reads this flag through getInstance() to decide whether to show the floating
     * ball after login.
     */
    public void setDisplayBuoy(boolean displayBuoy) {
        this.displayBuoy = displayBuoy;
    }
    public void setDisplayAd(boolean displayAd) {
        this.displayAd = displayAd;
    }
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
    public void setAdLinkUrl(String adLinkUrl) {
        this.adLinkUrl = adLinkUrl;
    }
    public void setAdImageUrl(String adImageUrl) {
        this.adImageUrl = adImageUrl;
    }
    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }
    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }
    public void setNameAuthEnabled(boolean nameAuthEnabled) {
        this.nameAuthEnabled = nameAuthEnabled;
    }
    public void setPlatformMoneyEnabled(boolean platformMoneyEnabled) {
        this.platformMoneyEnabled = platformMoneyEnabled;
    }
    public void setBindMobileEnabled(boolean bindMobileEnabled) {
        this.bindMobileEnabled = bindMobileEnabled;
    }
    public void setDiscount(String discount) {
        this.discount = discount;
    }
    /**
     * Kept as an object; page scripts only ever see its toString() form through getPayParams.
     */
    public void setPayParams(PayParams payParams) {
        this.payParams = payParams;
    }
    public boolean isDisplayBuoy() {
        return displayBuoy;
    }
    public boolean isUserDisplayBuoy() {
        return userDisplayBuoy;
    }
    public void setUserDisplayBuoy(boolean userDisplayBuoy) {
        this.userDisplayBuoy = userDisplayBuoy;
    }
    /**
     * Only one callback is held, so a later call replaces the earlier one; passing null makes
     * cutScreen do nothing.
     */
    public void setCutScreenCallback(CutScreenCallback cutScreenCallback) {
        this.cutScreenCallback = cutScreenCallback;
    }

    /* -------------------------------------------------- get ------------------------------------------------------- */
    public String   getImei() { return imei; }

    /* ------------------------------------------------ 为js提供的方法 ----------------------------------------------- */

    @JavascriptInterface
    public String getAppId() {
        // Methods marked with JavascriptInterface are called from the WebView's own background
        // thread, and the volatile fields let writes made by the host's thread be seen there.
        return appId;
    }

    @JavascriptInterface
    public String getAppKey() {
        return appKey;
    }

    @JavascriptInterface
    public String getChannel() {
        // Null and empty values, including the null left by destroy, both fall back to "1".
        if (TextUtils.isEmpty(channel)) return "1";
        return channel;
    }

    @JavascriptInterface
    public String getSystem() {
        // Constant, whatever the device or stored state.
        return "1";
    }

    @JavascriptInterface
    public String getMaker() {
        return maker;
    }

    @JavascriptInterface
    public String getMobileModel() {
        return mobileModel;
    }

    @JavascriptInterface
    public String getMachineCode() {
        return machineCode;
    }

    @JavascriptInterface
    public String getAndroidId() {
        return androidId;
    }

    @JavascriptInterface
    public String getAdLinkUrl() {
        return adLinkUrl;
    }

    @JavascriptInterface
    public String getAdImageUrl() {
        return adImageUrl;
    }

    @JavascriptInterface
    public boolean isDisplayAd() {
        return displayAd;
    }

    @JavascriptInterface
    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    @JavascriptInterface
    public boolean isNameAuthEnabled() {
        return nameAuthEnabled;
    }

    @JavascriptInterface
    public boolean isPlatformMoneyEnabled() {
        return platformMoneyEnabled;
    }

    @JavascriptInterface
    public boolean isBindMobileEnabled() {
        return bindMobileEnabled;
    }

    @JavascriptInterface
    public String getDiscount() {
        return discount;
    }

    @JavascriptInterface
    public String getVersionName() {
        return versionName;
    }

    @JavascriptInterface
    public String getPayParams() {
        // Logs and returns the same string: "" when no pay parameters are set, otherwise
        // PayParams.toString(), whose format is defined by that class.
        SydeDexSdkLogHelper.d(payParams == null ? "" : payParams.toString());
        return payParams == null ? "" : payParams.toString();
    }

    @JavascriptInterface
    public String getUid() {
        // Throws when uid is null or empty, which is the case before onLoginSucceed has run and
        // after destroy.
        if (TextUtils.isEmpty(uid)) throw new NullPointerException("uid is can not be null...");
        return uid;
    }

    @JavascriptInterface
    public String getCUid() {
        if (TextUtils.isEmpty(cUid)) throw new NullPointerException("cUid is can not be null...");
        return cUid;
    }

    /* ------------------------------------------------- 为js回调的方法 ---------------------------------------------- */

    @JavascriptInterface
    public void onLoginSucceed(String cuid, String token, String uid) {
        // The session ids are stored before the login callback fires, so getUid and getCUid
        // already return the new values inside that callback. The token is only forwarded and
        // never kept. Note the parameter order: cuid, token, uid.
        this.uid =  uid;
        this.cUid =  cuid;
        SydeDexSdkLogHelper.d("onLoginSucceed cuid is  " + cuid + " uid is " + uid);
        // Order matters: mark the session as logged, notify the host, close the login page, and
        // only then show the ball.
        SdkConfig.setLogged(true);
        CallbackManager.getLoginCallback().onLoginSucceed(cuid, token);
        ActivityManager.finishActivity("com.sydedex.sdk.activity.LoginActivity");
        // Goes through getInstance() rather than this. After destroy, that call builds a new
        // object whose displayBuoy defaults to true, so the ball would still be shown.
        if (SydeDexSdkRepository.getInstance().isDisplayBuoy()) {
            MyWindowManager.showBall(SdkConfig.getBallX(), SdkConfig.getBallY());
        }
    }

    @JavascriptInterface
    public void onLoginFailed(String error) {
        // Leaves uid, cUid and the logged flag unchanged; it only reports the error and closes the
        // login page.
        CallbackManager.getLoginCallback().onLoginFailed(error);
        ActivityManager.finishActivity("com.sydedex.sdk.activity.LoginActivity");
    }

    @JavascriptInterface
    public void onPaySucceed() {
        CallbackManager.getPayCallback().onPaySuccess();
    }

    @JavascriptInterface
    public void onPayFail(String message) {
        CallbackManager.getPayCallback().onPayFail(message);
    }

    @JavascriptInterface
    public void closePay(boolean isQuery, String orderId) {
        SydeDexSdkLogHelper.d(" call back closePay ....");
        // The pay page is closed in every case. The order query starts only when isQuery is true
        // and orderId is non-empty, so closePay(true, "") just closes the page.
        ActivityManager.finishActivity("com.sydedex.sdk.activity.PayActivity");
        if (!isQuery) return;
        if (TextUtils.isEmpty(orderId)) return;
        ServiceManager.startQueryService(orderId);
    }

    @JavascriptInterface
    public void setCookies(String url, String value) {

        try {
            // Cookie acceptance is switched on before writing. Any exception is printed and
            // swallowed, so the calling script gets no error.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, value);
            // flush is only called above API 20 (KITKAT_WATCH), where CookieManager provides it,
            // to write the cookies to storage at once.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                cookieManager.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public String getCookies(String url) {

        String cookies = "";

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // getCookie returns null when the URL has no cookies, so the script may receive null.
            // An exception instead leaves the "" default.
            cookies = cookieManager.getCookie(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cookies;

    }


    @JavascriptInterface
    public void removeCookies() {

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Clears every cookie in the app's WebView cookie store, not only those of one URL.
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public String getAccount(String key) {

        // A null or empty key reads the default account, mobile and password entries. Any other
        // key returns the raw string stored under it.
        if (null == key || TextUtils.isEmpty(key)) {

            String      account       =       Preferenceshelper.getAccount();
            String      mobile        =       Preferenceshelper.getMobile();
            String      password      =       Preferenceshelper.getPassword();

            JSONObject  jsonObject    =       new JSONObject();

            // Each put has its own try, so one failure does not drop the other fields. org.json's
            // put with a null value removes the key, so an entry that was never stored is left out
            // of the JSON rather than written as null.
            try {
                jsonObject.put("account", account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("mobile", mobile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject.toString();

        } else {

            // With a key, this returns whatever was written under it, for example the JSON saved
            // by the keyed setAccount.
            return Preferenceshelper.getString(key);

        }

    }



    @JavascriptInterface
    public String getAccount() {

            // Builds the same JSON as getAccount(key) does for a null or empty key.
            String      account       =       Preferenceshelper.getAccount();
            String      mobile        =       Preferenceshelper.getMobile();
            String      password      =       Preferenceshelper.getPassword();

            JSONObject  jsonObject    =       new JSONObject();

            try {
                jsonObject.put("account", account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("mobile", mobile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject.toString();

    }


    @JavascriptInterface
    public void setAccount(String key, String account, String mobile, String password) {
        // With no key, the raw values go into the default entries, possibly as null, while the
        // JSON copy swaps null or empty values for "", so all three fields are always present
        // there.
        if (null == key || TextUtils.isEmpty(key)) {

            Preferenceshelper.setAccount(account);
            Preferenceshelper.setMobile(mobile);
            Preferenceshelper.setPassword(password);


            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account",TextUtils.isEmpty(account)?"" : account);
                jsonObject.put("password",TextUtils.isEmpty(password)?"" : password);
                jsonObject.put("mobile",TextUtils.isEmpty(mobile)?"" : mobile);
                BeanTool.saveAccount(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            try {
                // With a key, the default entries are left alone. The same JSON is both handed to
                // BeanTool and stored under the key, so getAccount(key) or getString(key) returns
                // it later.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account",TextUtils.isEmpty(account)?"" : account);
                jsonObject.put("password",TextUtils.isEmpty(password)?"" : password);
                jsonObject.put("mobile",TextUtils.isEmpty(mobile)?"" : mobile);
                BeanTool.saveAccount(jsonObject.toString());
                Preferenceshelper.setString(key, jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }



    }



    @JavascriptInterface
    public void setAccount(String account, String mobile, String password) {

        // Does the same as the four-argument setAccount with an empty key.
        Preferenceshelper.setAccount(account);
        Preferenceshelper.setMobile(mobile);
        Preferenceshelper.setPassword(password);

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account",TextUtils.isEmpty(account)?"" : account);
            jsonObject.put("password",TextUtils.isEmpty(password)?"" : password);
            jsonObject.put("mobile",TextUtils.isEmpty(mobile)?"" : mobile);
            BeanTool.saveAccount(jsonObject.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    @JavascriptInterface
    public void setString(String key, String value){

        // The value is stored first. The BeanTool copy is then rebuilt from the default account,
        // mobile and password plus this pair.
        Preferenceshelper.setString(key,value);


        String account = Preferenceshelper.getAccount();
        String mobile = Preferenceshelper.getMobile();
        String password = Preferenceshelper.getPassword();

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account",TextUtils.isEmpty(account)?"" : account);
            jsonObject.put("password",TextUtils.isEmpty(password)?"" : password);
            jsonObject.put("mobile",TextUtils.isEmpty(mobile)?"" : mobile);
            // This put comes last, so a key named "account", "mobile" or "password" replaces that
            // field in the saved JSON. For example, setString("mobile", "") saves mobile as "".
            jsonObject.put(key,TextUtils.isEmpty(value)?"" : value);
            BeanTool.saveAccount(jsonObject.toString());
        }catch(Exception e){
            e.printStackTrace();
        }

    }



    @JavascriptInterface
    public String getString(String key){
        // Reads the same preference store that setString and the keyed setAccount write to.
        return Preferenceshelper.getString(key);
    }


    @JavascriptInterface
    public void cutScreen(){
        // Does nothing when no callback has been registered.
        if(cutScreenCallback!= null){
            cutScreenCallback.onCutScreen();
        }
    }


    /**
     * Implemented by the host to react when a page script calls cutScreen.
     */
    public interface CutScreenCallback{
        void onCutScreen();
    }

    /**
     * Shake events have no effect on this object.
     */
    @Override
    public void onShake() {

    }





    // ------------------------------------------------------ other ----------------------------------------------------


    /** 回收资源 */
    public void destroy() {
        // Strings become null and every flag becomes false. Any object still holding this
        // instance, such as a registered WebView, keeps seeing these cleared values.
        appId = null;
        maker = null;
        mobileModel = null;
        machineCode = null;
        versionName = null;
        androidId = null;
        imei = null;
        adLinkUrl = null;
        adImageUrl = null;
        uid = null;
        cUid = null;
        channel = null;
        discount = null;
        displayBuoy = false;
        displayAd = false;
        userDisplayBuoy = false;
        registerEnabled = false;
        nameAuthEnabled = false;
        platformMoneyEnabled = false;
        bindMobileEnabled = false;
        payParams = null;
        // Dropping the reference makes the next getInstance create a new object with the field
        // defaults again: channel "1", placeholder ids, and the ball and features enabled.
        instance = null;
    }


    /**
     * Double-checked locking: the volatile instance field lets the unsynchronized first check see
     * only a fully built object, and the second check inside the lock stops two threads from each
     * creating one.
     */
    public static SydeDexSdkRepository getInstance(){
        if(instance == null){
            synchronized (SydeDexSdkRepository.class){
                if(instance == null){
                instance = new SydeDexSdkRepository();
                }
            }
        }
        return instance;
    }
}
