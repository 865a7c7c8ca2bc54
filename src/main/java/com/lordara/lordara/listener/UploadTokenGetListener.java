/*
 * Callback interface that hands back a token together with a file name, a URL and an integer.
 */
package com.lordara.lordara.listener;

public interface UploadTokenGetListener {
    void onGetToken(String token, String fileName, String url, int i);
}
