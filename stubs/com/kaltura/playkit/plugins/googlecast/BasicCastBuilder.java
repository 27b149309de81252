// Stand-in for the player SDK's cast media builder: keeps the player settings the cast device gets.
package com.kaltura.playkit.plugins.googlecast;

import com.google.android.gms.cast.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicCastBuilder<T extends BasicCastBuilder<T>> {
    public enum StreamType { VOD }

    private final JSONObject mCustomData = new JSONObject();
    private StreamType mStreamType;

    @SuppressWarnings("unchecked")
    protected T put(String key, Object value) {
        try {
            mCustomData.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return (T) this;
    }

    public T setMwEmbedUrl(String mwEmbedUrl) {
        return put("mwEmbedUrl", mwEmbedUrl);
    }

    public T setPartnerId(String partnerId) {
        return put("partnerId", partnerId);
    }

    public T setUiConfId(String uiConfId) {
        return put("uiConfId", uiConfId);
    }

    public T setStreamType(StreamType streamType) {
        mStreamType = streamType;
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    protected MediaInfo build(String contentId) {
        int streamType = mStreamType == StreamType.VOD ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_NONE;
        return new MediaInfo(contentId, streamType, mCustomData);
    }
}
