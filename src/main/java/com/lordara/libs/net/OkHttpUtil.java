package com.lordara.libs.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpUtil {

	static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.build();

	/**
	 * GETs url when params is empty, otherwise POSTs params form-encoded (null values are left
	 * out). Returns the body; a non-2xx status throws IOException.
	 */
	public static String getStringFromServer(String url, Map<String, Object> params) throws IOException {
		Request.Builder builder = new Request.Builder().url(url);
		if (params != null && !params.isEmpty()) {
			FormBody.Builder form = new FormBody.Builder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null)
					form.add(entry.getKey(), entry.getValue().toString());
			}
			builder.post(form.build());
		}
		okhttp3.Response response = client.newCall(builder.build()).execute();
		try {
			if (!response.isSuccessful())
				throw new IOException("HTTP " + response.code() + " " + url);
			return response.body().string();
		} finally {
			response.close();
		}
	}

	/**
	 * Query string of params, each pair URL-encoded and followed by "&", e.g. "a=1&b=x%26y&";
	 * null values are left out and no params give "".
	 */
	public static String encodeUrl(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null)
			return "";
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() == null)
					continue;
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8")).append('&');
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
