/*
 * Checks both BLE scanners against DeviceStandIn advertisements. Each scanner must pass only the
 * devices named MiraRo or Tv to its BleScanCallback, and must drop its registration on stopScan.
 * BleScanner must also turn a failed scan into onError. BleScanner is checked through its
 * BluetoothLeScanner's scan callbacks, BleLeScanner through the adapter's LE scan callbacks.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private final List<String> found = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final BleScanCallback callback = new BleScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            found.add(device.getName());
        }

        @Override
        public void onError(int code, String message) {
            errors.add(code + " " + message);
        }
    };

    /**
     * Must run after startScan, because DeviceStandIn.advertise only reaches the callbacks
     * registered at that moment; Phone-03 is the name the filter must drop.
     */
    private void advertiseThreeDevices() {
        new DeviceStandIn("00:11:22:33:44:01", "MiraRo-01").advertise(-60);
        new DeviceStandIn("00:11:22:33:44:02", "Tv-02").advertise(-60);
        new DeviceStandIn("00:11:22:33:44:03", "Phone-03").advertise(-60);
    }

    @Test
    public void scannerPassesOnlyMiraRoAndTvDevicesUntilStopped() {
        BleScanner scanner = new BleScanner();
        scanner.callback = callback;
        scanner.startScan();
        advertiseThreeDevices();
        assertEquals(List.of("MiraRo-01", "Tv-02"), found);

        scanner.stopScan();
        assertTrue(shadowOf(scanner.scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void failedScanReachesOnErrorWithItsCode() {
        BleScanner scanner = new BleScanner();
        scanner.callback = callback;
        // Calls the scan callback directly, as the stack would on a failed scan, so no
        // advertisement is needed; the test expects exactly one error whose text starts with the
        // code 1003.
        scanner.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("1003 "));
    }

    @Test
    public void leScannerPassesOnlyMiraRoAndTvDevicesUntilStopped() {
        BleLeScanner scanner = new BleLeScanner();
        scanner.callback = callback;
        scanner.startScan();
        advertiseThreeDevices();
        assertEquals(List.of("MiraRo-01", "Tv-02"), found);

        scanner.stopScan();
        assertTrue(shadowOf(scanner.adapter).getLeScanCallbacks().isEmpty());
    }
}
