/*
 * Listener for a processed ticket download; an empty Optional means no ticket came out.
 */
package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.object.MibeFenTicket;

import java.util.Optional;

public interface MibeFenTicketDownloadCallback {
    void onTicketProcessed(Optional<MibeFenTicket> ticket);
}
