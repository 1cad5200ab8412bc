/* Stand-in for Google Mobile Ads' AdRequest, written for this project (the real SDK is not served by
 * any registry here): an empty request that lets the app's code run. */
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
