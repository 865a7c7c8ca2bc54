package com.lordara.lordara.bean;

/**
 * An access or refresh token as the server returns it; key is the token text.
 */
public class UserTokenInfo {
    private String key;

    public String getKey() {
        return key;
    }
}
