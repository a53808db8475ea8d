package com.quadaza.mowbly.android.feature;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.page.InAppPage;
import com.quadaza.mowbly.android.tasks.PagesPreloadTask;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

/**
 * Opening, closing and preloading pages.
 */
public class PageFeature extends BaseFeature {

	public static final String NAME = "page";

	public PageFeature() {
		super(NAME);
	}

	/**
	 * Opens the page above the calling one.
	 */
	@Method(args = {
			@Argument(name = "name", type = String.class),
			@Argument(name = "url", type = String.class),
			@Argument(name = "data", type = String.class),
			@Argument(name = "configuration", type = JsonObject.class)
	}, async = false)
	public Response open(final String name, final String url, final String data, final JsonObject configuration) {
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.open(name, url, data, configuration != null ? configuration.toString() : null);
			}
		});
		return new Response();
	}

	/**
	 * Closes the calling page and shows the one below.
	 */
	@Method(args = {}, async = false)
	public Response close() {
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.close(false);
			}
		});
		return new Response();
	}

	/**
	 * Opens the url in the in-app browser. The configuration gives the patterns of the urls that
	 * end it; the callback then gets {pattern, url, history}, and the browser closes.
	 */
	@Method(args = {
			@Argument(name = "name", type = String.class),
			@Argument(name = "url", type = String.class),
			@Argument(name = "configuration", type = JsonObject.class)
	}, async = false, callback = true)
	public Response openInAppBrowser(String name, String url, JsonObject configuration, String callbackId) {
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		final InAppPage page = new InAppPage(name, url).setCallbackId(callbackId)
				.setConfiguration(configuration);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.openInAppBrowser(page);
			}
		});
		return null;
	}

	/**
	 * Loads the pages [{name, url}] in the background, so they open at once later.
	 */
	@Method(args = @Argument(name = "pages", type = JsonArray.class), async = false)
	public Response preloadPages(JsonArray pages) {
		new PagesPreloadTask(((FeatureBinder) binder).getActivity()).execute(pages);
		return new Response();
	}
}
