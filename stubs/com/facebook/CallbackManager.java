/* Stand-in for the Facebook SDK's CallbackManager, written for this project (the real SDK is not served by any registry here):
 * the host activity passes its activity results here so registered callbacks hear them. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
