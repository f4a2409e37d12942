/*
 * Stand-in for a MiraRo device, the hardware that these machines lack. It plays one device on
 * Robolectric's Bluetooth shadows, which stand for Android's Bluetooth stack: it advertises to the
 * active scans, offers the device's GATT services on connectGatt, keeps and acts on every packet
 * written to it, and notifies text lines in 20-byte chunks, as a BLE link does.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn {
    static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_CHARACTERISTIC = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device;
    public String name;
    /** The account (base64 of user:password) that the last $C,P command gave. */
    public String account;
    /** Every packet written to the device, as text. */
    public final List<String> packets = new CopyOnWriteArrayList<>();
    /** The correction bytes decoded from the $D packets. */
    public final ByteArrayOutputStream corrections = new ByteArrayOutputStream();
    /** The values of the UBX CFG-VALSET frames that passed their checks, by key. */
    public final Map<Integer, Integer> values = new ConcurrentHashMap<>();
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /** True once the app has written ENABLE_NOTIFICATION_VALUE to the notify descriptor. */
    public boolean notifying;

    public DeviceStandIn(String address, String name) {
        this.name = name;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Shows up to every active scan, with an advertisement record that carries the name. */
    public void advertise(int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
        if (adapter.getBluetoothLeScanner() != null) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    private void onConnectGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public byte[] getValue() {
                // Only the stack's writeDescriptor reads it: this is the value written to the device.
                notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, super.getValue());
                return super.getValue();
            }
        });
        notifyService.addCharacteristic(notifyCharacteristic);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);

        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                receive(value);
                return super.setValue(value);
            }
        });
        shadowOf(gatt).addDiscoverableService(notifyService);
        shadowOf(gatt).addDiscoverableService(writeService);
        gatt.connect();
    }

    /** Sends one message, ended by CRLF, in 20-byte notifications. */
    public synchronized void send(String message) {
        if (!notifying || shadowOf(gatt).isClosed()) {
            return;
        }
        byte[] bytes = (message + "\r\n").getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < bytes.length; offset += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 20));
            notifyCharacteristic.setValue(chunk);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, chunk);
        }
    }

    private void receive(byte[] value) {
        String packet = new String(value, StandardCharsets.UTF_8);
        if (packet.isEmpty()) {
            return;
        }
        packets.add(packet);
        if (packet.startsWith("$C,P,")) {
            account = packet.substring(5).trim();
            send("{\"pswd\":\"" + account + "\"}");
        } else if (packet.startsWith("$C,B,")) {
            name = packet.substring(5).trim();
            shadowOf(device).setName(name);
            send("{\"btid\":\"" + name + "\"}");
        } else if (packet.startsWith("$D,")) {
            byte[] bytes = decodeHex(packet.substring(3).trim());
            corrections.write(bytes, 0, bytes.length);
        } else if (packet.startsWith("B562")) {
            keepValue(decodeHex(packet.trim()));
        }
    }

    /** Checks a UBX CFG-VALSET frame (sync bytes, length, checksum) and keeps its one value. */
    private void keepValue(byte[] frame) {
        int length = frame.length < 8 ? -1 : (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
        if (frame.length != length + 8 || frame[2] != 0x06 || frame[3] != (byte) 0x8A) {
            return;
        }
        int a = 0;
        int b = 0;
        for (int index = 2; index < frame.length - 2; index++) {
            a = (a + (frame[index] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        if (a != (frame[frame.length - 2] & 0xFF) || b != (frame[frame.length - 1] & 0xFF)) {
            return;
        }
        int key = 0;
        for (int index = 13; index >= 10; index--) {
            key = key << 8 | (frame[index] & 0xFF);
        }
        int value = 0;
        for (int index = frame.length - 3; index >= 14; index--) {
            value = value << 8 | (frame[index] & 0xFF);
        }
        values.put(key, value);
    }

    private static byte[] decodeHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
        }
        return bytes;
    }
}
