/*
 * Writes each log event as one row of a SQLite table, opening the database on the first event
 * through an SQLiteOpenHelper that creates the table. Writes and shutdown are synchronized on the
 * handler, so events from several threads go in one at a time.
 */
package com.quadaza.mowbly.android.log.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.handler.Handler;

/**
 * Stores each log event as a row of the logs table in the app's log database.
 */
public class DatabaseHandler extends Handler {

	public static final String DATABASE_NAME = "logs.db";
	public static final String TABLE_NAME = "logs";
	protected static final int DATABASE_VERSION = 1;

	protected LogDatabaseHelper dbHelper;

	/**
	 * setDatabaseHelper runs from the constructor, so a subclass override runs before the
	 * subclass's own fields are set and must not rely on them.
	 */
	public DatabaseHandler(Context context) {
		setDatabaseHelper(context, DATABASE_NAME);
	}

	protected void setDatabaseHelper(Context context, String databaseName) {
		dbHelper = new LogDatabaseHelper(context, databaseName, getDBVersion(context));
	}

	/**
	 * Hook for subclasses. Raising the version on an existing database runs onUpgrade, which drops
	 * the table and every stored row.
	 */
	protected int getDBVersion(Context context) {
		return DATABASE_VERSION;
	}

	public SQLiteOpenHelper getDatabaseHelper() {
		return dbHelper;
	}

	/**
	 * The keys must match the columns in getCreateStatement; the timestamp is stored as its
	 * decimal text.
	 */
	protected ContentValues getContentValues(LogEvent event) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("type", event.getType());
		contentValues.put("level", event.getLevel().toString());
		contentValues.put("tag", event.getTag());
		contentValues.put("message", event.getMessage());
		contentValues.put("timestamp", String.valueOf(event.getTimestamp()));
		return contentValues;
	}

	@Override
	public synchronized void handle(LogEvent event) {
		// getWritableDatabase creates the file and table on first use, so the first event pays
		// that cost.
		dbHelper.getWritableDatabase().insert(TABLE_NAME, null, getContentValues(event));
	}

	@Override
	public synchronized void shutdown() {
		dbHelper.close();
	}

	protected static class LogDatabaseHelper extends SQLiteOpenHelper {

		public LogDatabaseHelper(Context context, String database, int version) {
			super(context, database, null, version);
		}

		protected String getCreateStatement(String tableName) {
			return "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(255), "
					+ "level VARCHAR(50), tag TEXT, message LONGTEXT, timestamp LONGTEXT)";
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(getCreateStatement(TABLE_NAME));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
