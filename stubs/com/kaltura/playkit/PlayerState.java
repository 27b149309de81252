// Stand-in for the player SDK's player states, as the player stand-in reports them.
package com.kaltura.playkit;

public enum PlayerState {
    IDLE, READY
}
