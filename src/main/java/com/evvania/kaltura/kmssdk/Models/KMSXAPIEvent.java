/*
 * Builds an xAPI event through typed setters and getters over the parent's paramsMap. Each one
 * stores or reads a String under a fixed key that is also the query parameter's name, so callers
 * set only the fields an event needs.
 */
package com.evvania.kaltura.kmssdk.Models;

/**
 * An xAPI event sent to the portal. Each field is kept as a query parameter under its own name, so
 * getUrlParams() gives the event's query string.
 */
public class KMSXAPIEvent extends KMSUrlParamsBuilder {

    public String getEventType() {
        // The cast assumes the value under this key is a String, which holds as long as only the
        // setters here write these keys.
        return (String) paramsMap.get("eventType");
    }

    public void setEventType(String eventType) {
        paramsMap.put("eventType", eventType);
    }

    public String getUserId() {
        return (String) paramsMap.get("userId");
    }

    public void setUserId(String userId) {
        paramsMap.put("userId", userId);
    }

    public String getCurrentTime() {
        return (String) paramsMap.get("currentTime");
    }

    /**
     * Times, points, rates and percentages are kept as text, so the caller formats the number
     * before setting it.
     */
    public void setCurrentTime(String currentTime) {
        paramsMap.put("currentTime", currentTime);
    }

    public String getEntryId() {
        return (String) paramsMap.get("entryId");
    }

    public void setEntryId(String entryId) {
        paramsMap.put("entryId", entryId);
    }

    public String getCategoryId() {
        return (String) paramsMap.get("categoryId");
    }

    public void setCategoryId(String categoryId) {
        paramsMap.put("categoryId", categoryId);
    }

    public String getPlayStartingPoint() {
        return (String) paramsMap.get("playStartingPoint");
    }

    public void setPlayStartingPoint(String playStartingPoint) {
        paramsMap.put("playStartingPoint", playStartingPoint);
    }

    public String getPlayEndingPoint() {
        return (String) paramsMap.get("playEndingPoint");
    }

    public void setPlayEndingPoint(String playEndingPoint) {
        paramsMap.put("playEndingPoint", playEndingPoint);
    }

    public String getPlaybackRate() {
        return (String) paramsMap.get("playbackRate");
    }

    public void setPlaybackRate(String playbackRate) {
        paramsMap.put("playbackRate", playbackRate);
    }

    public String getPlayPercentage() {
        return (String) paramsMap.get("playPercentage");
    }

    public void setPlayPercentage(String playPercentage) {
        paramsMap.put("playPercentage", playPercentage);
    }

    public String getQuizUserEntryId() {
        return (String) paramsMap.get("quizUserEntryId");
    }

    public void setQuizUserEntryId(String quizUserEntryId) {
        paramsMap.put("quizUserEntryId", quizUserEntryId);
    }
}
