package dev.caldevik.core;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A {@link Logger} that hands every record to an SLF4J logger, for hosts that log through SLF4J.
 * SEVERE goes to error, WARNING to warn, INFO to info, FINE to debug and anything finer to trace;
 * the SLF4J side decides what is shown.
 */
public final class Slf4jLogger extends Logger {

    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private final org.slf4j.Logger target;

    public Slf4jLogger(org.slf4j.Logger target) {
        super(target.getName(), null);
        this.target = target;
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        String message = FORMAT.formatMessage(record);
        Throwable thrown = record.getThrown();
        int level = record.getLevel().intValue();
        if (level >= Level.SEVERE.intValue()) target.error(message, thrown);
        else if (level >= Level.WARNING.intValue()) target.warn(message, thrown);
        else if (level >= Level.INFO.intValue()) target.info(message, thrown);
        else if (level >= Level.FINE.intValue()) target.debug(message, thrown);
        else target.trace(message, thrown);
    }
}
