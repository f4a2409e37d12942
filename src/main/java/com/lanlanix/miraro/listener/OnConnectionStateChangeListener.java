package com.lanlanix.miraro.listener;

/**
 * Receives the Bluetooth connection state: BluetoothProfile.STATE_CONNECTED or STATE_DISCONNECTED.
 */
public interface OnConnectionStateChangeListener {

    void onConnectionStateChange(int status, int newState);
}
