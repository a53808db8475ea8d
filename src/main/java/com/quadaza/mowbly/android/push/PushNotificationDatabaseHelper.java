/*
 * Persists push messages in a local SQLite database with two tables: inbox for messages received
 * for an account and outbox for messages waiting to be sent. Each method opens a database, reads
 * or changes rows and closes it again, and most of them synchronize on the helper so these open
 * and close cycles do not interleave. Inserts write the new row id back into the message's
 * identifier, and the generic delete and the status update later match rows by that identifier
 * through the _id column, while deleteInboxMessages matches the separate id column. Inbox rows
 * move from received to device-acknowledged, and outbox rows stay pending until deleted.
 */
package com.quadaza.mowbly.android.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadaza.mowbly.android.accounts.UserAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PushNotificationDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "notifications.db";
	private static final int DB_VERSION = 1;
	
	/**
	 * Inbox status values: each row starts as received, and getInboxMessages leaves out rows
	 * marked user-acknowledged.
	 */
	private static final int STATUS_RECEIVED = 0;
	private static final int STATUS_DEVICE_ACKNOWLEDGED = 1;
	private static final int STATUS_USER_ACKNOWLEDGED = 2;
	
	/**
	 * Outbox rows are only inserted with this status; once sent they are deleted rather than moved
	 * to another status.
	 */
	private static final int STATUS_SYNC_PENDING = 0;
	
	private static final String INBOX_TABLE_NAME = "inbox";
	/**
	 * Column names for the inbox table; ID and PACK_ID hold the InboxMessage id and pack id,
	 * separate from the _id row key inherited through BaseColumns.
	 */
	public static final class Inbox implements BaseMessage {
		public static final String ID = "id";
		public static final String PACK_ID = "packid";
	}
	
	private static final String OUTBOX_TABLE_NAME = "outbox";
	public static final class Outbox implements BaseMessage{
		public static final String PACK_NAME = "packname";
		public static final String USERS = "users";
		public static final String ROLES = "roles";
	}
	
	/**
	 * Columns common to both tables; extending BaseColumns supplies _id, the autoincrement key
	 * that becomes each message's identifier.
	 */
	private interface BaseMessage extends BaseColumns {
		public static final String ACTION = "action";
		public static final String USERNAME = "username";
		public static final String SPACE = "space"; 
		public static final String DATA = "data";
		public static final String TITLE = "title";
		public static final String MESSAGE = "message";
		public static final String STATUS = "status";
	}
	
	public PushNotificationDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Dropping first lets onUpgrade reuse this method to rebuild both tables from scratch.
		String sql = "DROP TABLE IF EXISTS inbox";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS outbox";
		db.execSQL(sql);
		
		sql = "CREATE TABLE inbox(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				Inbox.ID + " BIGINTEGER, " +
				Inbox.ACTION + " INTEGER, " +
				Inbox.USERNAME + " VARCHAR(255), " +
				Inbox.SPACE + " INTEGER, " +
				Inbox.PACK_ID + " BIGINTEGER, " +
				Inbox.DATA + " TEXT, " +
				Inbox.TITLE + " TEXT, " +
				Inbox.MESSAGE + " TEXT, " +
				Inbox.STATUS + " INTEGER" +
				");";
		db.execSQL(sql);
		
		sql = "CREATE TABLE outbox(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				Outbox.ACTION + " INTEGER, " +
				Outbox.USERNAME + " VARCHAR(255), " +
				Outbox.SPACE + " INTEGER, " +
				Outbox.PACK_NAME + " VARCHAR(255), " +
				Outbox.DATA + " TEXT, " +
				Outbox.TITLE + " TEXT, " +
				Outbox.MESSAGE + " TEXT, " +
				Outbox.USERS + " TEXT, " +
				Outbox.ROLES + " TEXT, " +
				Outbox.STATUS + " INTEGER" +
				");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading rebuilds the schema through onCreate, so every stored inbox and outbox row is
		// discarded on a version change.
		onCreate(db);
	}
	
	public synchronized void insert(InboxMessage message) {
		ContentValues values = new ContentValues();
		values.put(Inbox.ID, message.getId());
		values.put(Inbox.ACTION, message.getAction());
		values.put(Inbox.USERNAME, message.getAccountName());
		values.put(Inbox.SPACE, message.getSpace());
		values.put(Inbox.PACK_ID, message.getPackId());
		values.put(Inbox.DATA, message.getData());
		values.put(Inbox.TITLE, message.getTitle());
		values.put(Inbox.MESSAGE, message.getMessage());
		// New inbox rows always start as received, so getUnAcknowledgedInboxMessages picks them up
		// on the next sync.
		values.put(Inbox.STATUS, STATUS_RECEIVED);
		
		SQLiteDatabase db = getWritableDatabase();
		// The row id returned by the insert (-1 if it fails) becomes the message identifier that
		// later delete and update calls match against _id.
		message.setIdentifier(db.insert(INBOX_TABLE_NAME, BaseMessage.MESSAGE, values));
		db.close();
	}
	
	/**
	 * Not synchronized itself; each message goes through the synchronized single-message insert,
	 * so the database is opened and closed once per message.
	 */
	public void insert(List<InboxMessage> messages) {
		for(InboxMessage message : messages)
			insert(message);
	}
	
	public synchronized void insert(OutboxMessage message) {
		ContentValues values = new ContentValues();
		values.put(Outbox.ACTION, message.getAction());
		values.put(Outbox.USERNAME, message.getAccountName());
		values.put(Outbox.SPACE, message.getSpace());
		values.put(Outbox.PACK_NAME, message.getPackName());
		values.put(Outbox.DATA, message.getData());
		values.put(Outbox.TITLE, message.getTitle());
		values.put(Outbox.MESSAGE, message.getMessage());
		values.put(Outbox.USERS, message.getUsers());
		values.put(Outbox.ROLES, message.getRoles());
		// Outbox rows start pending so getUnsyncedOutboxMessages returns them on the next sync.
		values.put(Outbox.STATUS, STATUS_SYNC_PENDING);
		
		SQLiteDatabase db = getWritableDatabase();
		message.setIdentifier(db.insert(OUTBOX_TABLE_NAME, BaseMessage.MESSAGE, values));
		db.close();
	}
	
	public synchronized void deleteInboxMessages(long[] ids) {
		// Matches the id column from InboxMessage.getId, not the _id row key used by delete; for
		// example ids {4, 9} give the clause id IN (4,9).
		String whereClause = Inbox.ID + " IN " + join(ids);
		SQLiteDatabase db = getWritableDatabase();
		db.delete(INBOX_TABLE_NAME, whereClause, null);
		db.close();
	}
	
	public void deleteOutboxMessages(List<OutboxMessage> messages) {
		delete(OUTBOX_TABLE_NAME, messages);
	}
	
	/**
	 * Collects each message's identifier in list order and removes all matching _id rows from the
	 * given table in a single statement.
	 */
	public synchronized void delete(String table, List<? extends PushMessage> messages) {
		long[] ids = new long[messages.size()];
		int count = 0;
		for(PushMessage message : messages)
			ids[count++] = message.getIdentifier();

		String whereClause = BaseMessage._ID + " IN " + join(ids);
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, whereClause, null);
		db.close();
	}
	
	public List<InboxMessage> getInboxMessages(String username) {
		// Returns both received and device-acknowledged rows for the user; only user-acknowledged
		// rows are excluded.
		String selection = Inbox.USERNAME + " = ? AND " + Inbox.STATUS + " != " + STATUS_USER_ACKNOWLEDGED;
		String[] selectionArgs = new String[] { username };
		
		return queryInbox(selection, selectionArgs);
	}
	
	public List<InboxMessage> getUnAcknowledgedInboxMessages(String username) {
		// Only rows still at received status, which the sync manager sends to the server as
		// acknowledgements.
		String selection = Inbox.USERNAME + " = ? AND " + Inbox.STATUS + " = " + STATUS_RECEIVED;
		String[] selectionArgs = new String[] { username };
		
		return queryInbox(selection, selectionArgs);
	}
	
	/**
	 * Reads every row into the list and closes the cursor and database while holding the helper's
	 * lock, so the result does not depend on the closed cursor; no matches gives an empty list,
	 * not null.
	 */
	public List<InboxMessage> queryInbox(String selection, String[] selectionArgs) {
		List<InboxMessage> messages = null;
		
		synchronized (this) {
			messages = new ArrayList<InboxMessage>();
			SQLiteDatabase db = getReadableDatabase();
			// A null projection returns all columns, which the cursor converters then look up by
			// name.
			Cursor cursor = db.query(INBOX_TABLE_NAME, null, selection, selectionArgs, null, null, null);
			for(boolean proceed = cursor.moveToFirst(); proceed; proceed = cursor.moveToNext())
				messages.add(getCursorAsInboxMessage(cursor));
			cursor.close();
			if(db.isOpen()) db.close();
		}
		
		return messages;
	}
	
	public List<OutboxMessage> getUnsyncedOutboxMessages(String username) {
		List<OutboxMessage> messages = null;
		
		synchronized (this) {
			String selection = Outbox.USERNAME + " = ? AND " + Outbox.STATUS + " = " + STATUS_SYNC_PENDING;
			String[] selectionArgs = new String[] { username };
			
			messages = new ArrayList<OutboxMessage>();
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(OUTBOX_TABLE_NAME, null, selection, selectionArgs, null, null, null);
			for(boolean proceed = cursor.moveToFirst(); proceed; proceed = cursor.moveToNext())
				messages.add(getCursorAsOutboxMessage(cursor));
			cursor.close();
			if(db.isOpen()) db.close();
		}
		
		return messages;
	}
	
	/**
	 * Sets status to device-acknowledged on the _id rows of the given messages, so they drop out
	 * of getUnAcknowledgedInboxMessages but still appear in getInboxMessages.
	 */
	public void markInboxMessagesAsDeviceAcknowledged(List<InboxMessage> messages) {
		long[] ids = new long[messages.size()];
		int count = 0;
		for(PushMessage pushMsg : messages)
			ids[count++] = pushMsg.getIdentifier();
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Inbox.STATUS, STATUS_DEVICE_ACKNOWLEDGED);
		db.update(INBOX_TABLE_NAME, values, BaseMessage._ID + " IN " + join(ids), null);
	}
	
	/**
	 * Builds an SQL IN list; for example {4, 9, 12} gives "(4,9,12)", and no ids give "()".
	 */
	public static String join(long[] ids) {
		String join = "(";
		int len = ids.length;
		for(int i = 0; i < len; ++i)
			join += (i > 0 ? "," : "") + ids[i];
		join += ")";
		return join;
	}
	
	/**
	 * Fills the shared columns through populatePushMessageFromCursor, then the inbox-only id and
	 * pack id, from the cursor's current row.
	 */
	private static InboxMessage getCursorAsInboxMessage(Cursor cursor) {
		InboxMessage message = new InboxMessage();
		populatePushMessageFromCursor(message, cursor);
		message.setId(cursor.getLong(cursor.getColumnIndex(Inbox.ID)));
		message.setPackId(cursor.getLong(cursor.getColumnIndex(Inbox.PACK_ID)));
		return message;
	}
	
	/**
	 * Fills the shared columns first, then the outbox-only pack name, users and roles, from the
	 * cursor's current row.
	 */
	private static OutboxMessage getCursorAsOutboxMessage(Cursor cursor) {
		OutboxMessage message = new OutboxMessage();
		populatePushMessageFromCursor(message, cursor);
		message.setPackName(cursor.getString(cursor.getColumnIndex(Outbox.PACK_NAME)));
		message.setUsers(cursor.getString(cursor.getColumnIndex(Outbox.USERS)));
		message.setRoles(cursor.getString(cursor.getColumnIndex(Outbox.ROLES)));
		return message;
	}
	
	private static void populatePushMessageFromCursor(PushMessage pushMessage, Cursor cursor) {
		// The _id becomes the identifier, linking the object back to its row for later delete or
		// update calls.
		long id = cursor.getLong(cursor.getColumnIndex(BaseMessage._ID));
		int action = cursor.getInt(cursor.getColumnIndex(BaseMessage.ACTION));
		String username = cursor.getString(cursor.getColumnIndex(BaseMessage.USERNAME));
		int space = cursor.getInt(cursor.getColumnIndex(BaseMessage.SPACE));
		String data = cursor.getString(cursor.getColumnIndex(BaseMessage.DATA));
		String title = cursor.getString(cursor.getColumnIndex(BaseMessage.TITLE));
		String message = cursor.getString(cursor.getColumnIndex(BaseMessage.MESSAGE));
		
		pushMessage.setIdentifier(id);
		pushMessage.setAction(action);
		// The username column is both written from and read back into the account name field.
		pushMessage.setAccountName(username);
		pushMessage.setSpace(space);
		pushMessage.setData(data);
		pushMessage.setTitle(title);
		pushMessage.setMessage(message);
	}

	/**
	 * Removes every inbox and outbox row for the account's username, whatever its status, using
	 * one open database.
	 */
	public synchronized void onAccountDeleted(UserAccount account) {
		String username = account.getUsername();
		SQLiteDatabase db = getWritableDatabase();
		db.delete(INBOX_TABLE_NAME,  BaseMessage.USERNAME + " = ?", new String[] { username });
		db.delete(OUTBOX_TABLE_NAME,  BaseMessage.USERNAME + " = ?", new String[] { username });
		db.close();
	}	
}
