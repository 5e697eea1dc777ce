/*
 * The activity plays the game's side of the SDK. It inits the SDK when created, starts login only
 * after init succeeds, and reports a role once login succeeds. Payment and logout start from its
 * two button methods, and it forwards lifecycle and permission events to the SDK. Every callback
 * appends a line to received, so the list's order is the order in which the SDK answered.
 */
package com.sydedex.example;

import android.app.Activity;
import android.os.Bundle;

import com.sydedex.sdk.SydeDexSdk;
import com.sydedex.sdk.bean.PayParams;
import com.sydedex.sdk.bean.RoleInfo;
import com.sydedex.sdk.callback.InitCallback;
import com.sydedex.sdk.callback.LoginCallback;
import com.sydedex.sdk.callback.LogoutCallback;
import com.sydedex.sdk.callback.PayCallback;
import com.sydedex.sdk.impl.SydeDexSdkImpl;
import com.sydedex.stub.StandInServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example game: it does the host's part for the SDK and no more. Its appId and appKey are
 * the stand-in server's pair.
 */
public class ExampleGameActivity extends Activity implements InitCallback, LoginCallback, PayCallback, LogoutCallback {
    /**
     * One SDK object serves this activity for its whole life; each call below goes through it.
     */
    private final SydeDexSdk sdk = new SydeDexSdkImpl();
    /** what each callback received, in order **/
    public final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the host and the InitCallback, so the answer arrives at
        // onInitSucceed or onInitFailed below.
        sdk.init(this, StandInServer.APP_ID, StandInServer.APP_KEY, this);
    }

    @Override
    public void onInitSucceed() {
        received.add("onInitSucceed");
        // Login starts only here, after a successful init; a failed init ends the chain at
        // onInitFailed.
        sdk.login(this, this);
    }

    @Override
    public void onInitFailed(String errMsg) {
        received.add("onInitFailed: " + errMsg);
    }

    @Override
    public void onLoginSucceed(String userId, String token) {
        received.add("onLoginSucceed: " + userId + ", " + token);
        // The role values are fixed for this example; a real game fills them from the player's
        // chosen server and character.
        RoleInfo role = new RoleInfo();
        role.setDataType(1);
        role.setServerID(1);
        role.setServerNAME("server 1");
        role.setRoleID("role-1");
        role.setRoleNAME("Hero");
        role.setRoleLevel(1);
        sdk.submitExtraData(role);
    }

    @Override
    public void onLoginFailed(String msg) {
        received.add("onLoginFailed: " + msg);
    }

    /** The shop's buy button. */
    public void buy() {
        PayParams params = new PayParams();
        params.setOrderID("game-order-1");
        // The price is in fen, as PayParams notes, so 600 means 6.00 yuan.
        params.setPrice(600);
        params.setProductId("gems-60");
        params.setProductName("60 gems");
        params.setServerID(1);
        params.setRoleID("role-1");
        params.setRoleName("Hero");
        // This activity also receives the outcome, at onPaySuccess or onPayFail.
        sdk.pay(this, params, this);
    }

    @Override
    public void onPaySuccess() {
        received.add("onPaySuccess");
    }

    @Override
    public void onPayFail(String msg) {
        received.add("onPayFail: " + msg);
    }

    /** The settings' switch-account button. */
    public void switchAccount() {
        // The SDK answers at onLogout below.
        sdk.logout(this);
    }

    @Override
    public void onLogout() {
        received.add("onLogout");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and the asked permissions go to the SDK; grantResults stays here.
        sdk.onRequestPermissionsResult(this, requestCode, permissions);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK is torn down before super.onDestroy, while the activity is still in its destroy
        // step.
        sdk.onDestroy();
        super.onDestroy();
    }
}
