// Stand-in for the player SDK's video track.
package com.kaltura.playkit.player;

public class VideoTrack extends BaseTrack {
    private final long mBitrate;

    public VideoTrack(String uniqueId, long bitrate) {
        super(uniqueId);
        mBitrate = bitrate;
    }

    public long getBitrate() {
        return mBitrate;
    }
}
