package com.evvania.kaltura.kmsapplication.activities

import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

/**
 * A long title ends in an ellipsis instead of being cut off.
 */
fun Toolbar.ellipsizeTitle() {
    for (i in 0 until childCount) {
        (getChildAt(i) as? TextView)?.apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
        }
    }
}
