/*
 * Turns a map of live-event fields into display values: a status, a localized label, a background
 * color and a formatted date line. All of these are worked out once, in the init block. It reads
 * "liveMessage" and picks a Status and label within the branch for "kwebcast" or "liveentry".
 * After that it builds eventDate from the start time, end time and time zone. getStartDate is used
 * only to build the "startsIn" countdown. If "liveMessage" is absent, every public field keeps its
 * default.
 */
package com.evvania.kaltura.kmsapplication.data

import android.content.Context
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class LiveStatusData(val context: Context, liveMap: HashMap<String, String>, duration: Int, type: String) {

    enum class Status {
        WEBCAST_RECORDED,
        WEBCAST_LIVE_NOW,
        WEBCAST_ENDED,
        WEBCAST_STARTING_SOON ,
        WEBCAST_STARTS_IN ,
        WEBCAST_CORRUPTED_MEDIA ,
        LIVE_ENRTY_LIVE_NOW ,
        LIVE_ENTRY_UPCOMING_EVENT ,
    }

    /**
     * These defaults stay when the map has no "liveMessage", or when type matches neither branch:
     * status live-now, an empty label and a gray background.
     */
    var eventStatus = Status.WEBCAST_LIVE_NOW
    var eventStatusString = ""
    var eventDate = ""
    /**
     * Red marks every live-now outcome, including messages that no branch recognizes.
     */
    private val liveColor = "#fc3536"
    var backgroundColor = "#333333"

    init {
        liveMap["liveMessage"]?.let {
            if (type == "kwebcast") {
                when (it) {
                    "recorded" -> {
                        // A recorded webcast shows its formatted duration in place of a word
                        // label.
                        eventStatusString = Utils.secondsToFormattedTime(duration)
                        eventStatus = Status.WEBCAST_RECORDED
                    }
                    "liveNow" -> {
                        backgroundColor = liveColor
                        eventStatusString = context.getString(R.string.live_now).format()
                        eventStatus = Status.WEBCAST_LIVE_NOW
                    }
                    "ended" -> {
                        eventStatusString = context.getString(R.string.ended).format()
                        eventStatus = Status.WEBCAST_ENDED
                    }
                    "startingSoon" -> {
                        eventStatusString = context.getString(R.string.starting_soon).format()
                        eventStatus = Status.WEBCAST_STARTING_SOON
                    }
                    "startsIn" -> {
                        // If the start time is missing or unparseable, passedString is empty and
                        // the label becomes the "starts in" text followed by one trailing space.
                        val date = getStartDate(liveMap["liveStartTime"])
                        val passedString = date?.let { Utils.getTimePassedFromDate(date, context) } ?: ""
                        val futureString = context.getString(R.string.starts_in).format()
                        eventStatusString = "$futureString $passedString"
                        eventStatus = Status.WEBCAST_STARTS_IN
                    }
                    "corruptedMedia" -> {
                        eventStatusString = context.getString(R.string.corrupted_media).format()
                        eventStatus = Status.WEBCAST_CORRUPTED_MEDIA
                    }
                    else -> {
                        backgroundColor = liveColor
                        eventStatusString = context.getString(R.string.live_now).format()
                        eventStatus = Status.WEBCAST_LIVE_NOW
                    }
                }
            } else if (type == "liveentry") {
                when (it) {
                    "liveNow" -> {
                        backgroundColor = liveColor
                        eventStatusString = context.getString(R.string.live_now).format()
                        eventStatus = Status.LIVE_ENRTY_LIVE_NOW
                    }
                    "upcomingEvent" -> {
                        eventStatusString = context.getString(R.string.upcoming_event).format()
                        eventStatus = Status.LIVE_ENTRY_UPCOMING_EVENT
                    }
                    else -> {
                        backgroundColor = liveColor
                        eventStatusString = context.getString(R.string.live_now).format()
                        eventStatus = Status.LIVE_ENRTY_LIVE_NOW
                    }
                }
            }

            // This runs for every type, so a type matched by neither branch still gets a date
            // while keeping the default status and label.
            eventDate = getEventDateFormatted(liveMap["liveStartTime"], liveMap["liveEndTime"], liveMap["liveStartTimeZone"])
        }
    }

    /**
     * Returns null for null input or for text that does not start with the full pattern,
     * milliseconds included. DateFormat.parse may ignore trailing text after a match.
     */
    private fun getStartDate(liveStartTime: String?): Date? {
        liveStartTime?.let {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            return try {
                simpleDateFormat.parse(liveStartTime)
            } catch (ex: ParseException) {
                null
            }
        }

        return null
    }

    /**
     * Returns the empty string unless both start and end parse. Otherwise it returns a weekday and
     * full-date line, then a 12-hour time range line.
     */
    private fun getEventDateFormatted(
            liveStartTime: String?,
            liveEndTime: String?,
            liveStartTimeZone: String?
    ): String {
        var concatedDatetime = ""

        if (liveStartTime != null && liveEndTime != null) {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            try {
                // Parsing and formatting both use the device default time zone, so clock times
                // come out as written. liveStartTimeZone is only appended as text and never
                // applied to the times.
                val startDate: Date = simpleDateFormat.parse(liveStartTime)
                val endDate: Date = simpleDateFormat.parse(liveEndTime)
                // Weekday and date come from the start only, so an event that ends on a later day
                // shows only its start day.
                val day = SimpleDateFormat("EEEE", Locale.US).format(startDate)
                val month = SimpleDateFormat("MMMM d, yyyy", Locale.US).format(startDate)
                val dateString = "$day, $month"

                // A 12-hour clock with a marker, so 14:05 becomes "02:05 PM" and 09:30 becomes
                // "09:30 AM".
                val df = SimpleDateFormat("hh:mm a", Locale.US)
                val startTimeString = df.format(startDate)
                val endTimeString = df.format(endDate)

                val concatedTime = "$startTimeString - $endTimeString"

                // Two lines: weekday and full date, then the time range followed by the start time
                // zone, when there is one.
                concatedDatetime = "$dateString\n$concatedTime ${liveStartTimeZone ?: ""}".trimEnd()
            } catch (ex: ParseException) {
                // Still the empty string here, because concatedDatetime is assigned only after
                // both parses succeed.
                return concatedDatetime
            }
        }

        return concatedDatetime
    }
}
