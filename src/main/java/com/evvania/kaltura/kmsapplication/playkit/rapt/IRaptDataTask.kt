/*
 * Runs a RAPT data load that reports to a RaptDataListener, or cancels it.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt

interface IRaptDataTask {
    fun execute(listener: RaptDataListener)
    fun cancel()
}
