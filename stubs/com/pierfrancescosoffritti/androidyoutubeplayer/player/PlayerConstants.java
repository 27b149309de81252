// Stand-in for the YouTube player API's (8.x) player states and errors.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState { UNSTARTED, VIDEO_CUED, PLAYING, PAUSED, ENDED }

    public enum PlayerError { INVALID_PARAMETER_IN_REQUEST }
}
