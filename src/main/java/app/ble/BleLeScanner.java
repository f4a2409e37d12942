/*
 * Scans for BLE devices through the legacy BluetoothAdapter.startLeScan API, limited to one fixed
 * service UUID, and forwards only devices whose names start with MiraRo or Tv to the inherited
 * callback.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

/**
 * @Description : BLE扫描，使用BluetoothAdapter.startLeScan
 */

public class BleLeScanner extends BleScanBase {

    @SuppressWarnings("deprecation")
    @Override
    public void startScan() {
        adapter.startLeScan(new UUID[]{UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")}, leCallback);

    }

    @Override
    public void stopScan() {
        adapter.stopLeScan(leCallback);
    }

    /**
     * Devices with no name are dropped before the prefix check.
     */
    public BluetoothAdapter.LeScanCallback leCallback = (device, rssi, scanRecord) -> {
        if (device.getName() == null || (!device.getName().startsWith("MiraRo") && !device.getName().startsWith("Tv")))
            return;

        callback.onLeScan(device, rssi, scanRecord);
    };
}
