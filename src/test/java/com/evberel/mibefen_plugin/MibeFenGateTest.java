package com.evberel.mibefen_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.evberel.mibefen_plugin.service.GattBeaconServiceImpl;
import com.evberel.mibefen_plugin.service.LocalizationBeaconServiceImpl;
import com.evberel.mibefen_plugin.service.impl.GateResolveServiceImpl;
import com.evberel.mibefen_plugin.service.impl.GattConnectionServiceImpl;
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl;
import com.evberel.mibefen_plugin.service.impl.SystemCheckServiceImpl;
import com.evberel.mibefen_plugin.service.impl.TicketTransmissionServiceImpl;
import com.evberel.mibefen_plugin.service.impl.TimeoutSynchronizationServiceImpl;
import org.altbeacon.beacon.BeaconManager;

import app.beacon.GateConnection;
import app.beacon.SignalTracker;
import mibefen.MibeFenPluginImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * From the scan services' start to the ticket at the gate. The flow's public start stays behind the
 * access token check, so the services are started as Android starts them. The gates are stand-ins:
 * scan results fed to the callbacks the services registered, and a GATT peripheral that accepts the
 * connection and offers its service.
 */
@RunWith(RobolectricTestRunner.class)
public class MibeFenGateTest {
    /** A gate of company 12 with gate id 7, as its device address carries them. */
    private static final String GATE = "C0:FF:00:0C:00:07";
    /**
     * The service UUID that the GATT peripheral offers and the GATT beacon advertises.
     */
    private static final UUID GATE_SERVICE = UUID.fromString("70de11e0-8504-4108-b387-6ceb6ea8886e");
    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

    private Application app;
    private BluetoothAdapter adapter;
    private final List<MibeFenError> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each plugin singleton is cleared so every test builds its own; otherwise state from an
        // earlier test would carry over.
        for (Class<?> singleton : List.of(GattConnectionServiceImpl.class, GateResolveServiceImpl.class,
                TicketTransmissionServiceImpl.class, TimeoutSynchronizationServiceImpl.class,
                PluginStateServiceImpl.class, MibeFenPluginImpl.class)) {
            MibeFenLocalBackend.clear(singleton, "instance");
        }
        // The beacon library's singleton is cleared too, so each test binds its scanning service
        // anew.
        MibeFenLocalBackend.clear(BeaconManager.class, "sInstance");
        // the library's debug log tells when it has matched a scan result to the ranged region
        BeaconManager.setDebug(true);
        // a bound service is created and bound as on Android: the library binds its scanning service
        System.setProperty(BIND_REAL_SERVICES, "true");
        // Cleared so that init below starts from nothing.
        MibeFenLocalBackend.clear(MibeFenPlugin.class, "initData");
        MibeFenLocalBackend.clear(MibeFenPlugin.class, "internalPlugin");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // registers the plugin's receiver; no token here passes the check
        MibeFenPlugin.init(app, "not a valid token");
        MibeFenPlugin.registerListeners(errors::add, event -> { }, state -> { });
        PluginStateServiceImpl.getInstance().setNotificationContents(new NotificationContents());
        // Ticket 4711 is valid for company 12, the company of GATE.
        MibeFenTicket ticket = new MibeFenTicket.Builder().build("4711", new ArrayList<>(List.of("12")));
        PluginStateServiceImpl.getInstance().setSkiingState(ticket, "not a valid token", false);
    }

    @After
    public void tearDown() {
        // Other test classes run without real service binding.
        System.clearProperty(BIND_REAL_SERVICES);
    }

    @Test
    public void strongSignalsOfTheSixBeaconsReserveTheGateAndHandItTheTicket() throws Exception {
        BluetoothDevice gate = connectedStandInGate(GATE);
        ScanCallback scan = startLocalization();

        // Eight strong cycles are not enough; the ninth, below, reserves the gate.
        rangeGate(scan, 12, -50, 8);
        assertFalse(GateResolveServiceImpl.getInstance().getAllV3Gates().get(0).isReserved());
        assertNull(written(gate));

        rangeGate(scan, 12, -50, 1);
        GateConnection reserved = GateResolveServiceImpl.getInstance().getAllV3Gates().get(0);
        assertTrue(reserved.isReserved());
        // The text ends with each signal's number and strength; all six were seen at -50.
        assertTrue(reserved.getText(), reserved.getText().endsWith("5:-50,6:-50]"));
        assertEquals("4711", written(gate));
        assertTrue(errors.isEmpty());
        assertSame(reserved, GateResolveServiceImpl.getInstance().getByGateIdAndCompanyId("7", "12"));
    }

    @Test
    public void weakSignalsNeverReserveTheGate() throws Exception {
        BluetoothDevice gate = connectedStandInGate(GATE);
        ScanCallback scan = startLocalization();

        // Twelve cycles at -63 track the gate but never reserve it, unlike nine cycles at -50.
        rangeGate(scan, 12, -63, 12);

        assertEquals(1, GateResolveServiceImpl.getInstance().getAllV3Gates().size());
        assertFalse(GateResolveServiceImpl.getInstance().getAllV3Gates().get(0).isReserved());
        assertNull(written(gate));
    }

    @Test
    public void aGateOfAnotherCompanyGetsNoTicket() throws Exception {
        // Same gate id as GATE, but a different company from the ticket's "12".
        String otherCompanysGate = "C0:FF:00:63:00:07";
        BluetoothDevice gate = connectedStandInGate(otherCompanysGate);
        ScanCallback scan = startLocalization();

        rangeGate(scan, 99, -50, 9);

        // The gate is reserved, but the ticket is refused with one error and nothing is written.
        assertTrue(GateResolveServiceImpl.getInstance().getAllV3Gates().get(0).isReserved());
        assertEquals(List.of(MibeFenError.TICKET_NOT_VALID_FOR_COMPANY), errors);
        assertNull(written(gate));
    }

    @Test
    public void gattScanConnectsToTheStrongGateWhichTakesTheTicketUntilStop() throws Exception {
        BluetoothDevice gate = standInGate(GATE);
        // as after a restart by the system: no notification contents set yet
        PluginStateServiceImpl.getInstance().setNotificationContents(null);
        Intent start = new Intent(app, GattBeaconServiceImpl.class).putExtra("stop", false);
        ServiceController<GattBeaconServiceImpl> service =
                Robolectric.buildService(GattBeaconServiceImpl.class, start).create().startCommand(0, 1).startCommand(0, 2);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        ScanCallback scan = scanner.getScanCallbacks().iterator().next();

        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(GATE, -52, gattBeacon()));
        // Two results from one gate; the GATT connection must follow within about five seconds.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(GATE, -50, gattBeacon()));
        // the service picks the strongest gate once a second
        for (int i = 0; i < 50 && shadowOf(gate).getBluetoothGatts().isEmpty(); i++) {
            // Up to 50 rounds of 100 ms of real time, idling the main looper after each.
            Thread.sleep(100);
            idle();
        }
        idle();
        BluetoothGatt gatt = shadowOf(gate).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isConnected());

        // Gate id "7" and company "12" match the connected gate and the ticket.
        GattConnectionServiceImpl.getInstance().sendTicket("4711", "7", "12");
        assertEquals("4711", written(gate));

        // The "stop" extra set to true makes the service stop itself; destroy then removes the
        // scan callback.
        service.withIntent(new Intent(start).putExtra("stop", true)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // The close is checked after two seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void noSecondTicketWhileTheTicketSentTimeoutRuns() throws Exception {
        BluetoothDevice gate = connectedStandInGate(GATE);
        GattConnectionServiceImpl connection = GattConnectionServiceImpl.getInstance();

        connection.sendTicket("4711", "7", "12");
        // Sent while the first ticket's timeout runs, so it is dropped: 4711 stays the last write.
        connection.sendTicket("4712", "7", "12");
        idle();
        assertEquals("4711", written(gate));

        // Waits up to five seconds of real time for the timeout to end.
        long end = System.currentTimeMillis() + 5000;
        while (TimeoutSynchronizationServiceImpl.getInstance().isTicketSentTimeOut() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // After the timeout, the same ticket is written.
        connection.sendTicket("4712", "7", "12");
        idle();
        assertEquals("4712", written(gate));
    }

    @Test
    public void peripheralModeFollowsTheAdvertisingSupport() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Without multiple advertisement the hardware check still passes, but tickets are not sent
        // over BLE.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        assertTrue(SystemCheckServiceImpl.getInstance().isHardwareOk(app));
        assertFalse(PluginStateServiceImpl.getInstance().isUseBleForTicketSending());
    }

    /**
     * Starts the localization service. AltBeacon binds its scanning service, which then starts the
     * Bluetooth scan on its own scan thread.
     */
    private ScanCallback startLocalization() throws InterruptedException {
        Intent start = new Intent(app, LocalizationBeaconServiceImpl.class).putExtra("stop", false);
        Robolectric.buildService(LocalizationBeaconServiceImpl.class, start).create().startCommand(0, 1);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Up to 50 rounds of 100 ms, about five seconds, for the scan thread to register its
        // callback.
        for (int i = 0; i < 50 && scanner.getScanCallbacks().isEmpty(); i++) {
            idle();
            Thread.sleep(100);
        }
        return scanner.getScanCallbacks().iterator().next();
    }

    /** Ranging cycles in each of which the gate's six signals are seen once. */
    private void rangeGate(ScanCallback scan, int company, int rssi, int cycles) throws InterruptedException {
        for (int cycle = 0; cycle < cycles; cycle++) {
            long matched = matchedScanResults();
            for (int signal = 1; signal <= 6; signal++) {
                // Six addresses, ending 01 to 06, one per signal, all at the same strength.
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        result("00:00:00:00:00:0" + signal, rssi, iBeacon(signal, company, 7)));
            }
            // the library parses scan results on its own threads; the cycle ends once all six are in
            for (int i = 0; i < 250 && matchedScanResults() < matched + 6; i++) {
                // Up to 250 waits of 20 ms, about five seconds.
                Thread.sleep(20);
            }
            // Moves the main looper 1100 ms forward, so each loop counts as one ranging cycle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    /**
     * Scan results the library has matched to a ranged region so far. It logs the match while it
     * holds the region's ranging state, which the end of the cycle waits for.
     */
    private static long matchedScanResults() {
        // This needs BeaconManager.setDebug(true) from setUp; without the debug log, nothing is
        // counted.
        return ShadowLog.getLogsForTag("ScanHelper").stream()
                .filter(log -> log.msg.startsWith("matches ranging region")).count();
    }

    /** The gate as a GATT peripheral: it accepts a connection and offers its service. */
    private BluetoothDevice standInGate(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(GATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The characteristic gets a random UUID on each connection; only the service UUID is
            // fixed.
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            // The service is added before the connection is reported, so it is there from the
            // connection on.
            shadowOf(gatt).notifyConnection(address);
        });
        return device;
    }

    /** A stand-in gate the GATT side is connected to, as if its beacon were the strongest. */
    private BluetoothDevice connectedStandInGate(String address) {
        BluetoothDevice device = standInGate(address);
        // Handing the beacon to the GATT side starts the connection; idle runs it on the main
        // looper.
        GattConnectionServiceImpl.getInstance().handleGattBeacon(new SignalTracker(address, System.currentTimeMillis()));
        idle();
        return device;
    }

    private static String written(BluetoothDevice gate) {
        List<BluetoothGatt> gatts = shadowOf(gate).getBluetoothGatts();
        // Reads the last GATT object's latest write; it is null if there was no connection or no
        // write.
        byte[] bytes = gatts.isEmpty() ? null : shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
        // The bytes are read as UTF-8 text.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private ScanResult result(String address, int rssi, byte[] advertisement) {
        // Timestamped with elapsedRealtimeNanos, the clock that scan results use.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** An iBeacon frame of one of a gate's signals: the signal number is the UUID's 16th hex digit. */
    private static byte[] iBeacon(int signal, int company, int gate) {
        // signal must be a single digit, 1 to 9, to keep that UUID group at four hex digits.
        UUID uuid = UUID.fromString("a5b4c3d2-0000-000" + signal + "-8000-00805f9b34fb");
        // 30 bytes: a 9-byte header, the 16-byte UUID, company and gate as big-endian shorts, and
        // one last byte.
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) company).putShort((short) gate).put((byte) -59).array();
    }

    /** A gate's GATT beacon advertising the gate service (128-bit UUID, little-endian). */
    private static byte[] gattBeacon() {
        // 21 bytes: a 5-byte header and the UUID's 16 bytes, low half first and both halves
        // little-endian, so the whole UUID is byte-reversed.
        return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7})
                .putLong(GATE_SERVICE.getLeastSignificantBits()).putLong(GATE_SERVICE.getMostSignificantBits()).array();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
