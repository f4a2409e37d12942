/*
 * Runs the app's whole path against DeviceStandIn. A BleScanner connects MiraRoDevice to the first
 * device it reports, then the commands chosen by system properties are sent, then lines from a
 * file go out as device notifications. Every listener call is printed. The properties read are
 * caster (host:port), name, account (user:password), rename, angle, interval, lines and seconds.
 * The run ends by printing what the device side recorded, including the decoded correction bytes,
 * and then disconnects.
 */
package example;

import android.bluetooth.BluetoothDevice;

import com.lanlanix.miraro.MiraRoInfo;
import com.lanlanix.miraro.Options;
import com.lanlanix.miraro.listener.OnConnectListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.ble.BleScanCallback;
import app.ble.BleScanner;
import app.log.HexTable;
import app.miraro.sdk.ble.MiraRoDevice;
import stubs.DeviceStandIn;

/**
 * The app's part, as an example: scans for the device stand-in, connects to it, sends the commands
 * that the settings give, has the device send the lines of a file, and prints what happens. Its
 * settings are system properties; the README has the command. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MiraRoExample {

    @Test
    public void run() throws Exception {
        // Splits on every colon: the first part becomes the host, and the second must parse as an
        // int, else parseInt throws.
        String[] caster = System.getProperty("caster", "127.0.0.1:2101").split(":");
        Options.casterHost = caster[0];
        Options.casterPort = Integer.parseInt(caster[1]);
        DeviceStandIn standIn = new DeviceStandIn("00:11:22:33:44:55", System.getProperty("name", "MiraRo-01"));

        MiraRoDevice device = new MiraRoDevice();
        device.setOnConnectListener(new OnConnectListener() {
            @Override
            public void onNameChanged(String name) {
                System.out.println("name changed: " + name);
            }

            @Override
            public void onAccountChanged(String newAccount) {
                System.out.println("account changed: " + newAccount);
            }

            @Override
            public void onDeviceChanged(MiraRoInfo info) {
                System.out.println("reading: " + info);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("error: " + e);
            }
        });
        device.setOnConnectionStateChangeListener((status, newState) ->
                System.out.println("connection state: " + newState + " (status " + status + ")"));

        BleScanner scanner = new BleScanner();
        scanner.callback = new BleScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice found, int rssi, byte[] scanRecord) {
                System.out.println("found: " + found.getName() + " " + found.getAddress() + " rssi " + rssi);
                // Stops the scan before connecting, so a further advertisement reaches no callback
                // and cannot connect the same gattCallback again.
                scanner.stopScan();
                found.connectGatt(RuntimeEnvironment.getApplication(), Options.isAutoConnect, device.gattCallback);
            }

            @Override
            public void onError(int code, String message) {
                System.out.println("scan error: " + code + " " + message);
            }
        };
        scanner.startScan();
        // Advertises only after startScan, since DeviceStandIn delivers only to the scans active
        // at that moment.
        standIn.advertise(-60);

        String account = System.getProperty("account");
        if (account != null) {
            // Splits at the first colon, so the password may itself hold colons; with no colon,
            // indexOf gives -1 and substring throws.
            device.setAccount(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        if (System.getProperty("rename") != null) {
            device.sendBluetoothName(System.getProperty("rename"));
        }
        if (System.getProperty("angle") != null) {
            device.setAngle(Integer.parseInt(System.getProperty("angle")));
        }
        if (System.getProperty("interval") != null) {
            device.setInterval(Integer.parseInt(System.getProperty("interval")));
        }
        // Leaves the writer's start and the caster login their time before the device reports.
        Thread.sleep(3000);
        if (System.getProperty("lines") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("lines")))) {
                // Each line becomes one notification message, ended with CRLF and cut into 20-byte
                // chunks, sent 100 ms apart.
                standIn.send(line);
                Thread.sleep(100);
            }
        }
        Thread.sleep(Long.parseLong(System.getProperty("seconds", "5")) * 1000);

        System.out.println("device received packets: " + standIn.packets);
        System.out.println("device account: " + standIn.account + ", name: " + standIn.name + ", values: " + standIn.values);
        StringBuilder hex = new StringBuilder();
        for (byte b : standIn.corrections.toByteArray()) {
            // The mask after the shift undoes sign extension: byte F3 is -13, -13 >> 4 is -1, and
            // -1 & 0xf is 15, which gives F, then 3 from the low nibble.
            hex.append(HexTable.DIGITS[b >> 4 & 0xf]).append(HexTable.DIGITS[b & 0xf]);
        }
        System.out.println("device decoded " + standIn.corrections.size() + " correction bytes: " + hex);
        device.disconnect();
        // Gives the disconnect callbacks time to print before the test ends.
        Thread.sleep(500);
    }
}
