// Stand-in for the media API client's thumb cue point kinds, with their protocol values.
package com.kaltura.client.enums;

public enum ThumbCuePointSubType implements EnumValue {
    SLIDE(1),
    CHAPTER(2);

    private final Integer mValue;

    ThumbCuePointSubType(Integer value) {
        mValue = value;
    }

    @Override
    public Integer getValue() {
        return mValue;
    }
}
