/*
 * Sends each message to android.util.Log under the tag given at creation. log writes at info
 * level, d and debug at debug level, and e and error at error level. The overloads that take a
 * throwable pass it on, and Log appends its stack trace.
 */
package app.log;

import android.util.Log;

/**
 * Tagged logger over android.util.Log; the factories differ only in name.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static Logger create(String tag) {
        return new Logger(tag);
    }

    public static Logger forTag(String tag) {
        return new Logger(tag);
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void log(String message) {
        Log.i(tag, message);
    }

    public void log(String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
