/*
 * Scans for BLE devices with the BluetoothLeScanner API and forwards matches to the inherited
 * callback. startScan fetches the scanner from the inherited adapter on first use and registers
 * scanCallback, and stopScan unregisters that same instance, so both must use this one field.
 * Results pass through name filters before they reach the callback. Scan failures go to the
 * callback's onError with an offset code.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

/**
 * @Description : BLE扫描，Android 5.0以后
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner extends BleScanBase {

    public BluetoothLeScanner scanner;

    @Override
    @SuppressLint("MissingPermission")
    public void startScan() {
        if (scanner == null)
            scanner = adapter.getBluetoothLeScanner();
        // Low-power mode with an empty filter list means the system reports every advertiser, and
        // all filtering happens in onScanResult.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        List<ScanFilter> filters = new ArrayList<>();
        scanner.startScan(filters, settings, scanCallback);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void stopScan() {
        // There is nothing to stop when startScan never ran.
        if (scanner == null)
            return;

        scanner.stopScan(scanCallback);
    }

    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {//回调每次扫描到的设备
            Logger.info(result.getDevice().getName());

            // Results with no scan record or no device name are dropped, and then only names
            // starting with MiraRo or Tv are kept.
            if (result.getScanRecord() == null || result.getDevice().getName() == null)
                return;

            if (!result.getDevice().getName().startsWith("MiraRo") && !result.getDevice().getName().startsWith("Tv"))
                return;

            BluetoothDevice device = result.getDevice();
            if (TextUtils.isEmpty(device.getName()))
                return;

            // The raw advertisement bytes are handed on unparsed.
            byte[] scanRecord = result.getScanRecord().getBytes();
            if (callback != null)
                callback.onLeScan(device, result.getRssi(), scanRecord);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            //批量返回扫描结果
            Logger.info(results.toString());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // An error code outside the four cases keeps the empty message.
            String message = "";
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    message = "无法启动扫描，因为应用程序已启动具有相同设置的BLE扫描";
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    message = "无法启动扫描，因为无法注册应用程序";
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    message = "无法启动扫描，内部错误";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    message = "无法启动电源优化扫描，因为不支持此功能";
                    break;
            }

            // Codes are shifted by 1000, so SCAN_FAILED_ALREADY_STARTED (1) is reported as 1001.
            callback.onError(1000 + errorCode, message);
        }
    };
}
