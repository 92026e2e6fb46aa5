package com.zalrato.common.bug;

import com.zalrato.common.logger.DELogger;

/**
 * Holds an exception caught in className.methodName; doReportBug sends it to the log.
 */
public class DEBug {

    private final String className;
    private final String methodName;
    private final Exception exception;

    public DEBug(String className, String methodName, Exception exception) {
        this.className = className;
        this.methodName = methodName;
        this.exception = exception;
    }

    public void doReportBug() {
        DELogger.log(className, methodName, exception);
    }
}
