/*
 * Gson target wrapping a single Base value read from the "base" key.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

data class Style(
    @SerializedName("base") val base: Base
)
