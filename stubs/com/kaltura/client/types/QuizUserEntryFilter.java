// Stand-in for the media API client's filter of quiz user entries.
package com.kaltura.client.types;

public class QuizUserEntryFilter extends UserEntryFilter {
}
