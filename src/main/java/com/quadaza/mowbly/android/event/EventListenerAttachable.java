/*
 * Base class that keeps an ordered list of listeners, ignoring nulls and duplicates as judged by
 * equals.
 */
package com.quadaza.mowbly.android.event;

import java.util.ArrayList;

public abstract class EventListenerAttachable {
	protected ArrayList<EventListener> listeners = new ArrayList<EventListener>();
		
	public void attachListener(EventListener listener) {
		if(listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void detachListener(EventListener listener) {
		if(listener != null) {
			listeners.remove(listener);
		}
	}
		
	public void detachAllListeners() {
		// Empties the list.
		listeners.removeAll(listeners);
	}
	
	public ArrayList<EventListener> getAttachedListeners() {
		// Returns the live list, so changes made through it affect this object.
		return listeners;
	}
}
