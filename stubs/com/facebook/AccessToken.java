/* Stand-in for the Facebook SDK's AccessToken, written for this project (the real SDK is not served by any registry here):
 * a token string, and the current one set by the login stand-in. */
package com.facebook;

public class AccessToken {

    /**
     * Kept only in memory, unlike the SDK, which persists it.
     */
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
