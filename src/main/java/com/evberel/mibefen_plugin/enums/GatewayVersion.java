package com.evberel.mibefen_plugin.enums;

/**
 * Version of a gate's gateway. No version is known yet.
 */
public enum GatewayVersion {
}
