// Stand-in for Baidu's OCR SDK: the token of a session (the local engine needs no sign-in).
package com.baidu.ocr.sdk.model;

public class AccessToken {
    public final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
