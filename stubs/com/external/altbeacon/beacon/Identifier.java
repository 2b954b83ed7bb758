/*
 * Small working replacement for the AltBeacon library's Identifier (not on Maven Central),
 * written from this project's callers: one part of a beacon's id, shown as text
 * (a UUID for id1, a decimal number for id2 and id3).
 */
package com.external.altbeacon.beacon;

import java.io.Serializable;

public class Identifier implements Serializable {
    private final String value;

    public Identifier(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && value.equals(((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
