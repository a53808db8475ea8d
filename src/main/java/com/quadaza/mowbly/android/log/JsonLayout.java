/*
 * Renders each log event as one JSON object followed by a comma, so consecutive entries can be
 * concatenated into a list body. Content type, header and footer all return null.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.layout.Layout;
import com.google.gson.JsonObject;

public class JsonLayout implements Layout{

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	//TODO - each format - header line, footer line, posting format(JSON, PlainText,XML, and so on...)
	public String format(LogEvent event) {
		JsonObject eventJson = new JsonObject();
		// Only EnterpriseLogEvent instances can be formatted; any other LogEvent fails this cast
		// with ClassCastException.
		EnterpriseLogEvent eventlog = (EnterpriseLogEvent)event;
		eventJson.addProperty("type", eventlog.getType());
		// The level is dereferenced here, so it must be non-null; the other getters are added as
		// they are.
		eventJson.addProperty("level", eventlog.getLevel().toString());
		eventJson.addProperty("tag", eventlog.getTag());
		eventJson.addProperty("message", eventlog.getMessage());
		eventJson.addProperty("username", eventlog.getUsername());
		eventJson.addProperty("space", eventlog.getSpace());
		eventJson.addProperty("timestamp", eventlog.getTimestamp());
		eventJson.addProperty("pack", eventlog.getPack());
		// Each entry is followed by a comma separator
		return eventJson.toString() +",";
	}

	@Override
	public String getHeader() {
		return null;
	}

	@Override
	public String getFooter() {
		return null;
	}

}
