/*
 * Implements IDevice on top of a GattCallback and an NtripClient, relaying between a BLE device
 * and an NTRIP caster. Each JSON line from the device is routed by the first non-empty key it has:
 * pswd (re)connects the NTRIP client, btid reports a name, and NEMA with GCC updates one reused
 * MiraRoInfo that is then passed to onDeviceChanged. GGA sentences from the device go to the
 * caster, and correction data from the caster is cut into "$D," packets and queued for the device.
 * Commands for account, name, angle and interval are written as text through writeData onto the
 * same queue.
 */
package app.miraro.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.IntRange;

import app.log.HexTable;
import app.log.Logger;
import app.ntrip.NtripBase;
import app.ntrip.NtripClient;

import com.lanlanix.miraro.MiraRoInfo;
import com.lanlanix.miraro.device.IDevice;
import com.lanlanix.miraro.listener.OnConnectListener;
import com.lanlanix.miraro.listener.OnConnectionStateChangeListener;
import com.lanlanix.miraro.listener.OnDataChangeListener;

import org.json.JSONObject;

public class MiraRoDevice implements IDevice {
    public static BluetoothGatt gatt;
    /**
     * Created on the first device message and updated in place, so fields a message does not set
     * keep their earlier values.
     */
    public MiraRoInfo info;
    /**
     * Last account string the device reported; null means the next non-empty pswd is treated as
     * new.
     */
    public String account;
    public GattCallback gattCallback = new GattCallback();
    /**
     * Built as an NtripClient in the constructor, which the casts below depend on.
     */
    public NtripBase protocol;
    public OnConnectListener connectListener;

    /**
     * Converts NMEA ddmm.mmmm to decimal degrees: 3130.5 gives dd 31, then (31.305 - 31) / 60 *
     * 100 = 0.50833, so 31.50833.
     */
    public static double convertNmeaCoordinate(double ddmm) {
        int dd = (int) (ddmm / 100);
        double mm = (ddmm / 100.0 - dd) / 60.0 * 100.0;
        return dd + mm;
    }

    public MiraRoDevice() {
        protocol = new NtripClient(new OnDataChangeListener() {
            @Override
            public void onDataChange(String data) {
                Logger.info(data);
                GattCallback callback = MiraRoDevice.this.gattCallback;
                byte[] bytes = data.getBytes();
                // Correction data is dropped unless a connection exists and the writer is running.
                if (callback.gatt != null && callback.writerRunning) {
                    // 分包发送，每包最多200字节，以"$D,"开头、换行结尾
                    int size;
                    for (int offset = 0; offset < bytes.length; offset += size) {
                        // Example: 450 bytes give packets with 200, 200 and 50 payload bytes, each
                        // four bytes longer for the prefix and the newline.
                        size = Math.min(bytes.length - offset, 200);
                        byte[] packet = new byte[size + 4];
                        packet[0] = '$';
                        packet[1] = 'D';
                        packet[2] = ',';
                        packet[size + 3] = '\n';
                        System.arraycopy(bytes, offset, packet, 3, size);
                        // offer on this unbounded queue does not block, so the callback returns at
                        // once while the writer sends the packets 100 ms apart.
                        callback.writeQueue.offer(packet);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (connectListener != null) {
                    connectListener.onError(e);
                }
            }
        });

        gattCallback.setDataListener(new OnDataChangeListener() {
            @Override
            public void onDataChange(String json) {
                Logger.info(json);
                // Turning empty into null makes any non-empty pswd differ from account below.
                if (TextUtils.isEmpty(account)) {
                    account = null;
                }
                if (info == null) {
                    info = new MiraRoInfo();
                }
                try {
                    JSONObject object = new JSONObject(json);
                    String pswd = object.optString("pswd");
                    if (!TextUtils.isEmpty(pswd)) {
                        // The NTRIP client reconnects only when the reported credentials differ,
                        // so repeated reports are ignored.
                        if (!pswd.equals(account)) {
                            if (connectListener != null) {
                                connectListener.onAccountChanged(pswd);
                            }
                            account = pswd;
                            ((NtripClient) protocol).connect(pswd);
                        }
                        // A pswd message ends processing here, so no telemetry update or
                        // onDeviceChanged follows it.
                        return;
                    }
                    String bluetoothName = object.optString("btid");
                    if (!TextUtils.isEmpty(bluetoothName)) {
                        if (connectListener != null) {
                            connectListener.onNameChanged(bluetoothName);
                        }
                        return;
                    }
                    String nmea = object.optString("NEMA");
                    if (TextUtils.isEmpty(nmea)) {
                        return;
                    }
                    // Only GGA sentences of at least 50 characters are forwarded to the caster,
                    // and only while the client is running.
                    if (nmea.startsWith("$GNGGA") && nmea.length() >= 50) {
                        if (((NtripClient) protocol).running) {
                            ((NtripClient) protocol).sendData(nmea);
                        }
                    }
                    String gcc = object.optString("GCC");
                    if (TextUtils.isEmpty(gcc)) {
                        return;
                    }
                    String[] gccValues = gcc.split(",");
                    // Fewer than three GCC values throw, and the catch below then skips
                    // onDeviceChanged for this message.
                    info.setAccelerationX(Long.parseLong(gccValues[0]));
                    info.setAccelerationY(Long.parseLong(gccValues[1]));
                    info.setAccelerationZ(Long.parseLong(gccValues[2]));
                    // With only three values the spin fields keep their previous values.
                    if (gccValues.length == 6) {
                        info.setSpinX(Long.parseLong(gccValues[3]));
                        info.setSpinY(Long.parseLong(gccValues[4]));
                        info.setSpinZ(Long.parseLong(gccValues[5]));
                    }
                    // Three adjacent commas mean empty GGA fields, taken as no fix: position is
                    // zeroed and rtkType set to -1, and STA and LOC are not read.
                    if (nmea.contains(",,,")) {
                        info.setRtkType(-1);
                        info.setLatitude(0);
                        info.setLongitude(0);
                        info.setAltitude(0);
                        info.setAltitudeErr(0);
                    } else {
                        // Indices follow the GGA layout: 2 latitude, 3 N or S, 4 longitude, 5 E or W, 6
                        // fix quality, 9 altitude. South and west are negative.
                        String[] ggaFields = nmea.split(",");
                        double latitude = Double.parseDouble(ggaFields[2]);
                        double longitude = Double.parseDouble(ggaFields[4]);
                        info.setLatitude("S".equals(ggaFields[3]) ? -convertNmeaCoordinate(latitude) : convertNmeaCoordinate(latitude));
                        info.setLongitude("W".equals(ggaFields[5]) ? -convertNmeaCoordinate(longitude) : convertNmeaCoordinate(longitude));
                        info.setRtkType(Integer.parseInt(ggaFields[6]));
                        info.setAltitude(Double.parseDouble(ggaFields[9]));
                        // Field 11 of the sentence is stored as the altitude error.
                        info.setAltitudeErr(Double.parseDouble(ggaFields[11]));

                        // optString gives an empty string for a missing key, so a missing STA or
                        // LOC makes parseInt throw and skips the notification.
                        String[] staValues = object.optString("STA").split(",");
                        info.setPower(Integer.parseInt(staValues[0]));
                        info.setLaserDistance(Integer.parseInt(staValues[1]));
                        info.setAccelerationLaser(Integer.parseInt(staValues[2]));

                        String[] locValues = object.optString("LOC").split(",");
                        info.setGpsNum(Integer.parseInt(locValues[0]));
                        info.setAccuracyFlat(Integer.parseInt(locValues[1]));
                        info.setAccuracyAlt(Integer.parseInt(locValues[2]));
                    }
                } catch (Exception e) {
                    // A parse failure can leave info partly updated, but the listener is not told.
                    e.printStackTrace();
                    return;
                }
                if (connectListener != null) {
                    connectListener.onDeviceChanged(info);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }


    @Override
    public void setOnConnectListener(OnConnectListener listener) {
        this.connectListener = listener;
    }

    @Override
    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        this.gattCallback.connectionListener = listener;
    }

    @Override
    public void reStartSocket() {
        // Without a stored account there is nothing to reconnect with.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        ((NtripClient) protocol).connect(account);
    }

    @Override
    public void getAccount() {
        // Clearing account makes the next pswd the device reports reconnect the NTRIP client, even
        // if it is unchanged.
        account = null;
    }

    @Override
    public void setAccount(String username, String password) {
        // The credentials are the Base64 of username:password; Base64.DEFAULT also appends a line
        // break.
        String pswd = Base64.encodeToString((username + ":" + password).getBytes(), Base64.DEFAULT);
        if (protocol != null) {
            NtripClient client = (NtripClient) protocol;
            // The NTRIP client's account is replaced only when both parts are non-empty, but the
            // command below goes to the device either way.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                client.account = pswd;
            }
        }
        String data = "$C,P," + pswd + "\n";
        writeData(data);
    }

    @Override
    public void sendBluetoothName(String name) {
        String data = "$C,B," + name + "\n";
        writeData(data);
    }

    @Override
    public void setAngle(@IntRange(from = 0, to = 90) int value) {
        int index = 0;
        int step = 1;
        int[] data = new int[15];
        // 帧头0xB5 0x62
        data[index++] = 0xB5;
        data[index++] = 0x62;
        data[index++] = 0x06;
        data[index++] = 0x8A;
        // 帧长
        data[index++] = 9;
        data[index++] = 0x00;
        // Payload
        data[index++] = 0;
        data[index++] = 0;
        data[index++] = 0;
        data[index++] = 0;
        data[index++] = 0xA4;
        data[index++] = 0x00;
        data[index++] = 0x11;
        data[index++] = 0x20;
        // Value
        data[index++] = value;
        // Sets index 7, the second payload byte, to step after the fixed bytes are in place.
        data[7] = step;
        String cmd = HexTable.buildFrame(data, false);
        writeData(cmd);
    }

    @Override
    public void setInterval(@IntRange(from = 1, to = 65535) int value) {
        int index = 0;
        int step = 1;
        int[] data = new int[16];
        // 帧头0xB5 0x62
        data[index++] = 0xB5;
        data[index++] = 0x62;
        data[index++] = 0x06;
        data[index++] = 0x8A;
        // 帧长
        data[index++] = 10;
        data[index++] = 0x00;
        // Payload
        data[index++] = 0;
        data[index++] = 0;
        data[index++] = 0;
        data[index++] = 0;
        data[index++] = 1;
        data[index++] = 0x00;
        data[index++] = 0x21;
        data[index++] = 0x30;
        // Value
        data[index++] = 0;
        data[index++] = 0;
        // The interval goes low byte first into indices 14 and 15: 1000 gives 232 and 3; for 255
        // or less the high byte stays 0, the same result as the split.
        if (value > 255) {
            data[14] = value & 0xFF;
            data[15] = value >> 8;
        } else {
            data[14] = value;
        }
        data[7] = step;
        String cmd = HexTable.buildFrame(data, false);
        writeData(cmd);
    }

    @Override
    public void disconnect() {
        // When the stack reports the disconnect, GattCallback closes the connection and stops the
        // writer.
        if (gattCallback.gatt != null) {
            gattCallback.gatt.disconnect();
        }
        if (protocol != null) {
            ((NtripClient) protocol).disconnect();
        }
    }

    /**
     * Queues the bytes in the platform default charset; nothing is queued while gatt is null, and
     * queued data waits until a writer thread takes it.
     */
    public final void writeData(String data) {
        if (gattCallback.gatt != null) {
            gattCallback.writeQueue.offer(data.getBytes());
        }
    }
}
