/* Stand-in for Google Mobile Ads' AdListener, written for this project (the real SDK is not served by
 * any registry here): empty callbacks for the app to override. */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
