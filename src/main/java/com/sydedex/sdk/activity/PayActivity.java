package com.sydedex.sdk.activity;

import android.os.Bundle;

import com.sydedex.sdk.bean.SdkUrlBean;

/**
 * 支付页: the platform's pay page; it reaches SydeDexSdkRepository as SydeDexSdk.
 */
public class PayActivity extends UserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_url", SdkUrlBean.getPayEnterUrl());
        super.onCreate(savedInstanceState);
    }
}
