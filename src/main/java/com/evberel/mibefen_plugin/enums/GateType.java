package com.evberel.mibefen_plugin.enums;

/**
 * Kind of gate a beacon belongs to (sent by name in the "gateType" broadcast extra).
 */
public enum GateType {
    /**
     * The only type. Its name() goes into the gateType broadcast extra, so renaming it changes
     * what receivers read.
     */
    V3
}
