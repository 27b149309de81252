// Stand-in for the media API client's cue point filter (base of the filters by cue point kind).
package com.kaltura.client.types;

public class CuePointFilter extends ObjectBase {
    public void entryIdIn(String entryIdIn) {
        set("entryIdIn", entryIdIn);
    }

    public void setEntryIdIn(String entryIdIn) {
        set("entryIdIn", entryIdIn);
    }

    public void tagsLike(String tagsLike) {
        set("tagsLike", tagsLike);
    }
}
