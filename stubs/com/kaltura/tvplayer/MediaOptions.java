// Stand-in for the player SDK's options that name a media to load.
package com.kaltura.tvplayer;

public abstract class MediaOptions {
}
