package com.quadaza.mowbly.android.event;

/*
 * An interface to represent the type of event listeners. It 
 * is used by EventListenerAttachable.
 */
public interface EventListener {
}
