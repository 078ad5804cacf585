/*
 * Receives each countdown tick with the seconds still left.
 */
package com.zennolix.service;

public interface CountTimeListener {
    public void onTick(int secondsLeft);

}
