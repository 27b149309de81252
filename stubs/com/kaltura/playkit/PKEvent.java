// Stand-in for the player SDK's event interface: what the player stand-in fires and the app's plugins post.
package com.kaltura.playkit;

public interface PKEvent {
    Enum eventType();

    interface Listener<E extends PKEvent> {
        void onEvent(E event);
    }
}
