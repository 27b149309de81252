/*
 * Builds xAPI analytics events for category views, likes, quiz completions, publishing, unlisting
 * and uploads, each stamped with the send time as an epoch-millisecond string. Every public sender
 * fills a KMSXAPIEvent and passes it to sendAnalyticsEvent, which forwards it to the SDK events
 * controller only while the SDK config has xAPI enabled. Category ids go through
 * isValidCategoryId: some senders drop the whole event when it fails, while others just leave the
 * category out.
 */
package com.evvania.kaltura.kmsapplication.utils

import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSXAPIEvent

object XAPIManager {

    fun sendCategoryViewEvent(categoryId: String) {
        // An invalid id sends nothing at all, unlike the like and quiz events, which still go out.
        if (isValidCategoryId(categoryId)) {
            val event = KMSXAPIEvent().apply {
                eventType = "categoryView"
                this.categoryId = categoryId
                currentTime = getCurrentTime()
            }
            sendAnalyticsEvent(event)
        }
    }

    fun sendLikeEntryEvent(entryId: String, categoryId: String?) {
        val event = KMSXAPIEvent().apply {
            eventType = "entryLike"
            this.entryId = entryId
            // A null or non-numeric category is left unset, but the event is still sent.
            if (isValidCategoryId(categoryId))
                this.categoryId = categoryId
            currentTime = getCurrentTime()
        }
        sendAnalyticsEvent(event)
    }


    fun sendQuizSubmitEvent(entryId: String, quizUserEntryID: String, categoryId: String?) {
        val event = KMSXAPIEvent().apply {
            eventType = "quizComplete"
            this.entryId = entryId
            this.quizUserEntryId = quizUserEntryID
            if (isValidCategoryId(categoryId))
                this.categoryId = categoryId
            currentTime = getCurrentTime()
        }
        sendAnalyticsEvent(event)
    }


    fun sendPublishEntryEvent(
        entryId: String,
        addedChannels: ArrayList<String>,
        addedCategories: ArrayList<String>
    ) {
        // Each channel and category gets its own event, so an id present in both lists is sent
        // twice.
        for (categoryId in addedChannels) {
            sendPublishEntryEvent(entryId, categoryId)
        }
        for (categoryId in addedCategories) {
            sendPublishEntryEvent(entryId, categoryId)
        }

    }


    private fun sendPublishEntryEvent(entryId: String, categoryId: String) {
        // Ids that fail validation are skipped without notice, and the rest of the loop continues.
        if (isValidCategoryId(categoryId)) {
            val event = KMSXAPIEvent().apply {
                eventType = "entryPublish"
                this.entryId = entryId
                this.categoryId = categoryId
                currentTime = getCurrentTime()
            }
            sendAnalyticsEvent(event)
        }
    }

    fun sendUnlistEntryEvent(entryId: String) {
        val event = KMSXAPIEvent().apply {
            eventType = "entryUnlisted"
            this.entryId = entryId
            currentTime = getCurrentTime()
        }
        sendAnalyticsEvent(event)
    }

    fun sendUploadEntryEvent(entryId: String) {
        val event = KMSXAPIEvent().apply {
            eventType = "entryUpload"
            this.entryId = entryId
            currentTime = getCurrentTime()
        }
        sendAnalyticsEvent(event)
    }

    fun isValidCategoryId(categoryId: String?): Boolean {
        // For example, "123" passes, "-5" parses but fails the leading-digit check, and
        // "99999999999" fails because it overflows Int.
        return !categoryId.isNullOrEmpty() && categoryId.toIntOrNull() != null && Character.isDigit(
            categoryId[0]
        )
    }

    // Current time as epoch milliseconds
    private fun getCurrentTime(): String {
        return System.currentTimeMillis().toString()
    }

    private fun sendAnalyticsEvent(event: KMSXAPIEvent) {
        // The flag is read on every send, so events raised while xAPI is disabled are dropped, not
        // queued.
        if (KMS.getInstance(KMSApplication.get()).config.isXAPIEnabled) {
            KMS.getInstance(KMSApplication.get()).eventsController.sendXAPIEvent(event)
        }
    }
}
