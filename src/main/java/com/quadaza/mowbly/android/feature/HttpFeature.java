/*
 * Performs one HTTP request per call. The options are read into a Request: method, timeout,
 * headers, then either a raw body or form params. After execution, the status plus either the text
 * body or the saved file's path become the result. The response code follows the HTTP status
 * class, not just whether the exchange completed.
 */
package com.quadaza.mowbly.android.feature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.http.Request;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * HTTP requests for pages: options {url, type ("GET"/"POST"), headers{}, params{} or data (a raw
 * body), timeout (ms), downloadFile (file options to save the body to)}. The result is
 * {status, data} or, for a download, {status, path}.
 */
public class HttpFeature extends BaseFeature {

	public static final String NAME = "http";

	protected String uname;
	protected String pwd;

	public HttpFeature() {
		super(NAME);
	}

	@Method(args = @Argument(name = "options", type = JsonObject.class), async = true)
	public Response request(JsonObject options) throws Exception {
		String url = getUrlFromOptions(options);
		if (url == null) {
			// With no url the method returns null, so no Response is built.
			return null;
		}
		// Only a type equal to POST, in any letter case, selects POST. A missing type or any other
		// value, such as "PUT", falls back to GET.
		boolean post = options.has("type") && "POST".equalsIgnoreCase(options.get("type").getAsString());
		Request request = Request.fromUrl(url).setMethod(post ? Request.POST : Request.GET);
		if (options.has("timeout")) {
			request.setTimeout(options.get("timeout").getAsInt());
		}
		addHeadersFromOptions(request, options);
		// When both data and params are present, data wins and params are ignored.
		if (options.has("data")) {
			request.setBody(getDataFromOptions(options));
		} else if (options.has("params")) {
			for (Map.Entry<String, JsonElement> param : options.getAsJsonObject("params").entrySet()) {
				String value = getValueForParam(param);
				// Null params are skipped rather than sent as empty values.
				if (value != null) {
					request.addParam(param.getKey(), value);
				}
			}
		}
		com.quadaza.mowbly.android.http.Response httpResponse = request.execute();
		JsonObject result = new JsonObject();
		result.addProperty("status", httpResponse.getStatusCode());
		if (options.has("downloadFile")) {
			String path = getPathForFileOptions(options.getAsJsonObject("downloadFile"));
			File file = new File(path);
			// Creates any missing folders on the way to the target. The file is written whatever
			// the status code is, so an error body can end up saved.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				httpResponse.writeTo(out);
			} finally {
				// Closed in finally so the stream is released even when writeTo throws; the
				// exception still leaves the method.
				out.close();
			}
			result.addProperty("path", path);
		} else {
			result.addProperty("data", httpResponse.getResultAsString());
		}
		Response response = new Response();
		// Integer division keeps only the hundreds digit. 204/100 = 2 gives code 1, while 304/100
		// = 3 or 404/100 = 4 gives code 0, with status and body still in the result.
		response.setCode(httpResponse.getStatusCode() / 100 == 2 ? 1 : 0);
		response.setResult(result);
		return response;
	}

	protected String getUrlFromOptions(JsonObject options) {
		return options.get("url").getAsString();
	}

	protected void addHeadersFromOptions(Request request, JsonObject options) {
		JsonElement headers = options.get("headers");
		// A headers value that is not a JSON object is ignored.
		if (headers != null && headers.isJsonObject()) {
			for (Map.Entry<String, JsonElement> header : headers.getAsJsonObject().entrySet()) {
				request.addHeader(header.getKey(), header.getValue().getAsString());
			}
		}
	}

	protected String getValueForParam(Map.Entry<String, JsonElement> prop) {
		JsonElement value = prop.getValue();
		if (value == null || value.isJsonNull()) {
			return null;
		}
		// Primitives give their plain text (5 becomes "5", true becomes "true"). Objects and
		// arrays are sent as their JSON text, so {"a":1} becomes the string {"a":1}.
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	protected String getDataFromOptions(JsonObject options) {
		return options.get("data").getAsString();
	}

	protected String getPathForFileOptions(JsonObject options) {
		return Mowbly.getMowblyFileServiceUtil().fromFileOptions(options).getAbsolutePath();
	}
}
