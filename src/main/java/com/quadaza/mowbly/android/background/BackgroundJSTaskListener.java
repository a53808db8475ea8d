package com.quadaza.mowbly.android.background;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Forwards a task's status and progress to the page that started it, as JavaScript calls.
 */
public class BackgroundJSTaskListener implements EventListener {
	private BackgroundJSTask mTask;
	private String mPageName;
	private PageView mPage;

	public BackgroundJSTaskListener(BackgroundJSTask task, String pageName) {
		mTask = task;
		mPageName = pageName;

		// Callbacks are delivered only to the named page that created the
		// task, not to any other page.
		PageActivity activity = Mowbly.getPageActivity();

		if (activity != null) {
			// The page is looked up only once, here. If the activity or the cached page is absent
			// now, every later publish does nothing.
			mPage = activity.getPageViewsCache().get(pageName);
		}
	}

	public String getPageName() {
		return mPageName;
	}

	public void publishStatusChange() {
		// The page may be gone while the task is still running.
		if (mPage == null) {
			return;
		}

		StringBuilder callback = new StringBuilder();
		callback.append("__mowbly__._onBackgroundJSTaskStatusChange(")
				.append("'").append(mTask.getName()).append("',")
				.append(mTask.getStatus().getValue()).append(");");
		mPage.loadJavascript(callback.toString());
	}

	public void publishProgress(String progress) {
		// The page may be gone while the task is still running.
		if (mPage == null) {
			return;
		}

		StringBuilder callback = new StringBuilder();
		callback.append("__mowbly__._onBackgroundJSTaskProgressChange(")
				.append("'").append(mTask.getName()).append("',").append(toJavascriptValue(progress))
				.append(");");
		mPage.loadJavascript(callback.toString());
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("page", mPageName);
		return json;
	}

	/**
	 * Valid JSON passes through re-serialized and anything else becomes a quoted string. "50"
	 * gives 50, {"a":1} stays {"a":1}, and null gives null.
	 */
	private static String toJavascriptValue(String json) {
		if (json == null) {
			return "null";
		}
		try {
			return new JsonParser().parse(json).toString();
		} catch (JsonParseException e) {
			return new JsonPrimitive(json).toString();
		}
	}
}
