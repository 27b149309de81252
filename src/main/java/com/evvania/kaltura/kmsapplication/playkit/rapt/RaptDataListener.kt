/*
 * Receives the result of a RAPT data load: either the parsed RaptDataResponse or a failure that
 * carries no details.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt

import com.evvania.kaltura.kmsapplication.data.rapt.RaptDataResponse

interface RaptDataListener {

    fun onRaptDataLoaded(raptDataResponse: RaptDataResponse)
    fun onRaptDataFailed()
}
