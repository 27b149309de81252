// Stand-in for the media API client's user entry states, with their protocol values.
package com.kaltura.client.enums;

public enum UserEntryStatus implements EnumValue {
    ACTIVE("1"),
    QUIZ_SUBMITTED("quiz.3");

    private final String mValue;

    UserEntryStatus(String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
