/*
 * Counts down on the main looper. start fixes an end time on the elapsed-realtime clock and posts
 * a runnable that reports the time left and reposts itself until the end time has passed. stop and
 * cancel both remove the pending runnable, so no callback comes until start is called again.
 */
package com.sydedex.sdk.antiaddiction;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 倒计时: onTick every countDownInterval until millisInFuture have passed, then onFinish, on the
 * main looper.
 */
public abstract class CountDownTimer {
    private final long millisInFuture;
    private final long countDownInterval;
    private long stopTimeInFuture;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Time left is measured from the fixed end, so late handler runs do not add up to
            // drift.
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish(0);
                return;
            }
            onTick(millisLeft);
            // The min keeps the last wait from passing the end: with 10000 ms and a 3000 ms
            // interval, ticks come at about 10000, 7000, 4000 and 1000 ms left, then onFinish(0)
            // follows 1000 ms later.
            handler.postDelayed(this, Math.min(millisLeft, countDownInterval));
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public void start() {
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        // Removing first keeps a restart from leaving two runnables ticking.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Stops the ticks; start() begins anew.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void cancel() {
        stop();
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish(long millisUntilFinished);
}
