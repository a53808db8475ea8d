/*
 * Collects a request's parts in fields through chained setters, then execute turns them into one
 * OkHttp call on a shared client and wraps the answer in a Response. Query-string parameters
 * always go on the url. Body parameters go on the url only for GET; otherwise they go into a raw,
 * form or multipart body. Certificate failures come out as MowblySSLCertificateException, and
 * other I/O failures as IOException.
 */
package com.quadaza.mowbly.android.http;

import com.quadaza.mowbly.android.util.MowblySSLCertificateException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * An HTTP request built step by step: url and path, method (GET, form POST or multipart POST),
 * parameters (in the body, or with "GET" in the query string), headers and a timeout.
 */
public class Request {

	public static final int GET = 0;
	public static final int POST = 1;
	public static final int MULTIPART = 2;

	/**
	 * One client serves all requests so they share its connection pool; a request with a timeout
	 * gets a derived copy in execute.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	private final String url;
	private String path = "";
	private int method = GET;
	private int timeout = 0;
	/**
	 * Pairs of name and text value, kept in the order they were added; a name may repeat.
	 */
	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private final List<String[]> queryParams = new ArrayList<String[]>();
	/**
	 * Keyed by exact name, so a second addHeader with the same name replaces the first value, and
	 * the Content-Type lookup in execute is case-sensitive.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private MultipartBody.Builder entity;
	private String body;

	private Request(String url) {
		this.url = url;
	}

	public static Request fromUrl(String url) {
		return new Request(url);
	}

	public Request setPath(String path) {
		this.path = path;
		return this;
	}

	public Request setMethod(int method) {
		this.method = method;
		return this;
	}

	/**
	 * Connect, read and write timeout in milliseconds; 0 keeps the client's.
	 */
	public Request setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * A parameter in the body; in the query string for a GET.
	 */
	public Request addParam(String name, Object value) {
		// String.valueOf turns null into the text "null" and numbers into their decimal form, so 3
		// becomes "3".
		bodyParams.add(new String[] {name, String.valueOf(value)});
		return this;
	}

	/**
	 * With where "GET", the parameter goes in the query string whatever the method.
	 */
	public Request addParam(String name, Object value, String where) {
		if ("GET".equals(where)) {
			queryParams.add(new String[] {name, String.valueOf(value)});
			return this;
		}
		return addParam(name, value);
	}

	public Request addHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/**
	 * A raw body, sent in place of the parameters.
	 */
	public Request setBody(String body) {
		this.body = body;
		return this;
	}

	public Request setEntity(MultipartBody.Builder entity) {
		this.entity = entity;
		return this;
	}

	public Response execute() throws IOException, MowblySSLCertificateException {
		HttpUrl parsed = HttpUrl.parse(url + path);
		if (parsed == null) {
			throw new IOException("Invalid url " + url + path);
		}
		HttpUrl.Builder urlBuilder = parsed.newBuilder();
		for (String[] param : queryParams) {
			urlBuilder.addQueryParameter(param[0], param[1]);
		}
		if (method == GET) {
			for (String[] param : bodyParams) {
				urlBuilder.addQueryParameter(param[0], param[1]);
			}
		}
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(urlBuilder.build());
		for (Map.Entry<String, String> header : headers.entrySet()) {
			builder.addHeader(header.getKey(), header.getValue());
		}
		// A raw body wins over parameters for any method but GET, and with GET it is dropped. Its
		// media type is the Content-Type header when set under that exact name, else plain UTF-8
		// text.
		if (body != null && method != GET) {
			String type = headers.containsKey("Content-Type") ? headers.get("Content-Type") : "text/plain; charset=utf-8";
			builder.post(RequestBody.create(body, MediaType.parse(type)));
		} else if (method == POST) {
			FormBody.Builder form = new FormBody.Builder();
			for (String[] param : bodyParams) {
				form.add(param[0], param[1]);
			}
			builder.post(form.build());
		} else if (method == MULTIPART) {
			// An entity given by setEntity gets the parameters appended to it and its type set to
			// form data; OkHttp refuses to build a multipart body with no parts.
			MultipartBody.Builder multipart = entity != null ? entity : new MultipartBody.Builder();
			multipart.setType(MultipartBody.FORM);
			for (String[] param : bodyParams) {
				multipart.addFormDataPart(param[0], param[1]);
			}
			builder.post(multipart.build());
		}
		// With no body set, either because the method is GET or because it is a number other than
		// POST and MULTIPART, OkHttp sends the call as a GET.
		OkHttpClient requestClient = client;
		if (timeout > 0) {
			// The derived client shares the pool of the shared one; the same timeout in
			// milliseconds applies to connect, read and write.
			requestClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
					.readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
		}
		try {
			return new Response(requestClient.newCall(builder.build()).execute());
		} catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
			throw new MowblySSLCertificateException(e.getMessage());
		} catch (IOException e) {
			// OkHttp may wrap a failed certificate check in a plain IOException, and its cause
			// tells it apart from other network errors.
			if (e.getCause() instanceof CertificateException) {
				throw new MowblySSLCertificateException(e.getMessage());
			}
			throw e;
		}
	}
}
