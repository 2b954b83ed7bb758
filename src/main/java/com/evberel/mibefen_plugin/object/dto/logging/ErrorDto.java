package com.evberel.mibefen_plugin.object.dto.logging;

/**
 * One error record for the backend's error log.
 */
public class ErrorDto {
    private final String message;

    public ErrorDto(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A null message prints as "ErrorDto: null".
        return "ErrorDto: " + message;
    }
}
