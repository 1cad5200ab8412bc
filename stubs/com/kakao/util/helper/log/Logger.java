/* Stand-in for the Kakao SDK's Logger, written for this project (the real SDK is not served by any registry here):
 * errors go to android.util.Log. */
package com.kakao.util.helper.log;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void e(String message) {
        Log.e("Kakao", message);
    }
}
