package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.android.page.Page;

/**
 * A interface to send messages from the tasks to the activities.
 * This interface is a way to abstract the communication between the tasks 
 * and the activities instead of associating the activity context with tasks directly.
 *
 */
public interface TaskHandler {
	
	/**
	 * To be invoked when the task is completed.
	 * @param page
	 */
	void onTaskcompleted(Page page);
	
	/**
	 * To be invoked when the task is completed.
	 * @param title
	 * @param message
	 * @param policy
	 */
	void onTaskcompleted(String title, String message, String policy);
	
}
