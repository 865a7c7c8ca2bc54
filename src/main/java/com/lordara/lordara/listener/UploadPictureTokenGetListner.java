/*
 * Callback interface that hands a single token string to its caller through onGetToken.
 */
package com.lordara.lordara.listener;

public interface UploadPictureTokenGetListner {
    void onGetToken(String token);
}
