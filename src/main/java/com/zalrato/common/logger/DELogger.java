/*
 * Writes info lines at INFO level and exceptions at ERROR level with their stack trace. Each line
 * reads "method: message", with the class name as the tag.
 */
package com.zalrato.common.logger;

import android.util.Log;

/**
 * Static wrapper over android.util.Log, tagged with the caller's class name.
 */
public final class DELogger {

    private DELogger() {
    }

    public static void infoBegin(String className, String methodName) {
        info(className, methodName, "begin");
    }

    public static void info(String className, String methodName, String message) {
        // String.valueOf turns a null class name into the tag text null rather than passing null
        // on.
        Log.i(String.valueOf(className), methodName + ": " + message);
    }

    public static void info(String className, String methodName, String key, String value) {
        info(className, methodName, key + " = " + value);
    }

    public static void log(String className, String methodName, Exception exception) {
        Log.e(String.valueOf(className), methodName + ": " + exception, exception);
    }
}
