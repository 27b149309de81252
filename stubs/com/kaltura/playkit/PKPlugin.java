// Stand-in for the player SDK's plugin type: only the factory, named, that the app registers or configures.
package com.kaltura.playkit;

public abstract class PKPlugin {
    public interface Factory {
        String getName();
    }
}
