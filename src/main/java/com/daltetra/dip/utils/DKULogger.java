package com.daltetra.dip.utils;

import org.apache.log4j.Logger;

/**
 * Thin wrapper over a log4j logger, with printf-style "V" variants.
 */
public class DKULogger {
    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }

    public void trace(Object msg) { logger.trace(msg); }
    public void debug(Object msg) { logger.debug(msg); }
    public void info(Object msg) { logger.info(msg); }
    public void warn(Object msg) { logger.warn(msg); }
    public void warn(Object msg, Throwable t) { logger.warn(msg, t); }
    public void error(Object msg) { logger.error(msg); }
    public void error(Object msg, Throwable t) { logger.error(msg, t); }

    public void traceV(String format, Object... args) { if (logger.isTraceEnabled()) logger.trace(String.format(format, args)); }
    public void debugV(String format, Object... args) { if (logger.isDebugEnabled()) logger.debug(String.format(format, args)); }
    public void infoV(String format, Object... args) { logger.info(String.format(format, args)); }
    public void warnV(String format, Object... args) { logger.warn(String.format(format, args)); }
    public void errorV(String format, Object... args) { logger.error(String.format(format, args)); }
}
