/* Stand-in for the Kakao SDK's FeedTemplate, written for this project (the real SDK is not served by any registry here):
 * a feed template of one content object, which KakaoLinkService sends as JSON. */
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedTemplate {

    private final ContentObject content;

    private FeedTemplate(ContentObject content) {
        this.content = content;
    }

    public static Builder newBuilder(ContentObject content) {
        return new Builder(content);
    }

    public JSONObject toJSONObject() throws JSONException {
        return content.toJSONObject();
    }

    public static class Builder {
        private final ContentObject content;

        private Builder(ContentObject content) {
            this.content = content;
        }

        public FeedTemplate build() {
            return new FeedTemplate(content);
        }
    }
}
