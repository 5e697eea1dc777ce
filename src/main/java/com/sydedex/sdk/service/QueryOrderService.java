/*
 * Polls the server for one order's payment state and reports the outcome through the SDK pay
 * callback on the main thread. onHandleIntent checks the intent's order id and posts a QUERY
 * message. queryHandler sends the request and counts it in queryTimes. QueryResult then either
 * reports success, reports failure, or posts another QUERY after the interval. callbackHandler
 * turns each SUCCEED or ERROR message into onPaySuccess or onPayFail.
 */
package com.sydedex.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sydedex.sdk.bean.ResultItem;
import com.sydedex.sdk.callback.HttpRequsetCallback;
import com.sydedex.sdk.helper.SydeDexSdkLogHelper;
import com.sydedex.sdk.manager.CallbackManager;
import com.sydedex.sdk.manager.HttpManager;

public class QueryOrderService extends IntentService {

    private static final int QUERY_INTERVAL_TIME = 5 * 1000;//查询间隔

    private static final int QUERY_TOTAL_TIME = 300 * 1000;//查询总时长

    /**
     * Requests sent so far, shared by queryHandler and every QueryResult; reset to 0 when a poll
     * ends in success or timeout.
     */
    private int queryTimes = 0;

    private static final int QUERY = 29;//查询

    private static final String EXTRA_KEY = "orderId";

    private static final int ERROR = 8;//错误
    private static final int SUCCEED = 9;//成功

    public QueryOrderService() {
        super("QueryOrderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent, a missing extra or an empty id starts no polling.
        if (intent == null) {
            return;
        }
        if (!intent.hasExtra(EXTRA_KEY)) {
            return;
        }
        String orderId = intent.getStringExtra(EXTRA_KEY);
        if (TextUtils.isEmpty(orderId)) {
            return;
        }
        Message message = new Message();
        message.obj = orderId;
        message.what = QUERY;
        queryHandler.sendMessage(message);
    }

    private Handler queryHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            SydeDexSdkLogHelper.d("enter queryHandler and orderId is " + msg.obj);

            String orderId = (String) msg.obj;

            HttpManager.queryOrder(orderId, new QueryResult(orderId));
            queryTimes++;
        }
    };

    /**
     * Bound to the main looper, so the pay callback always runs on the main thread, whichever
     * thread the HTTP result comes back on.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            SydeDexSdkLogHelper.d("enter callbackHandler and what is " + msg.what);

            if (msg.what == ERROR) {
                CallbackManager.getPayCallback().onPayFail((String) msg.obj);
            } else {
                CallbackManager.getPayCallback().onPaySuccess();
            }
        }
    };

    /**
     * Handles one request's result; every retry builds a new instance through queryHandler.
     */
    private class QueryResult implements HttpRequsetCallback {

        // order queried again on retry
        private String orderId;

        QueryResult(String orderId) {
            this.orderId = orderId;
        }

        @Override
        public void onSuccess(int what, ResultItem t) {
            // A status other than 1 means the query itself was refused, so the server's msg is
            // reported as a failure with no retry.
            if (1 != t.getIntValue("status")) {
                sendCallbackMessage(ERROR, t.getString("msg"));
                return;
            }
            ResultItem data = t.getItem("data");
            int status = data.getIntValue("order_status");
            // Order status 1 or 2 counts as paid; any other value keeps polling.
            if (1 == status || 2 == status) {
                queryHandler.removeMessages(QUERY, queryHandler.obtainMessage());
                queryTimes = 0;
                sendCallbackMessage(SUCCEED, "pay succeed");
                return;
            }
            // Timeout is judged by request count: with 5000 ms per step and 300000 ms in all,
            // polling stops once queryTimes reaches 61 (61 × 5000 = 305000 > 300000).
            if (queryTimes * QUERY_INTERVAL_TIME > QUERY_TOTAL_TIME) {
                queryHandler.removeMessages(QUERY, queryHandler.obtainMessage());
                queryTimes = 0;
                sendCallbackMessage(ERROR, "query time out");
            } else {
                queryHandler.sendMessageDelayed(queryHandler.obtainMessage(QUERY, orderId), QUERY_INTERVAL_TIME);
            }
        }

        @Override
        public void onError(int what, String error) {
            // Request errors retry on the same schedule and count against the same limit; only the
            // last error text reaches onPayFail.
            if (queryTimes * QUERY_INTERVAL_TIME > QUERY_TOTAL_TIME) {
                queryHandler.removeMessages(QUERY, queryHandler.obtainMessage());
                queryTimes = 0;
                sendCallbackMessage(ERROR, error);
            } else {
                queryHandler.sendMessageDelayed(queryHandler.obtainMessage(QUERY, orderId), QUERY_INTERVAL_TIME);
            }
        }

        private void sendCallbackMessage(int what, String error) {
            Message message = new Message();
            message.what = what;
            message.obj = error;
            callbackHandler.sendMessage(message);
        }
    }

}
