package com.sydedex.sdk.activity;

import android.os.Bundle;

import com.sydedex.sdk.bean.SdkUrlBean;

/**
 * 登录页: the platform's login page; it reaches SydeDexSdkRepository as SydeDexSdk.
 */
public class LoginActivity extends UserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_url", SdkUrlBean.getLoginEnterUrl());
        super.onCreate(savedInstanceState);
    }
}
