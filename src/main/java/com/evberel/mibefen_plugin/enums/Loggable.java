package com.evberel.mibefen_plugin.enums;

/**
 * Something that can be sent to the data log: its level and its text.
 */
public interface Loggable {
    LogLevel getLogLevel();

    /**
     * The shown enums return their type name, ": " and the constant name.
     */
    String getFormattedString();
}
