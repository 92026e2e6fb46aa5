package com.zalrato.common.logger;

import android.util.Log;

/**
 * Static wrapper over android.util.Log, tagged with the caller's class name. Never throws, so it
 * is safe inside catch blocks and on plain JVMs without a working Log.
 */
public final class DELogger {

    private DELogger() {
    }

    public static void infoBegin(String className, String methodName) {
        info(className, methodName, "begin");
    }

    public static void info(String className, String methodName, String message) {
        try {
            Log.i(String.valueOf(className), methodName + ": " + message);
        } catch (RuntimeException | LinkageError e) {
            System.out.println(className + "." + methodName + ": " + message);
        }
    }

    public static void info(String className, String methodName, String key, String value) {
        info(className, methodName, key + " = " + value);
    }

    public static void log(String className, String methodName, Exception exception) {
        try {
            Log.e(String.valueOf(className), methodName + ": " + exception, exception);
        } catch (RuntimeException | LinkageError e) {
            System.err.println(className + "." + methodName + ": " + exception);
            if (exception != null)
                exception.printStackTrace();
        }
    }
}
