package com.zennolix.service;

import android.content.Context;
import android.content.Intent;

/**
 * Lazy singleton holding a single listener. Setting a new one replaces the old one.
 */
public class CountTimeManager {
    private static CountTimeManager instance;
    private CountTimeListener listener;
    private CountTimeManager(){

    }

    public static CountTimeManager getInstance(){
        if (instance==null) instance=new CountTimeManager();
        return instance;
    }

    public void setListener(CountTimeListener listener){
        this.listener=listener;
    }
    public CountTimeListener getListener(){
        return listener;
    }

    /**
     * Called when a screen goes away: if it is the listener, it is dropped and the countdown,
     * whose ticks would reach it, is stopped.
     */
    public void release(Context context, CountTimeListener goingListener){
        if (listener==goingListener) {
            listener=null;
            context.stopService(new Intent(context, CountTimeService.class));
        }
    }
}
