/*
 * Analytics for one pack: usage JSON and a documents size. The launch count and the page breakdown
 * are read from that usage JSON using keys defined in PackAnalytics.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.pack.Pack;

import org.json.JSONObject;

public class BasePackAnalytics implements PackAnalytics {

	protected Pack mPack;
	
	protected JSONObject mPackLaunches;
	
	protected long mPackTotalDocumentsSize;

	public BasePackAnalytics(Pack pack) {
		mPack = pack;
	}
	
	public void setPackUsage(JSONObject packLaunches) {
		mPackLaunches = packLaunches;
	}

	public void setPackTotalDocumentsSize(long packTotalDocumentSize) {
		mPackTotalDocumentsSize = packTotalDocumentSize;
	}

	public Pack getPack() {
		return mPack;
	}

	public JSONObject getPackUsage() {
		return mPackLaunches;
	}

	public long getPackTotalDocumentsSize() {
		return mPackTotalDocumentsSize;
	}

	/**
	 * Reads no_of_launches from the usage JSON; it gives 0 if no usage was set, the key is
	 * missing, or the value is not numeric.
	 */
	public int getPackLaunches() {
		return mPackLaunches != null ? mPackLaunches.optInt(No_Of_Launches, 0) : 0;
	}

	/**
	 * Returns the nested pages object, or null if no usage was set or the value is not an object.
	 */
	public JSONObject getPageLaunches() {
		return mPackLaunches == null ? null : mPackLaunches.optJSONObject(Pages);
	}

}
