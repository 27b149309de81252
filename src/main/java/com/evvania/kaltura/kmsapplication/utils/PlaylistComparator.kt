package com.evvania.kaltura.kmsapplication.utils

import com.evvania.kaltura.kmssdk.Models.KMSPlaylist

import java.text.Collator
import java.util.Comparator

/**
 * Comparator that compares two KMSPlaylist objects by name in natural order
 * (digit runs compared numerically), sorting null or blank names first.
 */
class PlaylistComparator(private val reversed: Boolean = false) : Comparator<KMSPlaylist> {

    private val collator = Collator.getInstance()

    override fun compare(playlist1: KMSPlaylist, playlist2: KMSPlaylist): Int {
        // Swapping the operands when reversed inverts the whole order, so blank names then sort
        // last instead of first.
        val name1 = (if (reversed) playlist2.name else playlist1.name)?.trim { it <= ' ' }
        val name2 = (if (reversed) playlist1.name else playlist2.name)?.trim { it <= ' ' }

        if (name1 == null || name1.isEmpty()) {
            return if (name2 == null || name2.isEmpty()) 0 else -1
        } else if (name2 == null || name2.isEmpty()) {
            return 1
        }

        // Spaces are removed so "Part 2" and "Part2" split into the same chunks.
        val str1 = name1.trim { it <= ' ' }.replace(" ", "")
        val str2 = name2.trim { it <= ' ' }.replace(" ", "")

        var thisMarker = 0
        var thatMarker = 0
        val s1Length = str1.length
        val s2Length = str2.length

        while (thisMarker < s1Length && thatMarker < s2Length) {
            val thisChunk = slice(str1, thisMarker)
            thisMarker += thisChunk.length

            val thatChunk = slice(str2, thatMarker)
            thatMarker += thatChunk.length

            // If both chunks contain numeric characters, sort them numerically
            val result: Int
            if (Character.isDigit(thisChunk[0]) && Character.isDigit(thatChunk[0])) {
                // Digit runs compare by value, of any length, so "Part10" sorts after "Part9".
                result = thisChunk.toBigInteger().compareTo(thatChunk.toBigInteger())
            } else {
                result = collator.compare(thisChunk, thatChunk)
            }

            if (result != 0)
                return result
        }

        // When all chunks tie, the shorter string comes first. For example, "a1" comes before
        // "a01", since 1 and 01 parse equal.
        return Integer.signum(s1Length - s2Length)
    }

    // Returns the run of digits starting at marker, or the single non-digit character there
    private fun slice(str: String, marker: Int): String {
        val slice = StringBuilder()
        if (Character.isDigit(str[marker])) {
            var i = marker
            while (i < str.length && Character.isDigit(str[i])) {
                slice.append(str[i])
                i++
            }
        } else {
            slice.append(str[marker])
        }
        return slice.toString()
    }
}
