package com.quadaza.mowbly.android.tasks;

/**
 * Tasks that need to be executed when the application moves to different
 * lifecycle state. Any task it runs should have a single method that is invoked
 * by the application.
 */
public interface ApplicationTasks {

	/**
	 * Performs the application task.
	 * 
	 */
	public void run();
}
