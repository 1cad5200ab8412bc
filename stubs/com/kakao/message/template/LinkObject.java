/* Stand-in for the Kakao SDK's LinkObject, written for this project (the real SDK is not served by any registry here):
 * the web, mobile web and app links of a template. */
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkObject {

    private String webUrl;
    private String mobileWebUrl;
    private String androidExecutionParams;

    public static Builder newBuilder() {
        return new Builder();
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("web_url", webUrl);
        json.put("mobile_web_url", mobileWebUrl);
        json.put("android_execution_params", androidExecutionParams);
        return json;
    }

    public static class Builder {
        private final LinkObject link = new LinkObject();

        public Builder setWebUrl(String webUrl) {
            link.webUrl = webUrl;
            return this;
        }

        public Builder setMobileWebUrl(String mobileWebUrl) {
            link.mobileWebUrl = mobileWebUrl;
            return this;
        }

        public Builder setAndroidExecutionParams(String androidExecutionParams) {
            link.androidExecutionParams = androidExecutionParams;
            return this;
        }

        public LinkObject build() {
            return link;
        }
    }
}
