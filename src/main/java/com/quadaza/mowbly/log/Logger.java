package com.quadaza.mowbly.log;

import com.quadaza.mowbly.log.handler.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named logger. The level and the handlers are shared by all loggers; the factory decides which
 * Logger class a name gets. A logger taken before the factory was set hands its calls to the
 * logger the current factory gives for its name, so its events have the current event type.
 */
public class Logger {

	public static final String DEFAULT_NAME = "system";

	private static LoggerFactory factory = new DefaultLoggerFactory();
	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();
	private static final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	private static volatile Level level = Level.DEBUG;

	protected String name;

	protected Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger() {
		return getLogger(DEFAULT_NAME);
	}

	public static synchronized Logger getLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			logger = factory.createLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}

	public static synchronized void setLoggerFactory(LoggerFactory loggerFactory) {
		factory = loggerFactory;
		loggers.clear();
	}

	public static Level getLevel() {
		return level;
	}

	public static void setLevel(Level newLevel) {
		level = newLevel;
	}

	public static void addHandler(Handler handler) {
		handlers.add(handler);
	}

	/**
	 * Shuts down and removes every handler.
	 */
	public static void removeAllHandlers() {
		for (Handler handler : handlers) {
			handler.shutdown();
		}
		handlers.clear();
	}

	public String getName() {
		return name;
	}

	public void debug(String tag, String message) {
		log(tag, Level.DEBUG, message);
	}

	public void info(String tag, String message) {
		log(tag, Level.INFO, message);
	}

	public void warn(String tag, String message) {
		log(tag, Level.WARN, message);
	}

	public void error(String tag, String message) {
		log(tag, Level.ERROR, message);
	}

	public void fatal(String tag, String message) {
		log(tag, Level.FATAL, message);
	}

	public void log(String tag, Level level, String message) {
		Logger current = getLogger(name);
		if (current.getClass() != getClass()) {
			current.log(tag, level, message);
			return;
		}
		log(new LogEvent(name, tag, level, message));
	}

	/**
	 * Hands the event to every handler when its level is at or above the set level.
	 */
	public void log(LogEvent event) {
		if (!event.getLevel().isGreaterOrEqual(level)) {
			return;
		}
		for (Handler handler : handlers) {
			handler.handle(event);
		}
	}
}
