// Stand-in for the YouTube player API's (8.x) controller of the player's own controls.
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

public interface PlayerUIController {
    void showBufferingProgress(boolean show);

    void showPlayPauseButton(boolean show);

    void showVideoTitle(boolean show);

    void showDuration(boolean show);

    void showYouTubeButton(boolean show);

    void showSeekBar(boolean show);

    void showCurrentTime(boolean show);

    void showFullscreenButton(boolean show);
}
