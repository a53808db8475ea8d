/*
 * Stores log events in a database table that adds username, space and pack columns to the base log
 * columns. setDatabaseHelper installs EnterpriseLogDatabaseHelper, whose create statement defines
 * the table, and getContentValues fills the extra columns for each event, so the two must stay in
 * step when a column is added or renamed.
 */
package com.quadaza.mowbly.android.log.handler;

import android.content.ContentValues;
import android.content.Context;

import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.LogEvent;

public class EnterpriseDatabaseHandler extends DatabaseHandler{
	
	
	
	public EnterpriseDatabaseHandler(Context context) {
		super(context);
	}
	
	@Override
	protected void setDatabaseHelper(Context context, String databaseName) {
		// The schema version comes from the base class's getDBVersion and is handed to the helper
		// together with the database name.
		int databaseVersion = getDBVersion(context);
		dbHelper = new EnterpriseLogDatabaseHelper(context, databaseName, databaseVersion);
	}
	
	@Override
	protected ContentValues getContentValues(LogEvent event) {
		ContentValues contentValues = super.getContentValues(event);
		// Events must be EnterpriseLogEvent. The base values are kept, and username, space and pack
		// are added on top.
		EnterpriseLogEvent enterpriseEvent = (EnterpriseLogEvent) event;
		contentValues.put("username", enterpriseEvent.getUsername());
		contentValues.put("space", enterpriseEvent.getSpace());
		contentValues.put("pack", enterpriseEvent.getPack());
		return contentValues;
	}

	protected static class EnterpriseLogDatabaseHelper extends LogDatabaseHelper{

		public EnterpriseLogDatabaseHelper(Context context, String database, int version) {
			super(context,database,version);
		}
		
		@Override
		protected String getCreateStatement(String tableName) {
			// Any key written by getContentValues, including those from the base class, needs a
			// matching column here or the insert cannot store it.
			return "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(255), "
					+"username VARCHAR(255), space VARCHAR(50), level VARCHAR(50), tag TEXT, "
					+"message LONGTEXT, timestamp LONGTEXT, pack VARCHAR(255))";	
		}
	}

}
