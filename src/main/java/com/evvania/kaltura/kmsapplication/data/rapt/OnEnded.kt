/*
 * Pairs a node's end action type string with its Payload.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

data class OnEnded (

    @SerializedName("type")
    val type: String,

    @SerializedName("payload")
    val payload: Payload
)
