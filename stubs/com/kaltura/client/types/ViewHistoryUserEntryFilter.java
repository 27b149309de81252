// Stand-in for the media API client's filter of view history user entries.
package com.kaltura.client.types;

public class ViewHistoryUserEntryFilter extends UserEntryFilter {
}
