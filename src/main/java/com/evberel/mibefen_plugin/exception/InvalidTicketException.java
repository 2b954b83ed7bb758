/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package com.evberel.mibefen_plugin.exception;

public class InvalidTicketException extends Exception {

    public InvalidTicketException(String message) {
        super(message);
    }
}
