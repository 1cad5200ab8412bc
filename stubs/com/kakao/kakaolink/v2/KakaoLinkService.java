/* Stand-in for the Kakao SDK's KakaoLinkService, written for this project (the real SDK is not served by any registry here):
 * sendDefault hands the template, as JSON in a kakaolink://send URI, to the messenger app by an
 * ACTION_VIEW intent, and reports a failure when no app takes that intent. Callbacks run synchronously. */
package com.kakao.kakaolink.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.kakao.message.template.FeedTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import org.json.JSONException;

public class KakaoLinkService {

    private static KakaoLinkService instance;

    public static KakaoLinkService getInstance() {
        if (instance == null) {
            instance = new KakaoLinkService();
        }
        return instance;
    }

    public void sendDefault(Context context, FeedTemplate template, ResponseCallback<KakaoLinkResponse> callback) {
        String json;
        try {
            json = template.toJSONObject().toString();
        } catch (JSONException e) {
            callback.onFailure(new ErrorResult(e.getMessage()));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://send?template_json=" + Uri.encode(json)));
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            callback.onFailure(new ErrorResult("KakaoTalk is not installed"));
            return;
        }
        context.startActivity(intent);
        callback.onSuccess(new KakaoLinkResponse());
    }
}
