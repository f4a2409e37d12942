package com.lanlanix.miraro.listener;

/**
 * Receives text from the device or the NTRIP caster, and the errors on the way.
 */
public interface OnDataChangeListener {

    void onDataChange(String data);

    void onError(Exception e);
}
