// Stand-in for the media API client's answer a question offers.
package com.kaltura.client.types;

public class OptionalAnswer extends ObjectBase {
    public String getKey() {
        return get("key", String.class);
    }

    public String getText() {
        return get("text", String.class);
    }

    public Boolean getIsCorrect() {
        return get("isCorrect", Boolean.class);
    }
}
