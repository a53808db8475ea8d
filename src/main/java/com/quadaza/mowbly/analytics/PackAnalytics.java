/*
 * Pack analytics contract, plus the JSON key names used in pack usage data.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.pack.Pack;

import org.json.JSONObject;

public interface PackAnalytics {

	public static final String PackId = "id";

	public static final String PackName = "name";

	/**
	 * BasePackAnalytics reads this key and Pages from the usage object.
	 */
	public static final String No_Of_Launches = "no_of_launches";
	
	public static final String Pages = "pages";

	public static final String Launches = "launches";

	public static final String Drops = "drops";

	public static final String Referrers = "referrers";

	public Pack getPack();

	public JSONObject getPackUsage();

	public long getPackTotalDocumentsSize();
	
	public int getPackLaunches();
	
	public JSONObject getPageLaunches();
	
}
