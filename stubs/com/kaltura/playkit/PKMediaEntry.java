// Stand-in for the player SDK's media entry: id, sources, duration (ms), type and 360 flag.
package com.kaltura.playkit;

import java.util.List;

public class PKMediaEntry {
    /**
     * Only Unknown and Live exist in this stub; the SDK's enum also has Vod and DvrLive.
     */
    public enum MediaEntryType { Unknown, Live }

    private String mId;
    private List<PKMediaSource> mSources;
    private long mDuration;
    private MediaEntryType mMediaType;
    private boolean mIsVRMediaType;

    public PKMediaEntry setId(String id) {
        mId = id;
        return this;
    }

    public String getId() {
        return mId;
    }

    public PKMediaEntry setSources(List<PKMediaSource> sources) {
        mSources = sources;
        return this;
    }

    public List<PKMediaSource> getSources() {
        return mSources;
    }

    public PKMediaEntry setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public PKMediaEntry setMediaType(MediaEntryType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    public MediaEntryType getMediaType() {
        return mMediaType;
    }

    public PKMediaEntry setIsVRMediaType(boolean isVRMediaType) {
        mIsVRMediaType = isVRMediaType;
        return this;
    }

    public boolean isVRMediaType() {
        return mIsVRMediaType;
    }
}
