package com.evvania.kaltura.kmssdk.Models;

import java.util.HashMap;
import java.util.Map;

/**
 * The freshest copy of each entry fetched on its own (KMSEntriesController.getEntry), so lists
 * loaded earlier can show its newer counts.
 */
public class KMSGlobalEntriesList {
    private static final KMSGlobalEntriesList sInstance = new KMSGlobalEntriesList();

    private final Map<String, KMSEntry> mEntries = new HashMap<>();

    public static KMSGlobalEntriesList getInstance() {
        return sInstance;
    }

    public synchronized KMSEntry getUpdatedEntry(KMSEntry entry) {
        return mEntries.get(entry.getId());
    }

    public synchronized void updateEntry(KMSEntry entry) {
        mEntries.put(entry.getId(), entry);
    }

    public synchronized void clear() {
        mEntries.clear();
    }
}
