package com.zennolix.service;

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

    public void setListener(CountTimeListener listenerex){
        this.listener=listenerex;
    }
    public CountTimeListener getListener(){
        return listener;
    }
}
