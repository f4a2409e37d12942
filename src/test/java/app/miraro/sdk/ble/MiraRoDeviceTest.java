/*
 * Drives MiraRoDevice end to end: DeviceStandIn notifies JSON lines and records what is written
 * back, and CasterStandIn serves NTRIP on a loopback port. Each test starts from connect(), which
 * points Options at a port nobody listens on and joins the device's gattCallback straight to
 * DeviceStandIn, so only tests that call startCaster reach a caster. Listener calls land in
 * CopyOnWriteArrayLists because the socket work runs on other threads, and await polls them rather
 * than sleeping a fixed time.
 */
package app.miraro.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.lanlanix.miraro.MiraRoInfo;
import com.lanlanix.miraro.Options;
import com.lanlanix.miraro.listener.OnConnectListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.ntrip.NtripClient;
import stubs.CasterStandIn;
import stubs.DeviceStandIn;

/** Jobs 3 to 7 through MiraRoDevice, joined as an app joins it, with the device and caster stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MiraRoDeviceTest {
    /**
     * A fix at 31 deg 12.5 min N, 121 deg 30 min E, with fix quality 4, altitude 15.3 and geoid
     * separation 8.2; the parsing test expects 31.208333 (31 + 12.5/60) and 121.5 (121 + 30/60).
     */
    static final String GGA = "$GNGGA,021520.00,3112.5000,N,12130.0000,E,4,12,0.8,15.3,M,8.2,M,1.0,0000*5C";
    /**
     * Base64 of user:secret: the form DeviceStandIn keeps from a $C,P packet, and the form
     * onAccountChanged must report.
     */
    static final String ACCOUNT = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));

    private final List<MiraRoInfo> infos = new CopyOnWriteArrayList<>();
    private final List<String> names = new CopyOnWriteArrayList<>();
    private final List<String> accounts = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private DeviceStandIn standIn;
    private MiraRoDevice device;
    private CasterStandIn caster;

    @Before
    public void connect() throws Exception {
        Options.casterHost = "127.0.0.1";
        // Takes a free port and closes it at once, so by default the caster address refuses
        // connections; startCaster later swaps in a listening port.
        try (ServerSocket closed = new ServerSocket(0)) {
            Options.casterPort = closed.getLocalPort();
        }
        standIn = new DeviceStandIn("00:11:22:33:44:55", "MiraRo-01");
        device = new MiraRoDevice();
        device.setOnConnectListener(new OnConnectListener() {
            @Override
            public void onNameChanged(String name) {
                names.add(name);
            }

            @Override
            public void onAccountChanged(String newAccount) {
                accounts.add(newAccount);
            }

            @Override
            public void onDeviceChanged(MiraRoInfo info) {
                infos.add(info);
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }
        });
        device.setOnConnectionStateChangeListener((status, newState) -> states.add(newState));
        // Connects without a scan: DeviceStandIn's interceptor adds the services and connects,
        // which drives gattCallback through service discovery and notification setup.
        standIn.device.connectGatt(RuntimeEnvironment.getApplication(), Options.isAutoConnect, device.gattCallback);
    }

    @After
    public void disconnect() throws Exception {
        device.disconnect();
        if (caster != null) {
            caster.close();
        }
    }

    private void startCaster(byte[] corrections) throws Exception {
        caster = new CasterStandIn(0, "user:secret", corrections);
        caster.start();
        Options.casterPort = caster.server.getLocalPort();
    }

    /** Live threads of Executors' default thread factory. */
    private static long executorThreads() {
        // Executors' default factory names its threads pool-N-thread-M, so this prefix counts the
        // threads of every such executor in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, and fails the test through the assertion once 15 seconds pass without
        // the condition holding.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void connectEnablesNotificationsAndStartsTheWriter() {
        // connect() alone must have produced exactly one state change, with no disconnect.
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED), states);
        assertTrue(standIn.notifying);
        assertEquals(standIn.gatt, device.gattCallback.gatt);
        assertTrue(device.gattCallback.writerRunning);
    }

    @Test
    public void deviceLackingServicesOrDescriptorDoesNotCrash() {
        // Only the write service; and only the notify characteristic, lacking its descriptor.
        BluetoothGattService writeOnly = new BluetoothGattService(UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeOnly.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notifyOnly = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyOnly.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        for (BluetoothGattService service : new BluetoothGattService[]{writeOnly, notifyOnly}) {
            // Separate addresses give each device its own interceptor, so neither touches
            // DeviceStandIn's device at 44:55.
            BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(service == writeOnly ? "00:11:22:33:44:66" : "00:11:22:33:44:77");
            shadowOf(other).setGattConnectionInterceptor(gatt -> {
                shadowOf(gatt).addDiscoverableService(service);
                gatt.connect();
            });
            MiraRoDevice bare = new MiraRoDevice();
            other.connectGatt(RuntimeEnvironment.getApplication(), Options.isAutoConnect, bare.gattCallback);
            // With a service or the descriptor missing, the writer must not start, and disconnect
            // must still return normally.
            assertFalse(bare.gattCallback.writerRunning);
            bare.disconnect();
        }
    }

    @Test
    public void chunkedLinesBecomeReadings() {
        // The message arrives as 20-byte notifications and must be rejoined into one line before
        // parsing. STA gives power, laser distance and laser acceleration. LOC ends in the flat
        // and altitude accuracies. The six GCC values give acceleration, then spin.
        standIn.send("{\"NEMA\":\"" + GGA + "\",\"GCC\":\"1,-2,3,4,5,6\",\"STA\":\"85,1234,7\",\"LOC\":\"12,3,5\"}");
        assertEquals(1, infos.size());
        MiraRoInfo info = infos.get(0);
        assertEquals(31.208333, info.latitude, 1e-6);
        assertEquals(121.5, info.longitude, 1e-6);
        assertEquals(4, info.rtkType);
        assertEquals(15.3, info.altitude, 1e-9);
        assertEquals(8.2, info.altitudeErr, 1e-9);
        assertEquals(85, info.power);
        assertEquals(1234, info.laserDistance);
        assertEquals(7, info.accelerationLaser);
        assertEquals(12, info.gpsNum);
        assertEquals(3, info.accuracyFlat);
        assertEquals(5, info.accuracyAlt);
        assertEquals("1 -2 3 4 5 6", info.accelerationX + " " + info.accelerationY + " " + info.accelerationZ
                + " " + info.spinX + " " + info.spinY + " " + info.spinZ);

        // Southern and western hemispheres give negative degrees.
        standIn.send("{\"NEMA\":\"" + GGA.replace(",N,", ",S,").replace(",E,", ",W,") + "\",\"GCC\":\"1,-2,3\",\"STA\":\"85,1234,7\",\"LOC\":\"12,3,5\"}");
        assertEquals(2, infos.size());
        // Reads the object from the first reading, so the test expects MiraRoDevice to update and
        // report one MiraRoInfo instance rather than a new one each time.
        assertEquals(-31.208333, info.latitude, 1e-6);
        assertEquals(-121.5, info.longitude, 1e-6);

        // No fix: the position is zeroed and rtkType is -1; three GCC values leave the spin alone.
        standIn.send("{\"NEMA\":\"$GNGGA,021521.00,,,,,0,00,99.99,,,,,,*7A\",\"GCC\":\"7,8,9\"}");
        assertEquals(3, infos.size());
        assertEquals(-1, info.rtkType);
        assertEquals(0, info.latitude, 0);
        assertEquals(0, info.longitude, 0);
        assertEquals("7 8 9 4 5 6", info.accelerationX + " " + info.accelerationY + " " + info.accelerationZ
                + " " + info.spinX + " " + info.spinY + " " + info.spinZ);

        // Fewer than three GCC values: no reading.
        standIn.send("{\"NEMA\":\"" + GGA + "\",\"GCC\":\"1,2\"}");
        assertEquals(3, infos.size());
    }

    @Test
    public void commandsReachTheDeviceInOrder() throws Exception {
        device.sendBluetoothName("MiraRo-02");
        device.setAccount("user", "secret");
        device.setAngle(15);
        device.setInterval(1000);
        // DeviceStandIn answers $C,B with a btid notification and $C,P with a pswd notification.
        // The four packets and both listener calls therefore arrive on separate paths, and the
        // test awaits them together.
        await(() -> standIn.packets.size() == 4 && names.size() == 1 && accounts.size() == 1);

        assertEquals("$C,B,MiraRo-02\n", standIn.packets.get(0));
        assertTrue(standIn.packets.get(1).startsWith("$C,P,"));
        assertEquals(ACCOUNT, standIn.account);
        // The frame starts with the bytes B5 62 06 8A, then the length's low byte. 09 means a
        // 9-byte payload: keepValue reads frame bytes 10 to 13 as the key, which leaves 1 value
        // byte for 15. 0A leaves 2 value bytes, for 1000.
        assertTrue(standIn.packets.get(2).startsWith("B562068A09"));
        assertTrue(standIn.packets.get(3).startsWith("B562068A0A"));
        assertEquals(Integer.valueOf(15), standIn.values.get(0x201100A4));
        assertEquals(Integer.valueOf(1000), standIn.values.get(0x30210001));
        assertEquals(List.of("MiraRo-02"), names);
        assertEquals(List.of(ACCOUNT), accounts);
    }

    @Test
    public void correctionsRelayBetweenCasterAndDevice() throws Exception {
        // CasterStandIn sends these 450 bytes in two writes a second apart, 256 then 194 bytes;
        // index * 7 varies the bytes, so a lost or misordered chunk shows up in the comparison.
        byte[] corrections = new byte[450];
        for (int index = 0; index < corrections.length; index++) {
            corrections[index] = (byte) (index * 7);
        }
        long threads = executorThreads();
        startCaster(corrections);
        device.setAccount("user", "secret");
        await(() -> caster.logins.size() == 1);
        assertEquals(List.of(ACCOUNT), accounts);
        assertEquals("user:secret", caster.logins.get(0));

        // Sends ten GGA lines with seconds 20 to 29. The caster must receive only two of them,
        // those with seconds 24 and 29, the fifth and the tenth.
        for (int index = 0; index < 10; index++) {
            standIn.send("{\"NEMA\":\"" + GGA.replace("021520", "02152" + index) + "\"}");
        }
        await(() -> caster.sentences.size() == 2);
        assertTrue(caster.sentences.contains(GGA.replace("021520", "021524")));
        assertTrue(caster.sentences.contains(GGA.replace("021520", "021529")));
        // The threads that wrote the login and the sentences end once they have written.
        await(() -> executorThreads() <= threads);

        await(() -> standIn.corrections.size() == corrections.length);
        assertArrayEquals(corrections, standIn.corrections.toByteArray());
        for (String packet : standIn.packets) {
            // Each $D packet holds the prefix, at most 200 hex digits (100 correction bytes) and
            // one ending character, so 450 bytes need at least five packets.
            assertTrue(!packet.startsWith("$D,") || packet.length() <= 3 + 200 + 1);
        }
        assertTrue(errors.isEmpty());
    }

    @Test
    public void sameAccountReconnectsOnlyAfterGetAccount() throws Exception {
        startCaster(new byte[0]);
        NtripClient client = (NtripClient) device.protocol;
        // No account has been given yet, so restarting the socket must leave the client stopped.
        device.reStartSocket();
        assertFalse(client.running);

        standIn.send("{\"pswd\":\"" + ACCOUNT + "\"}");
        await(() -> caster.logins.size() == 1);
        // A repeat of the same account must not log in again, but after getAccount the same
        // account must. The caster then sees exactly two logins and onAccountChanged gets exactly
        // two calls, and the 1.5 s wait shows there is no third.
        standIn.send("{\"pswd\":\"" + ACCOUNT + "\"}");
        device.getAccount();
        standIn.send("{\"pswd\":\"" + ACCOUNT + "\"}");
        await(() -> caster.logins.size() == 2);
        Thread.sleep(1500);
        assertEquals(List.of("user:secret", "user:secret"), caster.logins);
        assertEquals(List.of(ACCOUNT, ACCOUNT), accounts);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void refusedCasterIsRetriedThenReported() throws Exception {
        standIn.send("{\"pswd\":\"" + ACCOUNT + "\"}");
        // No caster listens, so every attempt is refused, giving one error per attempt up to
        // Options.retryTimes; the half-second sleep then shows no further attempt.
        await(() -> errors.size() == Options.retryTimes);
        Thread.sleep(500);
        assertEquals(Options.retryTimes, errors.size());
    }

    @Test
    public void disconnectEndsTheLinkAndTheCorrections() throws Exception {
        // 4096 bytes go out in 16 writes one second apart, so the stream is still running when
        // disconnect comes.
        startCaster(new byte[4096]);
        standIn.send("{\"pswd\":\"" + ACCOUNT + "\"}");
        await(() -> standIn.corrections.size() > 0);

        device.disconnect();
        assertTrue(shadowOf(standIn.gatt).isClosed());
        assertFalse(device.gattCallback.writerRunning);
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED), states);
        // After the wait the caster still has one login and no error has been reported, so
        // disconnect stopped the NTRIP side without a retry.
        Thread.sleep(1500);
        assertEquals(1, caster.logins.size());
        assertTrue(errors.isEmpty());
        assertFalse(((NtripClient) device.protocol).running);
    }
}
