/* Stand-in for the Facebook SDK's FacebookAuthorizationException, written for this project (the real SDK is not served by any registry here). */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
