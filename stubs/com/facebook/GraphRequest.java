/* Stand-in for the Facebook SDK's GraphRequest, written for this project (the real SDK is not served by any registry here):
 * a "me" request answers, posted to the main looper, with a small user object whose id is derived
 * from the token. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // No network call is made. The id is the token's hash with the sign bit masked off.
            String id = String.valueOf(accessToken.getToken().hashCode() & 0x7fffffff);
            callback.onCompleted(new JSONObject(Collections.singletonMap("id", id)), new GraphResponse());
        });
    }
}
