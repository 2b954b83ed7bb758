/*
 * Gathers the phone, event, session, connection, ticket and gate data of one log entry and renders
 * them as a multi-line log message. Each constructor fills one subset of the fields and leaves the
 * rest null, and setters can fill event, session, phone and ticket afterwards. toString prints a
 * short form with phone and event, or a full form that adds ticket and session, so the constructor
 * and setters used decide how much is printed. connection is set only by the five-argument
 * constructor and gates only by the constructor taking gate connections, and toString prints
 * neither.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import util.LogMessageBuilder;

import app.beacon.GateConnection;

import java.util.List;
import java.util.stream.Collectors;

public class LogDto {
    private EventDto event;
    private PhoneDto phone;
    private SessionDto session;
    private ConnectionDto connection;
    private TicketDto ticket;
    /**
     * Stays null unless the gate-connection constructor is used.
     */
    private List<GateDto> gates;

    public LogDto() {
    }

    public LogDto(EventDto eventDto, PhoneDto phoneDto, SessionDto sessionDto, ConnectionDto connectionDto, TicketDto ticketDto) {
        this.event = eventDto;
        this.phone = phoneDto;
        this.session = sessionDto;
        this.connection = connectionDto;
        this.ticket = ticketDto;
    }

    public LogDto(PhoneDto phoneDto, EventDto eventDto) {
        this.event = eventDto;
        this.phone = phoneDto;
    }

    public LogDto(PhoneDto phoneDto, SessionDto sessionDto) {
        this.phone = phoneDto;
        this.session = sessionDto;
    }

    public LogDto(PhoneDto phoneDto, SessionDto sessionDto, EventDto eventDto) {
        this.phone = phoneDto;
        this.event = eventDto;
        this.session = sessionDto;
    }

    public LogDto(PhoneDto phoneDto, SessionDto sessionDto, EventDto eventDto, List<GateConnection> gateConnections) {
        this.phone = phoneDto;
        this.event = eventDto;
        this.session = sessionDto;
        // Maps each GateConnection through the GateDto constructor into a new list in the same
        // order. An empty input gives an empty list, and a null input throws NullPointerException.
        this.gates = gateConnections.stream().map(GateDto::new).collect(Collectors.toList());
    }

    /**
     * A ticket without a session makes toString take the short branch, so the ticket is not
     * printed.
     */
    public LogDto(PhoneDto phoneDto, TicketDto ticketDto) {
        this.phone = phoneDto;
        this.ticket = ticketDto;
    }

    public LogDto(PhoneDto phoneDto, TicketDto ticketDto, EventDto eventDto) {
        this.phone = phoneDto;
        this.ticket = ticketDto;
        this.event = eventDto;
    }

    public LogDto(PhoneDto phoneDto, TicketDto ticketDto, SessionDto sessionDto) {
        this.phone = phoneDto;
        this.ticket = ticketDto;
        this.session = sessionDto;
    }

    public LogDto(PhoneDto phoneDto, TicketDto ticketDto, SessionDto sessionDto, EventDto eventDto) {
        this.phone = phoneDto;
        this.session = sessionDto;
        this.ticket = ticketDto;
        this.event = eventDto;
    }

    public EventDto getEvent() {
        return event;
    }

    public SessionDto getSession() {
        return session;
    }

    public PhoneDto getPhone() {
        return phone;
    }

    public TicketDto getTicket() {
        return ticket;
    }

    public void setEvent(EventDto event) {
        this.event = event;
    }

    public void setSession(SessionDto sessionDto) {
        this.session = sessionDto;
    }

    public void setPhone(PhoneDto phone) {
        this.phone = phone;
    }

    public void setTicket(TicketDto ticket) {
        this.ticket = ticket;
    }

    /**
     * phone must be non-null here, or this throws NullPointerException; a missing event prints as
     * "null". The other parts are read only in the full branch.
     */
    @Override
    public String toString() {
        // The full form needs both ticket and session. For example, built with (phone, ticket,
        // session, event) it prints four lines, while (phone, ticket) prints only the phone and
        // the event.
        if (ticket == null || session == null) {
            return LogMessageBuilder
                    .of("\n#LogDto:\n ")
                    .append(this.phone.toString())
                    .append("\n")
                    .append(this.event)
                    .toString();
        } else {
            return LogMessageBuilder
                    .of("\n#LogDto:\n ")
                    .append(this.phone.toString())
                    .append("\n")
                    .append(this.ticket.toString())
                    .append("\n")
                    .append(this.session.toString())
                    .append("\n")
                    .append(this.event)
                    .toString();
        }
    }
}
