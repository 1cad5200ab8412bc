/* Stand-in for the Kakao SDK's ContentObject, written for this project (the real SDK is not served by any registry here):
 * the title, image, description and link of a template. */
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentObject {

    private final String title;
    private final String imageUrl;
    private final LinkObject link;
    private int imageWidth;
    private int imageHeight;
    private String description;

    private ContentObject(String title, String imageUrl, LinkObject link) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.link = link;
    }

    public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
        return new Builder(new ContentObject(title, imageUrl, link));
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("image_url", imageUrl);
        json.put("image_width", imageWidth);
        json.put("image_height", imageHeight);
        json.put("description", description);
        json.put("link", link.toJSONObject());
        return json;
    }

    public static class Builder {
        private final ContentObject content;

        private Builder(ContentObject content) {
            this.content = content;
        }

        public Builder setImageWidth(int imageWidth) {
            content.imageWidth = imageWidth;
            return this;
        }

        public Builder setImageHeight(int imageHeight) {
            content.imageHeight = imageHeight;
            return this;
        }

        public Builder setDescrption(String description) {
            content.description = description;
            return this;
        }

        public ContentObject build() {
            return content;
        }
    }
}
