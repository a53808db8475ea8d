/*
 * Defines five log levels whose priorities are spaced 10000 apart, from DEBUG as the lowest to
 * FATAL as the highest, and maps an int priority back to its level.
 */
package com.quadaza.mowbly.log;

public class Level extends Priority {
    public static final Level DEBUG = new Level(10000, "DEBUG");
    public static final Level INFO = new Level(20000, "INFO");
    public static final Level WARN = new Level(30000, "WARN");
    public static final Level ERROR = new Level(40000, "ERROR");
    public static final Level FATAL = new Level(50000, "FATAL");

    /**
     * Private, so these five constants are the only levels this class can produce.
     */
    private Level(int priority, String priorityName) {
        super(priority, priorityName);
    }

    /**
     * Matches exact priorities only. Any other value, such as 25000, falls back to DEBUG, not to
     * the nearest level.
     */
    public static Level from(final int priority) {
        if (priority == DEBUG.toInt()) {
            return DEBUG;
        } else if (priority == INFO.toInt()) {
            return INFO;
        } else if (priority == WARN.toInt()) {
            return WARN;
        } else if (priority == ERROR.toInt()) {
            return ERROR;
        } else if (priority == FATAL.toInt()) {
            return FATAL;
        } else {
            return Level.DEBUG;
        }
    }
}
