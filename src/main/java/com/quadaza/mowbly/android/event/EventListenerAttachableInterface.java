/*
 * Declares the four listener operations that EventListenerAttachable also offers, as an interface
 * contract.
 */
package com.quadaza.mowbly.android.event;

import java.util.ArrayList;

public interface EventListenerAttachableInterface{
	public void attachListener(EventListener listener);
	public void detachListener(EventListener listener);
	public void detachAllListeners();
	public ArrayList<EventListener> getAttachedListeners();
}
