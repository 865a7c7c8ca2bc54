/*
 * Sends text parameters and files as one multipart/form-data POST through a shared OkHttp client
 * and returns the body as a string. Null parameter values are skipped. Each file's content type is
 * guessed from its name.
 */
package com.lordara.libs.net.upload;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * multipart/form-data 上传：参数为文本字段，每个 FileInfo 为一个文件字段
 */
public class PostFile {
	private static PostFile instance;
	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(120, TimeUnit.SECONDS)
			.build();

	public static synchronized PostFile getInstance() {
		if (instance == null)
			instance = new PostFile();
		return instance;
	}

	/** Posts params and files to url and returns the body; a non-2xx status throws IOException. */
	public String post(String url, Map<String, Object> params, FileInfo... files) throws IOException {
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null)
					body.addFormDataPart(entry.getKey(), entry.getValue().toString());
			}
		}
		// With no files the body holds only the text fields.
		for (FileInfo info : files) {
			// A name with an unknown extension gives null here, and such files are sent as
			// application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(info.file.getName());
			body.addFormDataPart(info.name, info.file.getName(), RequestBody.create(
					MediaType.parse(type != null ? type : "application/octet-stream"), info.file));
		}
		okhttp3.Response response = client.newCall(new Request.Builder().url(url).post(body.build()).build()).execute();
		try {
			if (!response.isSuccessful())
				throw new IOException("HTTP " + response.code() + " " + url);
			return response.body().string();
		} finally {
			// Closing in finally frees the connection whether the status check throws or the body
			// is read.
			response.close();
		}
	}
}
