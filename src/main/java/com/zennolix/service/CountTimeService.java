/*
 * Counts down once a second from 30, hands each value to the listener held by CountTimeManager,
 * and stops itself after the tick for zero. A start command cancels any pending tick and schedules
 * the next one a second later without resetting the count, and onDestroy cancels it.
 */
package com.zennolix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.zennolix.util.Logger;

public class CountTimeService extends Service {
    private static final String TAG = CountTimeService.class.getSimpleName();
    /**
     * Decremented after each tick; starting at 30 gives 31 ticks, 30 down to 0, the last about 31
     * seconds after the start.
     */
    private int remainingSeconds = 30;
    final Handler handler = new Handler();
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 1000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A stop from outside ends the countdown too.
        handler.removeCallbacks(tickRunnable);
        super.onDestroy();
    }

    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log(TAG, "count_time=" + remainingSeconds);
            CountTimeManager.getInstance().getListener().onTick(remainingSeconds);
            remainingSeconds--;
            if (remainingSeconds < 0) {
                handler.removeCallbacks(tickRunnable);
                stopSelf();
            } else {
                handler.postDelayed(tickRunnable, 1000);
            }

        }
    };
}
