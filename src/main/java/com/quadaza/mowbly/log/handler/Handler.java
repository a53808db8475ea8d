package com.quadaza.mowbly.log.handler;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.layout.Layout;

/**
 * Receives the events that pass the logger's level.
 */
public abstract class Handler {

	protected Layout layout;

	public Layout getLayout() {
		return layout;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public abstract void handle(LogEvent event);

	public void shutdown() {
	}
}
