package com.evberel.mibefen_plugin.service;

import com.evberel.mibefen_plugin.object.MibeFenTicket;

import java.util.Optional;

public interface TicketService {
    /**
     * An empty Optional means no ticket came back for the URL.
     */
    Optional<MibeFenTicket> retrieveTicketFromService(final String ticketUrl);
}
