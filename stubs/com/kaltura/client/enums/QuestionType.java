// Stand-in for the media API client's quiz question kinds, with their protocol values.
package com.kaltura.client.enums;

public enum QuestionType implements EnumValue {
    MULTIPLE_CHOICE_ANSWER(1),
    TRUE_FALSE(2),
    REFLECTION_POINT(3),
    MULTIPLE_ANSWER_QUESTION(4),
    FILL_IN_BLANK(5),
    OPEN_QUESTION(8);

    private final Integer mValue;

    QuestionType(Integer value) {
        mValue = value;
    }

    @Override
    public Integer getValue() {
        return mValue;
    }
}
