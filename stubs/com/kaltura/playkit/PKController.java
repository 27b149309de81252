// Stand-in for the player SDK's controller type (what KalturaPlayer.getController gives).
package com.kaltura.playkit;

public interface PKController {
}
