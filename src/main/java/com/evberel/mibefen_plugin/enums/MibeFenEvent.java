package com.evberel.mibefen_plugin.enums;

/**
 * Events reported to the host app's event callback. No event is sent yet.
 */
public enum MibeFenEvent {
}
