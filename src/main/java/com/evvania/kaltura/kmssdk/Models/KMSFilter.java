/*
 * Collects query parameters for listing and search requests in the inherited string-keyed map,
 * with typed setters and getters over fixed keys, and renders them through the base builder.
 * Numeric setters store their value as a decimal string, and the keyword setter URL-encodes before
 * storing. The base builder calls isCustomParamAppend for each map entry while building the
 * string. For the related-objects and include-fields keys, that hook writes the list values as
 * repeated key[]=value pairs. It then returns true, so the base builder does not append those two
 * keys a second time.
 */
package com.evvania.kaltura.kmssdk.Models;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KMSFilter extends KMSUrlParamsBuilder {
    public static final String PAGE = "page";
    public static final String PAGE_SIZE = "pageSize";
    public static final String SORT = "sort";
    public static final String SORT_BY = "sortBy";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String KEYWORD = "keyword";
    /**
     * Written by setEntry_id; ENTRYID below is a separate key written by setEntryId, and
     * getEntryId reads both.
     */
    public static final String ENTRY_ID = "entry_id";
    public static final String TAG = "tag";
    public static final String MEDIA_TYPE_PARAM = "mediatypeparam";
    public static final String CATEGORY_NAME = "categoryname";
    public static final String CATEGORY_ID = "categoryId";
    /**
     * Filled only through setIncludeFields and addIncludeFields, and written into the URL by
     * isCustomParamAppend rather than by the base builder.
     */
    private static final String INCLUDE_FIELDS = "includeFields";
    public static final String INCLUDE_RELATED_OBJECTS = "includeRelatedObjects";
    public static final String INCLUDE_FIELDS_ENTRIES = "entries";
    public static final String INCLUDE_FIELDS_IS_RECURSIVE = "recursive";
    public static final String INCLUDE_FIELDS_SUB_CHANNELS = "subchannels";
    public static final String INCLUDE_FIELDS_SUB_GALLERIES = "subgalleries";
    public static final String MEDIA_TYPE = "mediaType";
    public static final String MEDIA_COLLABORATION = "mediaCollaboration";
    public static final String ENTRYID = "entryid";
    public static final String CHAPTERS = "chapters";
    public static final String SLIDES = "slides";
    public static final String CAPTIONS = "captions";
    public static final String COMMENTS = "comments";
    public static final String METADATA = "metadata";
    public static final String FIELD = "fields";
    public static final String UNTIL = "until";

    public String getPage() {
        return (String) paramsMap.get(PAGE);
    }

    public String getPageSize() {
        return (String) paramsMap.get(PAGE_SIZE);
    }

    public String getSort() {
        return (String) paramsMap.get(SORT);
    }

    public String getStatus() {
        return (String) paramsMap.get(STATUS);
    }

    public String getType() {
        return (String) paramsMap.get(TYPE);
    }

    public String getKeyword() {
        return (String) paramsMap.get(KEYWORD);
    }

    public String getTag() {
        return (String) paramsMap.get(TAG);
    }

    public String getMediatypeparam() {
        return (String) paramsMap.get(MEDIA_TYPE_PARAM);
    }

    public String getMediaCollaboration() {
        return (String) paramsMap.get(MEDIA_COLLABORATION);
    }

    public String getCategoryname() {
        return (String) paramsMap.get(CATEGORY_NAME);
    }

    public String getCategoryid() {
        return (String) paramsMap.get(CATEGORY_ID);
    }

    /**
     * Returns the map field itself, so changes made through it show up in later URL builds.
     */
    public Map<String, Object> getParams() {
        return paramsMap;
    }

    /**
     * Stored as a string, e.g. page 3 becomes "3", so getPage can cast the value back to String.
     */
    public void setPage(int page) {
        paramsMap.put(PAGE, String.valueOf(page));
    }

    public void setUntil(int until) {
        paramsMap.put(UNTIL, String.valueOf(until));
    }

    public void removeUntil() {
        paramsMap.remove(UNTIL);
    }

    public void setPageSize(int pageSize) {
        paramsMap.put(PAGE_SIZE, String.valueOf(pageSize));
    }

    public void setSort(String sort) {
        paramsMap.put(SORT, sort);
    }

    public void setSortBy(String sortBy) {
        paramsMap.put(SORT_BY, sortBy);
    }

    public void setStatus(String status) {
        paramsMap.put(STATUS, status);
    }

    public void setType(String type) {
        paramsMap.put(TYPE, type);
    }

    public void setField(String fields) {
        paramsMap.put(FIELD, fields);
    }

    public void setKeyword(String keyword) {
        try {
            // URLEncoder turns "a b&c" into "a+b%26c", and getKeyword then returns that encoded
            // form; if UTF-8 is reported unsupported, the raw keyword is stored instead.
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        paramsMap.put(KEYWORD, keyword);
    }

    public void setTag(String tag) {
        paramsMap.put(TAG, tag);
    }

    public void setMediatypeparam(String mediatypeparam) {
        paramsMap.put(MEDIA_TYPE_PARAM, mediatypeparam);
    }

    public void setMediaCollaboration(String mediaCollaboration) {
        paramsMap.put(MEDIA_COLLABORATION, mediaCollaboration);
    }

    public void setCategoryname(String categoryname) {
        paramsMap.put(CATEGORY_NAME, categoryname);
    }

    public void setCategoryid(String categoryid) {
        paramsMap.put(CATEGORY_ID, categoryid);
    }

    public void setSearchIn(List<String> titles) {
        // Stored as given; isCustomParamAppend expands it into one includeRelatedObjects[] pair
        // per element.
        paramsMap.put(INCLUDE_RELATED_OBJECTS, titles);
    }

    public void setMediaType(List<String> mediaTypes) {
        // Expanded into mediaType[]=... pairs only by getEsearchUrlParams and only when the list
        // is an ArrayList; getUrlParams appends the list's toString text.
        paramsMap.put(MEDIA_TYPE, mediaTypes);
    }

    public void setEntry_id(String entryId) {
        paramsMap.put(ENTRY_ID, entryId);
    }

    public List<String> getSearchIn() {
        // An absent key or any non-List value yields a fresh empty list, so callers can iterate
        // without a null check; changes to that empty list are not stored.
        Object searchIn = paramsMap.get(INCLUDE_RELATED_OBJECTS);
        if (searchIn instanceof List<?>) {
            return (List<String>) searchIn;
        }

        return new ArrayList<>();
    }

    public List<String> getIncludeFields() {
        Object include = paramsMap.get(INCLUDE_FIELDS);

        if (include instanceof List<?>) {
            return (List<String>) include;
        }

        return new ArrayList<>();
    }

    public void setIncludeFields(List<String> fields) {
        paramsMap.put(INCLUDE_FIELDS, fields);
    }

    public String getEntryId() {
        String entryId = (String) paramsMap.get(ENTRY_ID);

        // entry_id takes precedence; when it is null or empty, the value under entryid is
        // returned, which may itself be null.
        if (TextUtils.isEmpty(entryId)) {
            entryId = (String) paramsMap.get(ENTRYID);
        }

        return entryId;
    }

    public void setEntryId(String value) {
        paramsMap.put(ENTRYID, value);
    }

    public void addIncludeFields(String include) {
        // Reuses the stored list and appends to it in place, creating one on first use; the put is
        // what stores a newly created list.
        ArrayList<String> includes = (ArrayList<String>) paramsMap.get(INCLUDE_FIELDS);

        if (includes == null) includes = new ArrayList<>();

        includes.add(include);

        paramsMap.put(INCLUDE_FIELDS, includes);
    }

    @Override
    protected boolean isCustomParamAppend(Map.Entry<String, Object> entry) {

        // Both branches re-read the list through the getters, so an entry whose value is not a
        // List writes nothing yet still returns true and is left out entirely. Example:
        // includeFields = [a, b] appends "&includeFields[]=a&includeFields[]=b".
        boolean isIncludeEntries = entry.getKey().equals(KMSFilter.INCLUDE_RELATED_OBJECTS);
        boolean isIncludeFields = entry.getKey().equals(KMSFilter.INCLUDE_FIELDS);

        if (isIncludeEntries) {
            for (String includeEntry : getSearchIn()) {
                urlparams.append("&" + INCLUDE_RELATED_OBJECTS + "[]=" + includeEntry);
            }
        }

        if (isIncludeFields) {
            for (String includeEntry : getIncludeFields()) {
                urlparams.append("&" + INCLUDE_FIELDS + "[]=" + includeEntry);
            }
        }

        return isIncludeFields || isIncludeEntries;
    }

    public void setRecursiveGalleryGet(boolean recursive) {
        // Stored as a Boolean, so the base builder renders it as recursive=true or
        // recursive=false.
        paramsMap.put(INCLUDE_FIELDS_IS_RECURSIVE, recursive);
    }

    public void setEsearchParams(String sortBy, String field, ArrayList<String> mediaTypes) {

        // Each argument is applied only when present: a null or empty string, or a null or empty
        // list, leaves any earlier value under that key untouched.
        if (!TextUtils.isEmpty(sortBy))
            setSortBy(sortBy);

        if (!TextUtils.isEmpty(field))
            setField(field);

        if (mediaTypes != null && mediaTypes.size() > 0)
            setMediaType(mediaTypes);
    }
}
