// Stand-in for the YouTube player API's (8.x) tracker: keeps the last reported state, second and duration.
package com.pierfrancescosoffritti.androidyoutubeplayer.utils;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class YouTubePlayerTracker extends AbstractYouTubePlayerListener {
    private PlayerConstants.PlayerState mState = PlayerConstants.PlayerState.UNSTARTED;
    private float mCurrentSecond;
    private float mVideoDuration;

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        mState = state;
    }

    @Override
    public void onCurrentSecond(float second) {
        mCurrentSecond = second;
    }

    @Override
    public void onVideoDuration(float duration) {
        mVideoDuration = duration;
    }

    public PlayerConstants.PlayerState getState() {
        return mState;
    }

    public float getCurrentSecond() {
        return mCurrentSecond;
    }

    public float getVideoDuration() {
        return mVideoDuration;
    }
}
