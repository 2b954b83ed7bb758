/*
 * Provides static logging helpers around a log directory and date-named log files. Both log
 * overloads end in a method that discards the message. deleteLogfiles clears the directory except
 * for the file named for the current day, as built by getLogfileName from a shared date formatter.
 * It needs sDir to be set first, or it only reports an error.
 */
package eu.quamera.pia.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    public static File sDir;
    public static final String TAG = FileLogger.class.getSimpleName();

    public static final String FILEPATH = "PiaLogs";
    public static final String FILE_EXT = ".txt";
    public static final String FILENAME_PREFIX = "Pia_";
    public static final String DATE_FORMAT_FOR_FILENAME = "yyyy_MM_dd";
    /**
     * Shared formatter that yields names such as Pia_ followed by year_month_day and .txt.
     */
    public static final SimpleDateFormat formatForFile = new SimpleDateFormat(DATE_FORMAT_FOR_FILENAME);

    public static final String DATE_FORMAT_FOR_LINE = "hh:mm:ss Z";
    public static final SimpleDateFormat formatForLine = new SimpleDateFormat(DATE_FORMAT_FOR_LINE);

    public static void log(String TAG, String function, String err) {
        // File logging is disabled; calls are ignored.
    }

    public static void log(String TAG, String function, String err, String guiEvent) {
        // Joins the GUI event to the message with " : " before delegating to the three-argument
        // overload.
        log(TAG, function, err + " : " + guiEvent);
    }

    /**
     * Deletes all log files except the active one
     */
    public static void deleteLogfiles() {
        // Without a directory set, this logs an error and returns without deleting anything.
        if (sDir == null) {
            Log.e(FileLogger.TAG, "Please initialize the logger directory by calling initLoggerDir function.");
            return;
        }
        if (sDir.isDirectory()) {
            for(File file: sDir.listFiles()) {
                // Keeps any file whose path contains the current day's name, so which file
                // survives changes when the date changes.
                if (!file.getPath().contains(getLogfileName())){
                    if (!file.delete())
                        Log.e(FileLogger.TAG, "Logfile is failed to be deleted.");
                }
            }
        }
    }

    public static void initLoggerDir(Context context) {
    }

    /**
     * @return filename for logging
     */
    public static String getLogfileName() {
        // Takes the current date on every call, so the name is not cached.
        Date date = new Date();
        return FILENAME_PREFIX + formatForFile.format(date) + FILE_EXT;
    }

    public static File getsDir() {
        return sDir;
    }
}
