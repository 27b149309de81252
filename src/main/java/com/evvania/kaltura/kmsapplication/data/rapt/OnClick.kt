/*
 * Pairs a hotspot click action's type string with its Payload.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

data class OnClick (

    @SerializedName("type")
    val type: String,

    @SerializedName("payload")
    val payload: Payload
)
