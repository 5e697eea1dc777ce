/*
 * Sends a heartbeat request once its countdown runs out, but only while a player is logged in. The
 * reply goes to a new TimeCountResult bound to the same activity, which may start the next
 * countdown. Ticks only log the remaining time.
 */
package com.sydedex.sdk.antiaddiction;

import android.app.Activity;
import android.util.Log;

import com.sydedex.sdk.config.SdkConfig;
import com.sydedex.sdk.manager.HttpManager;

public class TimeCountDown extends CountDownTimer {
    private Activity mActivity;

    /**
     * 实例化一个计时器
     *
     * @param millisInFuture    请求时长
     * @param countDownInterval 时间间隔
     */
    TimeCountDown(long millisInFuture, long countDownInterval, Activity activity) {
        super(millisInFuture, countDownInterval);
        this.mActivity = activity;
    }


    @Override
    public void onTick(long millisUntilFinished) {
        Log.e("倒计时", millisUntilFinished + "");
    }

    @Override
    public void onFinish(long millisUntilFinished) {
        // The heartbeat needs the logged-in player's uid.
        if (SdkConfig.isLogged()) {
            HttpManager.heartBeat(new TimeCountResult(mActivity));
        }
        stop();
        cancel();
    }
}
