package com.evberel.mibefen_plugin.enums;

/**
 * Log levels, most important first: a lower ordinal is more important.
 */
public enum LogLevel {
    /**
     * Order matters: the ordinals run from 0 (ERROR) to 4 (TRACE), so reordering changes which
     * level counts as more important.
     */
    ERROR, WARN, INFO, DEBUG, TRACE
}
