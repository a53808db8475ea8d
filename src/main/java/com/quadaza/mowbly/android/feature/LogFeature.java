package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.log.Logger;

/**
 * Pages' log messages, written through the app's logger.
 */
public class LogFeature extends BaseFeature {

	public static final String NAME = "log";

	protected Logger logger = Logger.getLogger();

	public LogFeature() {
		super(NAME);
	}

	/**
	 * Logs the message under the tag at the level (10000 debug to 50000 fatal).
	 */
	@Method(args = {
			@Argument(name = "tag", type = String.class),
			@Argument(name = "message", type = String.class),
			@Argument(name = "level", type = int.class)
	}, async = false)
	public Response log(String tag, String message, int level) {
		logger.log(tag, Level.from(level), message);
		return new Response();
	}
}
