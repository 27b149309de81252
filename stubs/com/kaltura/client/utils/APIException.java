// Stand-in for the media API client's error: the API's error code and message.
package com.kaltura.client.utils;

public class APIException extends Exception {
    private final String mCode;

    public APIException(String code, String message) {
        super(message);
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
