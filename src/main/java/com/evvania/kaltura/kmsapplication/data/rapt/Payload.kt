/*
 * Holds the destination, Long start offset and href that both OnClick and OnEnded carry.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

data class Payload (

    @SerializedName("destination")
    val destination: String,

    @SerializedName("startFrom")
    val startFrom: Long,

    @SerializedName("href")
    val href: String
)
