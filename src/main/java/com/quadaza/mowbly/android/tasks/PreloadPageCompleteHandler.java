/*
 * Callback interface that receives the Page passed when a preload completes.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.android.page.Page;

public interface PreloadPageCompleteHandler {
	void onPreloadComplete(Page page);
}
