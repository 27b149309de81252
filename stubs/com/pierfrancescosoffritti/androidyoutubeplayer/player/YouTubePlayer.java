// Stand-in for the YouTube player API's (8.x) player, as the app drives it.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    void cueVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void setVolume(int volumePercent);

    void seekTo(float seconds);

    boolean addListener(YouTubePlayerListener listener);
}
