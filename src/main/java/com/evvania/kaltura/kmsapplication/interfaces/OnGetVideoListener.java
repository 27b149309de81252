/*
 * Single-method callback that hands a Uri to whoever implements it.
 */
package com.evvania.kaltura.kmsapplication.interfaces;

import android.net.Uri;

public interface OnGetVideoListener {
    void onGetMediaFinished(Uri uri);
}
