// Stand-in for the media API client's quiz download formats, with their protocol values.
package com.kaltura.client.enums;

public enum QuizOutputType implements EnumValue {
    PDF(1);

    private final Integer mValue;

    QuizOutputType(Integer value) {
        mValue = value;
    }

    @Override
    public Integer getValue() {
        return mValue;
    }
}
