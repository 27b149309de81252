/*
 * Builds a "login" xAPI event with the given user id and the current epoch time in milliseconds as
 * a string, then sends it through the KMS events controller.
 */
package com.evvania.kaltura.kmssdk;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Models.KMSXAPIEvent;

public class XAPIUtils {

    /**
     * Includes the trailing '=', so callers find the user id as the text right after this key.
     */
    public static String XAPI_LOGIN_EVENT_PARAM_KEY = "xapi-user-login-done=";

    public static void sendLoginEvent(Context context, String userId){
        KMSXAPIEvent loginEvent = new KMSXAPIEvent();
        loginEvent.setEventType("login");
        loginEvent.setUserId(userId);
        loginEvent.setCurrentTime(String.valueOf(System.currentTimeMillis()));
        KMS.getInstance(context).getEventsController().sendXAPIEvent(loginEvent);
    }

}
