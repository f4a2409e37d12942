/*
 * Declares the commands an app sends to a connected device and the listeners it registers for
 * device events.
 */
package com.lanlanix.miraro.device;

import androidx.annotation.IntRange;

import com.lanlanix.miraro.listener.OnConnectListener;
import com.lanlanix.miraro.listener.OnConnectionStateChangeListener;

public interface IDevice {

    void reStartSocket();
    void setOnConnectListener(OnConnectListener listener);
    void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener);
    void getAccount();
    void setAccount(String account, String password);
    void sendBluetoothName(String name);
    /**
     * IntRange is a lint check only; implementations still receive any int.
     */
    void setAngle(@IntRange(from = 0, to = 90) int value);
    void setInterval(@IntRange(from = 1, to = 65535) int value);
    void disconnect();
}
