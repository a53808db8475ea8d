/*
 * Sends mail and texts for pages. Address lists arrive as JSON arrays and are flattened to String
 * arrays by toArray. Mail and non-quiet texts build a SENDTO intent and go through start, which
 * launches it from the page's activity and reports whether any app handled it. Quiet texts go out
 * one by one through SmsManager with no UI.
 */
package com.quadaza.mowbly.android.feature;

import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Mail and text messages: a mail opens the mail app; a text opens the messaging app, or with
 * quiet is sent straight away.
 */
public class MessageFeature extends BaseFeature {

	public static final String NAME = "message";

	public MessageFeature() {
		super(NAME);
	}

	/**
	 * A null array gives an empty String array, so missing cc or bcc lists are passed as empty
	 * extras rather than null. Each element must be readable as a string.
	 */
	private static String[] toArray(JsonArray array) {
		List<String> values = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				values.add(array.get(i).getAsString());
			}
		}
		return values.toArray(new String[0]);
	}

	@Method(args = {@Argument(name = "to", type = JsonArray.class),
			@Argument(name = "subject", type = String.class),
			@Argument(name = "body", type = String.class),
			@Argument(name = "cc", type = JsonArray.class),
			@Argument(name = "bcc", type = JsonArray.class)}, async = true)
	public Response sendMail(JsonArray to, String subject, String body, JsonArray cc, JsonArray bcc) {
		// The mailto: URI carries no address and only selects mail apps; the recipients travel in
		// the extras instead.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_EMAIL, toArray(to))
				.putExtra(Intent.EXTRA_CC, toArray(cc))
				.putExtra(Intent.EXTRA_BCC, toArray(bcc))
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, body);
		return start(intent);
	}

	@Method(args = {@Argument(name = "to", type = JsonArray.class),
			@Argument(name = "message", type = String.class),
			@Argument(name = "quiet", type = boolean.class)}, async = true, callback = true)
	public Response sendText(JsonArray to, String message, boolean quiet, String callbackId) {
		String[] numbers = toArray(to);
		if (!quiet) {
			// Numbers are joined with semicolons, so ["123","456"] becomes smsto:123;456.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)))
					.putExtra("sms_body", message);
			return start(intent);
		}
		Response response = new Response();
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// Sends to each number in order. An exception stops the loop, so earlier numbers may
			// already have been sent when code 0 is returned. An empty list sends nothing and
			// still gives code 1.
			for (String number : numbers) {
				smsManager.sendTextMessage(number, null, message, null, null);
			}
			response.setCode(1);
		} catch (RuntimeException e) {
			response.setCode(0);
			response.setError(e.getMessage());
		}
		return response;
	}

	private Response start(Intent intent) {
		Response response = new Response();
		PageActivity activity = ((FeatureBinder) binder).getActivity();
		try {
			// Set before launching and reset only when no app handles the intent, so after a
			// successful launch it stays true.
			PageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = true;
			activity.startActivity(intent);
			response.setCode(1);
		} catch (android.content.ActivityNotFoundException e) {
			PageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = false;
			response.setCode(0);
			response.setError("No app to send it with");
		}
		return response;
	}
}
