/*
 * Adds an id and a pack id to PushMessage; the database helper stores both in inbox table columns
 * and restores them when reading.
 */
package com.quadaza.mowbly.android.push;

/**
 * Representation of a Inbox Message
 */
public class InboxMessage extends PushMessage {
	
	protected long id;
	protected long packid;
	
	public long getId() {
		return id;
	}
	
	public long getPackId() {
		return packid;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setPackId(long packid) {
		this.packid = packid;
	}
}
