package com.evvania.kaltura.kmsapplication.player_plugins.lifecycle

import com.kaltura.playkit.PKEvent

/**
 * Internal messaging bus to allow plugin with different purposes to lay back and dont know about each other
 * It is important to note all code runs on the same thread!
 */
class PluginMessageBus {

    /**
     * A set, so a listener registered twice still gets each event once.
     */
    private val listeners = HashSet<Listener>()

    /**
     * Listeners are called one after another on the posting thread, in no fixed order. A copy is
     * walked, so a listener may register or unregister listeners from its callback.
     */
    fun post(event: PKEvent){
        listeners.toList().forEach { listener ->
            listener.onEvent(event)
        }
    }

    fun registerListener(listener : Listener){
        listeners.add(listener)
    }

    fun unregisterListener(listener : Listener){
        listeners.remove(listener)
    }

    interface Listener{
        fun onEvent(event: PKEvent)
    }
}
