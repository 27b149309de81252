package com.evvania.kaltura.kmssdk.Models;

/**
 * Values of the analytics events' parameters.
 */
public class FlurryConstants {

    //Where in the app an event happened ("context" parameter)
    public enum Context {
        MY_SUBSCRIPTIONS_PAGE
    }
}
