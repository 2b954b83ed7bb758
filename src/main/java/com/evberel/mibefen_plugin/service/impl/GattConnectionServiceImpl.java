package com.evberel.mibefen_plugin.service.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.ConnectionStatus;
import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.object.dto.logging.ConnectionDto;
import com.evberel.mibefen_plugin.service.GattConnectionService;
import com.evberel.mibefen_plugin.service.TimeoutSynchronizationService;

import app.beacon.GateConnection;
import app.beacon.SignalTracker;
import app.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The GATT client that hands the ticket to the gate. The gate's protocol is not in this code base,
 * so this takes the plainest form its callers, names and the scan filters imply: it connects to the
 * gate whose GATT beacon GattBeaconServiceImpl reports strongest (the beacons advertising the
 * 70de11e0-... service), discovers that advertised service, and writes the ticket id as UTF-8 text
 * to the service's first writable characteristic. A ticket goes to the gate whose device address
 * carries the ticket's gate and company ids (bytes 2-3 the company id, bytes 4-5 the gate id, as
 * GattBeaconServiceImpl reads them); a ticket for a gate not yet ready waits for its connection.
 * After a ticket is sent no other is sent while the ticket-sent timeout runs.
 */
@SuppressLint("MissingPermission")
public class GattConnectionServiceImpl implements GattConnectionService {

    /** The gate's advertised service, the one GattBeaconServiceImpl tracks. */
    public static final UUID GATE_SERVICE_UUID = UUID.fromString("70de11e0-8504-4108-b387-6ceb6ea8886e");

    /** Passage type logged for a ticket handed over by GATT. */
    private static final int PASSAGE_GATT = 0;

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static GattConnectionServiceImpl instance;

    private final Logger logger = Logger.getLogger("GattConnectionServiceImpl");

    // GATT callbacks come on binder threads; all state is handled on the main thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TimeoutSynchronizationService timeouts = TimeoutSynchronizationServiceImpl.getInstance();

    /**
     * These three fields describe one connection, and closeConnection clears them together.
     */
    private BluetoothGatt gatt;
    private String gattAddress;
    private BluetoothGattCharacteristic ticketCharacteristic;
    /**
     * Times come from elapsedRealtime in ms. discoverStartedAt stays 0 until discovery starts,
     * which lets connectionFailed tell the phases apart.
     */
    private long connectStartedAt;
    private long discoverStartedAt;

    /**
     * At most one ticket waits, and a later sendTicket replaces it. All three fields are cleared
     * once a write has started.
     */
    private String pendingTicketId;
    private String pendingGateId;
    private String pendingCompanyId;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mainHandler.post(() -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> onServices(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> onTicketWritten(g, status));
        }
    };

    public static GattConnectionServiceImpl getInstance() {
        if (instance == null) {
            instance = new GattConnectionServiceImpl();
        }
        return instance;
    }

    /**
     * Sends the ticket to the gate with these ids now if it is connected and ready, otherwise once it
     * is. Ignored while the ticket-sent timeout runs.
     */
    @Override
    public void sendTicket(String ticketId, String gateId, String companyId, boolean... isBleTransmission) {
        // During the timeout the ticket is dropped, not kept waiting.
        if (timeouts.isTicketSentTimeOut()) {
            logger.d("sendTicket() - a ticket was just sent, gate " + gateId + " of company " + companyId + " waits");
            return;
        }
        pendingTicketId = ticketId;
        pendingGateId = gateId;
        pendingCompanyId = companyId;
        // Writes at once only when discovery has found the characteristic and the connected gate
        // is the ticket's. Otherwise onServices writes it later.
        if (ticketCharacteristic != null && isPendingGate(gattAddress)) {
            writeTicket();
        }
    }

    /**
     * Connects to the gate of the strongest GATT beacon, leaving the connection to any other gate.
     */
    @Override
    public void handleGattBeacon(SignalTracker signalTracker) {
        // A report for the gate already connected or connecting changes nothing, so repeated
        // beacons do not reconnect.
        if (signalTracker == null || signalTracker.key == null || signalTracker.key.equals(gattAddress)) {
            return;
        }
        // Closed before the adapter check, so a disabled adapter leaves no connection at all.
        closeConnection();
        Context context = MibeFenPlugin.getContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        // The address is set before connectGatt, so the callbacks and the failure log name this
        // gate.
        gattAddress = signalTracker.key;
        connectStartedAt = SystemClock.elapsedRealtime();
        try {
            gatt = adapter.getRemoteDevice(gattAddress)
                    .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException | IllegalArgumentException e) {
            // gatt is still null here, so g == gatt holds and closeConnection clears the address.
            // That lets the same beacon try again.
            connectionFailed(null, "connectGatt failed: " + e.getMessage());
        }
    }

    /**
     * Closes the connection and forgets the ticket waiting for a gate.
     */
    @Override
    public void onDestroy() {
        closeConnection();
        pendingTicketId = null;
        pendingGateId = null;
        pendingCompanyId = null;
    }

    /**
     * Stops the connection service once scanning has ended.
     */
    public void stop() {
        logger.d("stop()");
        onDestroy();
    }

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        // Callbacks from a connection that was replaced or closed are ignored; onServices and
        // onTicketWritten do the same.
        if (g != gatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            discoverStartedAt = SystemClock.elapsedRealtime();
            // A false return means discovery never started, so no onServicesDiscovered will
            // follow.
            if (!g.discoverServices()) {
                connectionFailed(g, "service discovery did not start");
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionFailed(g, "connection state " + newState + " with status " + status);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            logger.d("onConnectionState() - gate " + gattAddress + " disconnected");
            closeConnection();
        }
    }

    private void onServices(BluetoothGatt g, int status) {
        if (g != gatt) {
            return;
        }
        // A failed discovery is handled like a missing service.
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(GATE_SERVICE_UUID) : null;
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // The first characteristic with either write property wins. writeTicket takes the
                // write type from the characteristic itself.
                if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    ticketCharacteristic = characteristic;
                    break;
                }
            }
        }
        if (ticketCharacteristic == null) {
            connectionFailed(g, "no writable characteristic in the gate service (discovery status " + status + ")");
            return;
        }
        // Readiness is logged even when no ticket is waiting.
        DataLoggerServiceImpl.getInstance().sendDataLogConnectionReadyForTicketTransmission(gateOf(gattAddress), " " + gattAddress);
        if (pendingTicketId != null && isPendingGate(gattAddress)) {
            writeTicket();
        }
    }

    private void writeTicket() {
        // Called only while a ticket waits and the characteristic is known.
        byte[] ticket = pendingTicketId.getBytes(StandardCharsets.UTF_8);
        boolean started;
        // From API 33 the value goes with the call and success is a status code. Before that, the
        // value is set on the characteristic and the call returns a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(ticketCharacteristic, ticket, ticketCharacteristic.getWriteType())
                    == BluetoothStatusCodes.SUCCESS;
        } else {
            ticketCharacteristic.setValue(ticket);
            started = gatt.writeCharacteristic(ticketCharacteristic);
        }
        if (!started) {
            connectionFailed(gatt, "the ticket write did not start");
            return;
        }
        // The timeout starts when the write starts, not when the gate confirms it.
        timeouts.startTicketSentTimeout();
        // Cleared only after a started write, so a write that fails to start leaves the ticket
        // waiting for the next connection.
        pendingTicketId = null;
        pendingGateId = null;
        pendingCompanyId = null;
    }

    private void onTicketWritten(BluetoothGatt g, int status) {
        if (g != gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionFailed(g, "the ticket write failed with status " + status);
            return;
        }
        logger.d("onTicketWritten() - ticket handed to gate " + gattAddress);
        // The passage is logged only after the gate confirms the write.
        DataLoggerServiceImpl.getInstance().sendDataLogPassage(gateOf(gattAddress), gattAddress, PASSAGE_GATT);
        NotificationServiceImpl.getInstance().vibrate(MibeFenPlugin.getContext());
    }

    /**
     * Logs the failure with the connection's timings and drops the connection; the next strongest
     * beacon connects again.
     */
    private void connectionFailed(BluetoothGatt g, String message) {
        logger.d("connectionFailed() - " + gattAddress + ": " + message);
        GateConnection gate = gateOf(gattAddress);
        long now = SystemClock.elapsedRealtime();
        // Example: connect at 1000, discovery at 1400, failure at 1900 give a total of 900,
        // connecting 400 and discovering 500. Without discovery, connecting is the whole 900 and
        // discovering is null.
        Integer connecting = (int) ((discoverStartedAt > connectStartedAt ? discoverStartedAt : now) - connectStartedAt);
        Integer discovering = discoverStartedAt > connectStartedAt ? (int) (now - discoverStartedAt) : null;
        ConnectionDto connection = new ConnectionDto(ConnectionStatus.FAILED_WITH_ERROR, null, gate.getGateType(),
                Integer.valueOf(gate.getCompanyId()), Integer.valueOf(gate.getDeviceId()), null, null,
                (int) (now - connectStartedAt), connecting, discovering);
        DataLoggerServiceImpl.getInstance().sendDataLogConnection(LogLevel.ERROR, connection, message, gate);
        // Only the failing connection is dropped; the failure of an older gatt is just logged.
        if (g == gatt) {
            closeConnection();
        }
    }

    private void closeConnection() {
        if (gatt != null) {
            try {
                // The g != gatt checks ignore any callback that still arrives after close, because
                // gatt is nulled below.
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                logger.e("closeConnection() - failed", e);
            }
        }
        gatt = null;
        gattAddress = null;
        ticketCharacteristic = null;
        // connectStartedAt is kept; resetting discoverStartedAt to 0 marks "no discovery yet" for
        // the next connection's timings.
        discoverStartedAt = 0;
    }

    private boolean isPendingGate(String address) {
        GateConnection gate = gateOf(address);
        // Ids are compared as strings, so the pending ids must use the same decimal form as the
        // gate's ids.
        return gate.getDeviceId().equals(pendingGateId) && gate.getCompanyId().equals(pendingCompanyId);
    }

    /**
     * The gate of a device address: the one the iBeacons made known, else a bare record of its ids.
     */
    private GateConnection gateOf(String address) {
        // A null address reads as company 0 and gate 0. Any other address needs six
        // colon-separated bytes.
        String[] bytes = address == null ? new String[]{"0", "0", "0", "0", "0", "0"} : address.split(":");
        // Example: AA:BB:01:2C:00:0F gives company 0x012C = 300 and gate 0x000F = 15.
        String companyId = String.valueOf(Integer.parseInt(bytes[2] + bytes[3], 16));
        String gateId = String.valueOf(Integer.parseInt(bytes[4] + bytes[5], 16));
        GateConnection gate = GateResolveServiceImpl.getInstance().getByGateIdAndCompanyId(gateId, companyId);
        // A gate the resolver does not know gets a V3 record built from the decoded ids.
        return gate != null ? gate : new GateConnection(gateId, companyId, gateId, GateType.V3);
    }
}
