/*
 * Keeps the activity given to init and starts QueryOrderService with the order id under the extra
 * key orderId. init must run before startQueryService.
 */
package com.sydedex.sdk.manager;

import android.app.Activity;
import android.content.Intent;

import com.sydedex.sdk.service.QueryOrderService;

/**
 * 服务管理
 */
public class ServiceManager {
    private static volatile Activity activity;

    public static void init(Activity activity) {
        ServiceManager.activity = activity;
    }

    public static void startQueryService(String orderId) {
        Intent intent = new Intent(activity, QueryOrderService.class);
        intent.putExtra("orderId", orderId);
        activity.startService(intent);
    }
}
