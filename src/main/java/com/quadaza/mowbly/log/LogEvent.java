package com.quadaza.mowbly.log;

/**
 * One log entry: the logger's type, the caller's tag, the level, the message and when it was made.
 */
public class LogEvent {

	private final String type;
	private final String tag;
	private final Level level;
	private final String message;
	private final long timestamp;

	public LogEvent(String type, String tag, Level level, String message) {
		this.type = type;
		this.tag = tag;
		this.level = level;
		this.message = message;
		this.timestamp = System.currentTimeMillis();
	}

	public String getType() {
		return type;
	}

	public String getTag() {
		return tag;
	}

	public Level getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
