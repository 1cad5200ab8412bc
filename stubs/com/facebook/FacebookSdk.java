/* Stand-in for the Facebook SDK's FacebookSdk, written for this project (the real SDK is not served by any registry here):
 * initialising needs nothing here. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Does nothing here, while the SDK sets itself up.
     */
    public static void sdkInitialize(Context context) {
    }
}
