// Stand-in for the media API client's filter of annotation cue points.
package com.kaltura.client.types;

public class AnnotationFilter extends CuePointFilter {
}
