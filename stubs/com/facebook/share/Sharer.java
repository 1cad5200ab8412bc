/* Stand-in for the Facebook SDK's Sharer, written for this project (the real SDK is not served by any registry here):
 * holds the share result type. */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
