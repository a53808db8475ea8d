package com.quadaza.mowbly.android.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * The answer to a Request: status, headers and a body read once, as JSON or into a stream.
 */
public class Response {

	private final okhttp3.Response response;

	Response(okhttp3.Response response) {
		this.response = response;
	}

	public int getStatusCode() {
		return response.code();
	}

	/**
	 * The response headers. HTTP header names are case-insensitive, and so is get here.
	 */
	public HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>() {
			@Override
			public String get(Object name) {
				return super.get(((String) name).toLowerCase(Locale.ROOT));
			}
		};
		for (String name : response.headers().names()) {
			headers.put(name.toLowerCase(Locale.ROOT), response.header(name));
		}
		return headers;
	}

	public JsonElement getResult() throws IOException {
		try {
			return JsonParser.parseString(response.body().string());
		} finally {
			response.close();
		}
	}

	public String getResultAsString() throws IOException {
		try {
			return response.body().string();
		} finally {
			response.close();
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		InputStream in = response.body().byteStream();
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			response.close();
		}
	}
}
