/*
 * Turns pack lifecycle callbacks into JavaScript calls on the page activity's current page. Each
 * listener method passes its event name, along with the pack, the pack list or nothing and any
 * failure, to one dispatcher. The dispatcher builds a JSON object and posts the script to the UI
 * thread, so callers do not need to be on that thread.
 */
package com.quadaza.mowbly.android.ui;

import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackEventListener;

import java.util.Vector;

/**
 * Tells the active page of each pack event, as __mowbly__._onPackEvent({event, pack|packs, error}).
 */
public class JavascriptPackEventListener implements PackEventListener {

	private final EnterprisePageActivity activity;

	public JavascriptPackEventListener(EnterprisePageActivity activity) {
		this.activity = activity;
	}

	/**
	 * Builds {event, pack|packs, error}. The key is "pack" for a single Pack and "packs" for
	 * anything else, such as the Vector from onUpdatesMetadataAvailable. A null packs or null
	 * error leaves its key out. A throwable with a null message becomes the text "null" through
	 * String.valueOf.
	 */
	private void dispatch(String event, Object packs, Throwable error) {
		final JsonObject json = new JsonObject();
		json.addProperty("event", event);
		if (packs != null) {
			json.add(packs instanceof Pack ? "pack" : "packs", Mowbly.getGson().toJsonTree(packs));
		}
		if (error != null) {
			json.addProperty("error", String.valueOf(error.getMessage()));
		}
		// The JSON is built on the calling thread but turned into text only inside run(). If no
		// page is active, loadJavascriptOnCurrentPage drops the script.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadJavascriptOnCurrentPage("__mowbly__._onPackEvent(" + json + ");");
			}
		});
	}

	@Override
	public void onPackDownloaded(Pack pack) {
		dispatch("packDownloaded", pack, null);
	}

	@Override
	public void onPackDownloadFailed(Pack pack, Throwable e) {
		dispatch("packDownloadFailed", pack, e);
	}

	@Override
	public void onPackInstalled(Pack pack) {
		dispatch("packInstalled", pack, null);
	}

	@Override
	public void onPackInstallFailed(Pack pack, Throwable e) {
		dispatch("packInstallFailed", pack, e);
	}

	@Override
	public void onPackUpdated(Pack pack) {
		dispatch("packUpdated", pack, null);
	}

	@Override
	public void onPackUpdateFailed(Pack pack, Throwable e) {
		dispatch("packUpdateFailed", pack, e);
	}

	@Override
	public void onPackUninstalled(Pack pack) {
		dispatch("packUninstalled", pack, null);
	}

	@Override
	public void onPackUninstallFailed(Pack pack, Throwable e) {
		dispatch("packUninstallFailed", pack, e);
	}

	@Override
	public void onPackRevoked(Pack pack) {
		dispatch("packRevoked", pack, null);
	}

	@Override
	public void onPackRevokeFailed(Pack pack, Throwable e) {
		dispatch("packRevokeFailed", pack, e);
	}

	@Override
	public void onFetchUpdatesFailed(Throwable e) {
		dispatch("fetchUpdatesFailed", null, e);
	}

	@Override
	public void onUpdatesMetadataAvailable(Vector<Pack> packs) {
		dispatch("updatesMetadataAvailable", packs, null);
	}

	@Override
	public void onUpdatesInstalled() {
		dispatch("updatesInstalled", null, null);
	}

	@Override
	public void onUpdatesInstallFailed(Throwable e) {
		dispatch("updatesInstallFailed", null, e);
	}
}
