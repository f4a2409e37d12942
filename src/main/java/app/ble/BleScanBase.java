package app.ble;

import android.bluetooth.BluetoothAdapter;

/**
 * Common base of the BLE scanners: the default adapter, and the callback that receives the
 * devices found.
 */
public abstract class BleScanBase {

    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public BleScanCallback callback;

    public abstract void startScan();

    public abstract void stopScan();
}
