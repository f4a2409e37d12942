/*
 * Handles GATT events for one device connection: on connect it discovers services, enables
 * notifications on the notify characteristic and starts a CharacteristicWriter that drains
 * writeQueue onto the write characteristic. Incoming notifications are decoded and gathered in
 * receiveBuffer until the text ends in a newline, then split on CRLF and passed line by line to
 * dataListener. The gatt, writeCharacteristic, writeQueue and writerRunning fields are shared with
 * the writer thread and with MiraRoDevice, which enqueues commands. writerRunning controls both
 * whether a writer is started and how long its loop runs.
 */
package app.miraro.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.text.TextUtils;

import app.log.Logger;

import com.lanlanix.miraro.listener.OnConnectionStateChangeListener;
import com.lanlanix.miraro.listener.OnDataChangeListener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class GattCallback extends BluetoothGattCallback {
    /**
     * These are compared with UUID.toString() output, which is lowercase, so the strings must stay
     * lowercase; 2902 is the standard Client Characteristic Configuration descriptor.
     */
    private static final String MIRARO_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY_CHARACTERISTIC_UUID = "0000ffe4-0000-1000-8000-00805f9b34fb";
    private static final String CLIENT_CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String WRITE_SERVICE_UUID = "0000ffe5-0000-1000-8000-00805f9b34fb";
    private static final String WRITE_CHARACTERISTIC_UUID = "0000ffe9-0000-1000-8000-00805f9b34fb";

    /**
     * Set on connect and read by the writer thread and MiraRoDevice, which drops writes while it
     * is null.
     */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    // 通过BlockingQueue一个个的发送给设备
    public BlockingQueue<byte[]> writeQueue = new LinkedBlockingDeque<>();
    /**
     * True while a writer thread should keep looping; cleared on disconnect or when the writer
     * hits an error.
     */
    public boolean writerRunning;
    /**
     * Holds partial notification text until a chunk ending in a newline completes it.
     */
    public StringBuffer receiveBuffer = new StringBuffer();

    public GattCallback() {
    }

    public OnConnectionStateChangeListener connectionListener;
    public OnDataChangeListener dataListener;

    public void setDataListener(OnDataChangeListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                this.gatt = gatt;
                // Characteristics are looked up only after discovery completes, in
                // onServicesDiscovered.
                gatt.discoverServices();
                Logger.info("蓝牙连接");
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Logger.info("蓝牙断开");
                if (gatt != null) {
                    gatt.close();
                }
                writerRunning = false;
                // The empty array wakes a writer blocked in take() so that its loop can re-check
                // writerRunning and exit.
                writeQueue.offer(new byte[0]);
                break;
        }
        if (connectionListener != null) {
            connectionListener.onConnectionStateChange(status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // 获取到服务成功
        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID readServiceUUID = UUID.fromString(MIRARO_SERVICE_UUID);
            UUID readCharacteristicUUID = UUID.fromString(NOTIFY_CHARACTERISTIC_UUID);

            BluetoothGattService readService = gatt.getService(readServiceUUID);
            // Without the notify characteristic the method returns before the writer starts, so
            // queued data is not sent.
            BluetoothGattCharacteristic readCharacteristic = readService == null ? null : readService.getCharacteristic(readCharacteristicUUID);
            if (readCharacteristic == null) {
                // 获取服务失败
                return;
            }
            // 启用 Notification
            gatt.setCharacteristicNotification(readCharacteristic, true);

            UUID clientCharacteristicConfigUUID = UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(clientCharacteristicConfigUUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Writing the enable value to the descriptor makes the device send notifications;
                // setCharacteristicNotification alone only routes them locally.
                gatt.writeDescriptor(descriptor);
            }

            UUID writeServiceUUID = UUID.fromString(WRITE_SERVICE_UUID);
            UUID writeCharacteristicUUID = UUID.fromString(WRITE_CHARACTERISTIC_UUID);
            BluetoothGattService writeService = gatt.getService(writeServiceUUID);
            writeCharacteristic = writeService == null ? null : writeService.getCharacteristic(writeCharacteristicUUID);
            Logger.info("=================================================");
            // Skips starting a second writer when services are discovered again while one is still
            // running.
            if (writeCharacteristic == null || writerRunning) {
                return;
            }
            writerRunning = true;
            new CharacteristicWriter(this).start();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }
            // Logs the bytes just written, decoded with the platform charset.
            Logger.info(new String(value));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String characteristicUUID = characteristic.getUuid().toString();
        if (NOTIFY_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            byte[] value = characteristic.getValue();
            if (value == null || value.length == 0) {
                return;
            }
            String content = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                content = new String(value, StandardCharsets.UTF_8);
            } else {
                content = new String(value);
            }
            receiveBuffer.append(content);
            // Example: a chunk {"a":1}\r only buffers; a following chunk \n completes the text and
            // triggers dispatch.
            if (TextUtils.isEmpty(content) || !receiveBuffer.toString().endsWith("\n")) {
                return;
            }
            // split drops trailing empty strings, so x\r\ny\r\n yields the two lines x and y.
            String[] lines = receiveBuffer.toString().split("\r\n");
            for (String line : lines) {
                if (dataListener != null) {
                    dataListener.onDataChange(line);
                }
            }
            // Cleared only after a complete dispatch, so a partial line carries over into the next
            // notification.
            receiveBuffer.setLength(0);
        }

    }
}
