/*
 * Supplies a Logger for a tag; each implementation decides how it is built.
 */
package com.quadaza.mowbly.log;

public interface LoggerFactory {
    Logger createLogger(String tag);
}
