package app.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the MiraRo devices that a scan finds, and the errors of a failed scan.
 */
public interface BleScanCallback {

    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onError(int code, String message);
}
