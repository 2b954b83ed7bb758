/*
 * Sends info-level messages to the Android log under one shared tag.
 */
package eu.quamera.pia.utils;

import android.util.Log;

public class LogUtils {
    public static final String TAG = "PiA";

    public static void logI(String message) {
        Log.i(TAG, message);
    }
}
