/*
 * Callbacks a player plugin receives when the application pauses, resumes or is destroyed.
 */
package com.evvania.kaltura.kmsapplication.player_plugins.lifecycle

interface PluginLifecycle {
    fun onApplicationPaused()

    fun onApplicationResumed()

    fun onDestroy()
}
