/*
 * Exposes calendar operations to pages through the feature binder by reading and writing the
 * device calendar provider's Events and Reminders tables with the activity's ContentResolver. Each
 * public method returns a Response whose code is 1 on success and 0 on failure, with an error
 * string taken from the app resources. Update and delete first check with isEventexits that the id
 * names a row not flagged deleted. The three queries share getRows, which turns a cursor projected
 * with COLS into a JSON array.
 */
package com.quadaza.mowbly.android.feature;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.quadaza.mowbly.R;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;

public class CalendarFeature extends BaseFeature {

	public static final String NAME = "calendar";
	protected static final String TAG = "Calendar Feature";
	protected static final Logger logger = Logger.getLogger();
	/**
	 * Projection shared by every query; getRows reads these columns by position, so their order
	 * must stay in step with the property names it emits.
	 */
	private static final String[] COLS = { "_id", "title", "dtstart", "dtend", "eventLocation", "eventTimezone" };

	public CalendarFeature() {
		super(NAME);
	}

	/**
	 * The new row id is parsed from the last path segment of the URI the insert returns. On
	 * success it becomes the result, and a zero id gives code 0.
	 */
	@Method (args = { @Argument (name = "event", type = JsonObject.class) }, async = false)
	public Response insertEventInCalendar(JsonObject event) {
		PageActivity pa = ((FeatureBinder) binder).getActivity();
		Response response = new Response();
		ContentResolver cr = pa.getContentResolver();
		ContentValues eventvalues = getContentValues(event);
		Uri uri = cr.insert(Events.CONTENT_URI, eventvalues);
		long id = Long.parseLong(uri.getLastPathSegment());
		if (id != 0) {
			// The reminder value is read as a long and narrowed to int minutes.
			if (event.has("reminder")) {
				setReminder(cr, id, (int) event.get("reminder").getAsLong());
			}
			response.setCode(1);
			response.setResult(id);
		} else {
			response.setCode(0);
			response.setError(pa.getString(R.string.event_insert_error));
		}
		return response;
	}

	/**
	 * getContentValues rewrites the title, times, calendar and time zone on every update, so the
	 * JSON must carry title, startTime and endTime even for a partial change. The result is the
	 * count of updated rows.
	 */
	@Method (args = { @Argument (name = "eventid", type = String.class),
			@Argument (name = "event", type = JsonObject.class) }, async = false)
	public Response updateEventInCalendar(String eventid, JsonObject event) {
		PageActivity pa = ((FeatureBinder) binder).getActivity();
		Response response = new Response();
		boolean exist = isEventexits(pa, eventid);
		if (exist) {
			ContentValues eventvalues = getContentValues(event);
			int updatedRows = pa.getContentResolver().update(
					ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventid)), eventvalues, null, null);
			if (updatedRows != 0) {
				response.setCode(1);
				response.setResult(updatedRows);
			} else {
				response.setCode(0);
				response.setError(pa.getString(R.string.event_insert_error) + eventid);
			}
		} else {
			response.setCode(0);
			response.setError(pa.getString(R.string.event_not_exist) + eventid);
		}
		return response;
	}

	@Method (args = { @Argument (name = "eventid", type = String.class) }, async = false)
	public Response deleteEventInCalendar(String eventid) {
		PageActivity pa = ((FeatureBinder) binder).getActivity();
		Response response = new Response();
		boolean exist = isEventexits(pa, eventid);
		if (exist) {
			Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventid));
			int rows = pa.getContentResolver().delete(deleteUri, null, null);
			// Success requires exactly one deleted row; zero or several rows give code 0.
			if (rows == 1) {
				response.setCode(1);
			} else {
				response.setCode(0);
				response.setError(pa.getString(R.string.event_delete_error) + eventid);
			}
		} else {
			response.setCode(0);
			response.setError(pa.getString(R.string.event_not_exist) + eventid);
		}
		return response;
	}

	/**
	 * Lists events whose calendar display name equals the app_name string resource, skipping rows
	 * flagged deleted.
	 */
	@Method (args = {}, async = false)
	public Response getAllEventsInCalendar() {
		PageActivity pa = ((FeatureBinder) binder).getActivity();
		String[] cal_project = new String[] { pa.getString(R.string.app_name) };
		Cursor cursor = pa.getContentResolver().query(Events.CONTENT_URI, COLS,
				"((" + Calendars.CALENDAR_DISPLAY_NAME + " = ?)" + "AND ( " + Events.DELETED + " != 1 ))", cal_project, null);
		return getRows(pa, cursor);
	}

	@Method (args = { @Argument (name = "id", type = String.class) }, async = false)
	public Response getEventInCalandar(String id) {
		PageActivity pa = ((FeatureBinder) binder).getActivity();
		Cursor cursor = pa.getContentResolver().query(Events.CONTENT_URI, COLS,
				"((" + Events._ID + " = ?)" + "AND ( " + Events.DELETED + " != 1 ))", new String[] { id }, null);
		return getRows(pa, cursor);
	}

	/**
	 * Matches titles containing the text anywhere: for example, lunch becomes the bound pattern
	 * %lunch%.
	 */
	@Method (args = { @Argument (name = "eventtitle", type = String.class) }, async = false)
	public Response searchEventInCalandar(String eventtitle) {
		PageActivity pa = ((FeatureBinder) binder).getActivity();
		Cursor cursor = pa.getContentResolver().query(Events.CONTENT_URI, COLS,
				"((" + Events.TITLE + " LIKE ?) " + "AND ( " + Events.DELETED + " != 1 ))", new String[] { "%" + eventtitle
						+ "%" }, null);
		return getRows(pa, cursor);
	}

	/**
	 * Each row becomes an object with id, title, startTime, endTime, location and timeZone, all
	 * read as strings. A null or empty cursor gives code 0 with the not-found message. The cursor
	 * is closed on every path.
	 */
	@SuppressWarnings ("deprecation")
	private Response getRows(PageActivity pa, Cursor cursor) {
		Response response = new Response();
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			response.setCode(0);
			response.setError(pa.getString(R.string.event_not_found));
			return response;
		}
		JsonArray rows = new JsonArray();
		if (cursor.moveToFirst()) {
			do {
				JsonObject row = new JsonObject();
				row.addProperty("id", cursor.getString(0));
				row.addProperty("title", cursor.getString(1));
				row.addProperty("startTime", cursor.getString(2));
				row.addProperty("endTime", cursor.getString(3));
				row.addProperty("location", cursor.getString(4));
				row.addProperty("timeZone", cursor.getString(5));
				rows.add(row);
			} while (cursor.moveToNext());
		}
		cursor.close();
		response.setCode(1);
		response.setResult(rows);
		return response;
	}

	/**
	 * A null id returns false without querying; otherwise any non-deleted row with this id counts.
	 */
	private boolean isEventexits(PageActivity pa, String eventId) {
		if (eventId == null) return false;
		Cursor cursor = pa.getContentResolver().query(Events.CONTENT_URI, COLS,
				"((" + Events._ID + " = ?)" + "AND ( " + Events.DELETED + " != 1 ))", new String[] { eventId }, null);
		if (cursor.getCount() != 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Title, startTime and endTime are required, and the two times are read as longs. Events
	 * always go to calendar id 1. A missing timeZone falls back to the default zone's id, such as
	 * Europe/Paris. Location and rrule are copied only when present.
	 */
	private ContentValues getContentValues(JsonObject event) {
		ContentValues eventvalues = new ContentValues();
		eventvalues.put(Events.TITLE, event.get("title").getAsString());
		eventvalues.put(Events.DTSTART, event.get("startTime").getAsLong());
		eventvalues.put(Events.DTEND, event.get("endTime").getAsLong());
		eventvalues.put(Events.CALENDAR_ID, "1");
		if (event.has("timeZone")) {
			eventvalues.put(Events.EVENT_TIMEZONE, event.get("timeZone").getAsString());
		} else {
			eventvalues.put(Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
		}
		if (event.has("location")) {
			eventvalues.put(Events.EVENT_LOCATION, event.get("location").getAsString());
		}

		if (event.has("rrule")) {
			eventvalues.put(Events.RRULE, event.get("rrule").getAsString());
		}

		return eventvalues;
	}

	/**
	 * Adds an alert-method reminder with the given minutes for the event, then reads the reminders
	 * back and prints the first one's minutes. Any exception is caught and printed, so a failed
	 * reminder still leaves the insert reporting success.
	 */
	private void setReminder(ContentResolver cr, long id, int i) {
		try {
			ContentValues event = new ContentValues();
			event.put(Reminders.MINUTES, i);
			event.put(Reminders.EVENT_ID, Long.valueOf(id));
			event.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			cr.insert(Reminders.CONTENT_URI, event);
			Cursor c = Reminders.query(cr, id, new String[] { Reminders.MINUTES });
			if (c.moveToFirst()) {
				int minutes = c.getInt(c.getColumnIndex(Reminders.MINUTES));
				System.out.println("calendar " + minutes);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
