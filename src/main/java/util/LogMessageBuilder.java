package util;

/**
 * Builds a log message piece by piece; start and of both begin one.
 */
public class LogMessageBuilder {
    private final StringBuilder builder;

    private LogMessageBuilder(String text) {
        // A null text throws NullPointerException here.
        this.builder = new StringBuilder(text);
    }

    public static LogMessageBuilder start(String text) {
        return new LogMessageBuilder(text);
    }

    public static LogMessageBuilder of(String text) {
        return new LogMessageBuilder(text);
    }

    public LogMessageBuilder append(Object value) {
        // A null value appends as "null"; the builder returns itself for chaining.
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
