// Stand-in for the media API client's view history states, with their protocol values.
package com.kaltura.client.enums;

public enum UserEntryExtendedStatus implements EnumValue {
    VIEWED("viewHistory.VIEWED"),
    PLAYBACK_COMPLETE("viewHistory.PLAYBACK_COMPLETE");

    private final String mValue;

    UserEntryExtendedStatus(String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
