// Stand-in for the media API client's filter of question cue points.
package com.kaltura.client.types;

public class QuestionCuePointFilter extends CuePointFilter {
}
