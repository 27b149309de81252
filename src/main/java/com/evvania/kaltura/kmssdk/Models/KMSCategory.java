package com.evvania.kaltura.kmssdk.Models;

/**
 * A gallery (category) of the portal. The app only hands it on to the entry list it came from.
 */
public class KMSCategory {
}
