/*
 * Writes info and warning messages to the Android log under the tag miraro, and only while enabled
 * is set; empty messages are always skipped.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

/**
 * Log日志类
 */

public class Logger {

    public static boolean enabled = false;

    public static void info(String message) {
        if (!enabled || TextUtils.isEmpty(message))
            return;

        Log.i("miraro", message);
    }

    public static void warn(String message) {
        if (!enabled || TextUtils.isEmpty(message))
            return;

        Log.w("miraro", message);
    }
}
