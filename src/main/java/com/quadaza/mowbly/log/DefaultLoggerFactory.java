/*
 * Builds a new Logger for each requested tag, with no caching.
 */
package com.quadaza.mowbly.log;

public class DefaultLoggerFactory implements LoggerFactory {

    @Override
    public Logger createLogger(String tag) {
        return new Logger(tag);
    }
}
