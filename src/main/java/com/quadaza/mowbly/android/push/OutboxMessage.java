/*
 * Adds a pack name and user and role strings to PushMessage; the database helper saves each in its
 * own outbox column and restores it when reading unsent messages.
 */
package com.quadaza.mowbly.android.push;

/**
 * Representation of a Outbox Message
 */
public class OutboxMessage extends PushMessage {

	protected String packName;
	protected String users;
	protected String roles;
	
	public String getPackName() {
		return packName;
	}
	
	public String getUsers() {
		return users;
	}
	
	public String getRoles() {
		return roles;
	}
	
	public void setPackName(String packName) {
		this.packName = packName;
	}
	
	public void setUsers(String users) {
		this.users = users;
	}
	
	public void setRoles(String roles) {
		this.roles = roles;
	}
}
