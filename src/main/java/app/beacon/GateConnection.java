/*
 * Holds the identity and state of one connection to a gate: ticket, company and device IDs, gate
 * type, optional slot, group, rank, priority and sequence values, and status flags. The
 * constructor links the connection to the shared service instances and stamps its creation time,
 * while the optional fields stay null until callers assign them. fromConnection builds an instance
 * from a ConnectionDto, filling gaps with placeholder IDs. Subclasses override the getters, such
 * as isReserved and getText, to answer from other state.
 */
package app.beacon;

import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.object.dto.logging.ConnectionDto;
import com.evberel.mibefen_plugin.service.PluginStateService;
import com.evberel.mibefen_plugin.service.TicketTransmissionService;
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl;
import com.evberel.mibefen_plugin.service.impl.TicketTransmissionServiceImpl;
import com.evberel.mibefen_plugin.service.impl.TimeoutSynchronizationServiceImpl;

import java.io.Serializable;

/**
* @class GateConnection
* @inherits Serializable
* @brief Represents a connection to a gate with its identifiers and state.
*/
public class GateConnection implements Serializable {

    public String deviceId;
    public String companyId;
    public String label;
    /**
     * The constructor leaves these null, so the boxed getters return null until a caller assigns
     * them directly.
     */
    public Integer slot, group, rank, priority, sequence;
    public GateType gateType;
    public TicketTransmissionService ticketTransmission;
    public PluginStateService pluginState;

    public String ticketId;

    /**
     * isReserved here simply returns this flag; the predictive subclass answers from its model
     * instead.
     */
    public boolean reserved = false;

    public Long timestamp;

    public String rawCompanyId;
    public String rawTicketId;
    /**
     * These start null, and the Boolean getters pass null through unchanged.
     */
    public Boolean openFlag, validFlag, checkedFlag;

    public GateConnection(String ticketId, String companyId, String deviceId, GateType gateType) {
        // initializes the timeout synchronization singleton
        TimeoutSynchronizationServiceImpl.getInstance();
        // Each connection keeps references to the shared service instances rather than creating
        // its own.
        this.ticketTransmission = TicketTransmissionServiceImpl.getInstance();
        this.pluginState = PluginStateServiceImpl.getInstance();
        this.ticketId = ticketId;
        this.companyId = companyId;
        this.deviceId = deviceId;
        this.gateType = gateType;
        // Creation time in epoch milliseconds, which getTimestamp returns unboxed.
        this.timestamp = System.currentTimeMillis();
    }

    public static GateConnection fromConnection(ConnectionDto connection) {
        // Missing company or device IDs become "-1" and the ticket ID starts empty, so
        // getDeviceIdLong then yields -1 rather than failing.
        return new GateConnection("", connection.getGateCompanyId() == null ? "-1" : connection.getGateCompanyId().toString(), connection.getGateDeviceId() == null ? "-1" : connection.getGateDeviceId().toString(), connection.getGateType());
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getCompanyId() {
        return companyId;
    }

    public Integer getSlot() {
        return slot;
    }

    public Integer getGroupId() {
        return group;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Long getDeviceIdLong() {
        // Parses the string ID, so "-1" gives -1, while an empty or non-numeric ID throws
        // NumberFormatException.
        return Long.valueOf(getDeviceId());
    }

    public String getLabel() {
        return label;
    }

    public String getTicketId() {
        return ticketId;
    }

    public GateType getGateType() {
        return gateType;
    }

    /**
     * Base connections carry no display text; the predictive subclass returns its RSSI summary
     * instead.
     */
    public String getText() {
        return "";
    }
    public long getTimestamp() {
        return this.timestamp;
    }
    public boolean isReserved() {
        return this.reserved;
    }

    public Integer getSequence() {
        return sequence;
    }

    public Boolean getCheckedFlag() {
        return checkedFlag;
    }

    public Boolean getValidFlag() {
        return validFlag;
    }

    public Boolean getOpenFlag() {
        return openFlag;
    }
}
