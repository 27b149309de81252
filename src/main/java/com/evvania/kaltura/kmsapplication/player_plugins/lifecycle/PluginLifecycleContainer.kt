/*
 * Groups PluginLifecycle objects in a set and acts as one of them: each lifecycle call is passed
 * to every held plugin, in the backing set's iteration order, which a HashSet does not fix. Set
 * operations go straight to the backing set.
 */
package com.evvania.kaltura.kmsapplication.player_plugins.lifecycle

class PluginLifecycleContainer(
    val plugins: MutableSet<PluginLifecycle> = HashSet()
) : MutableSet<PluginLifecycle> by plugins, PluginLifecycle{

    override val size: Int
        get() = plugins.size

    fun addAll(vararg plugins: PluginLifecycle) {
        addAll(plugins.toList())
    }

    override fun onApplicationPaused() {
        plugins.forEach {
            it.onApplicationPaused()
        }
    }

    override fun onApplicationResumed() {
        plugins.forEach {
            it.onApplicationResumed()
        }
    }

    override fun onDestroy() {
        plugins.forEach {
            it.onDestroy()
        }
    }

}
