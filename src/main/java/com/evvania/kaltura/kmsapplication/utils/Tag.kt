package com.evvania.kaltura.kmsapplication.utils

/**
 * A tag shown by TagView: its text and the text's colour as "#RRGGBB".
 */
class Tag(val text: String, val colorHex: String)
