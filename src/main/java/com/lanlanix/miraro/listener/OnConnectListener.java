/*
 * Callbacks a device raises when its name, account or telemetry change, or on error.
 */
package com.lanlanix.miraro.listener;

import com.lanlanix.miraro.MiraRoInfo;

public interface OnConnectListener {

    void onNameChanged(String name);

    // 设备主动提交的数据
    void onAccountChanged(String newAccount);

    // 设备主动提交的数据
    void onDeviceChanged(MiraRoInfo info);

    void onError(Exception e);

}
