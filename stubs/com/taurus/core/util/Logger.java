// Stand-in for the framework's logger, writing through slf4j.
package com.taurus.core.util;

import org.slf4j.LoggerFactory;

public class Logger {

    private final org.slf4j.Logger log;

    private Logger(Class<?> type) {
        this.log = LoggerFactory.getLogger(type);
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type);
    }

    public void info(String message) {
        log.info(message);
    }

    public void error(String message, Throwable error) {
        log.error(message, error);
    }
}
