// Stand-in for Qiniu's upload client (com.qiniu:qiniu-android-sdk). Qiniu's hosts can't be had and
// the served client can't be pointed elsewhere from one place (its zone asks Qiniu's own host
// where to upload), so this posts the file as a form upload (multipart fields token, key, file)
// to the host the system property "lordara.server" names (the backend stand-in stores it there;
// without it, Qiniu's upload host). The post runs on a background thread; the handler is called
// on the main thread, with status 200 and the host's JSON answer, or the failure.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UploadManager {
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).build();

    public void put(File file, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        if (file == null || !file.isFile()) {
            done(handler, key, new ResponseInfo(ResponseInfo.INVALID_FILE, "file unreadable: " + file), null);
            return;
        }
        upload(RequestBody.create(OCTET, file), file.getName(), key, token, handler, options);
    }

    public void put(byte[] data, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        upload(RequestBody.create(OCTET, data), key == null ? "data" : key, key, token, handler, options);
    }

    private void upload(final RequestBody content, final String fileName, final String key, final String token,
            final UpCompletionHandler handler, final UploadOptions options) {
        new Thread("upload " + key) {
            @Override
            public void run() {
                if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                    done(handler, key, new ResponseInfo(ResponseInfo.CANCELLED, "cancelled by user"), null);
                    return;
                }
                MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("token", token == null ? "" : token);
                if (key != null) {
                    body.addFormDataPart("key", key);
                }
                body.addFormDataPart("file", fileName, content);
                String url = System.getProperty("lordara.server", "https://upload.qiniup.com") + "/";
                try (Response response = CLIENT.newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
                    String text = response.body().string();
                    JSONObject json = text.startsWith("{") ? new JSONObject(text) : null;
                    String error = response.isSuccessful() ? null : json != null ? json.optString("error", text) : text;
                    done(handler, key, new ResponseInfo(response.code(), error), response.isSuccessful() ? json : null);
                } catch (Exception e) {
                    done(handler, key, new ResponseInfo(ResponseInfo.NETWORK_ERROR, String.valueOf(e)), null);
                }
            }
        }.start();
    }

    private static void done(final UpCompletionHandler handler, final String key, final ResponseInfo info, final JSONObject res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, res);
            }
        });
    }
}
