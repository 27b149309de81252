// Stand-in for the media API client's filter of thumb cue points.
package com.kaltura.client.types;

public class ThumbCuePointFilter extends CuePointFilter {
}
