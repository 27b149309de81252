/*
 * Keeps one application-wide instance, reachable through get(), through which screens pass state
 * to each other: a screen stores a list, channel or playlist here before it starts the next
 * screen, and that screen reads it back. An idle flag is set by a delayed runnable on the main
 * thread. setCurrentActivity, called on every screen resume, either restarts the app through
 * LoadingActivity when that flag or a start intent is pending, or starts the countdown again.
 * Settings and saved portal addresses are kept in one private SharedPreferences file, which
 * getAppPrefs also opens for callers that hold only a Context.
 */
package com.evvania.kaltura.kmsapplication;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Models.KMSCategory;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the app-wide state that screens hand to each other: the start intent, the current activity,
 * the list and playlist being shown or played, and the saved portal addresses.
 */
public class KMSApplication extends Application {

    /**
     * Name of the preferences file; getAppPrefs opens the same file, so readers that have only a
     * Context see the values written here.
     */
    private static final String PREFS = "kms_application";
    private static final String SAVED_INSTANCE_URLS = "saved_instance_urls";
    private static final String INSTANCE_URL = "instance_url";
    /**
     * Public, so other classes can read this key straight from getAppPrefs.
     */
    public static final String ORIGINAL_URL = "original_url";
    public static final String PLAY_ON_WIFI_ONLY = "play_on_wifi_only";
    /**
     * After this long without a start, the next resume goes back through LoadingActivity so the
     * portal's config and the user's session are fetched again.
     */
    private static final long IDLE_TIMEOUT = 30 * 60 * 1000;

    /**
     * Set in onCreate; get() returns null before the application has been created.
     */
    private static KMSApplication sInstance;

    private Intent mStartIntent;
    private KMSActivity mCurrentActivity;
    private KMSEntriesList mCurrentEntryList;
    private KMSChannelsList mCurrentChannelList;
    private KMSChannel mCurrentChannel;
    private PlaylistData mPlaylistData;
    /**
     * Stays 0 until a screen stamps a change through setLastUpdateTime.
     */
    private long mLastUpdateTime = 0;
    private boolean mIsPlayingMedia;
    private boolean mIsFullScreen;
    private boolean mIsIdleTimerDisabled;
    /**
     * Set only by mIdleRunnable and cleared by applicationStarted or setCurrentActivity; nothing
     * acts on it until the next screen resume.
     */
    private boolean mIsIdle;
    /**
     * Bound to the main looper, so the idle runnable runs on the UI thread, which is also where
     * activities call setCurrentActivity.
     */
    private final Handler mIdleHandler = new Handler(Looper.getMainLooper());
    private final Runnable mIdleRunnable = () -> mIsIdle = true;

    public static KMSApplication get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Runs once per process, before any activity is created, so screens can use
        // DownloadManager.getInstance.
        DownloadManager.initialize(this);
    }

    private SharedPreferences getPrefs() {
        return getAppPrefs(this);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Start and idle timer
    //////////////////////////////////////////////////////////////////////////////////////
    public void setStartIntent(Intent startIntent) {
        mStartIntent = startIntent;
    }

    /**
     * Returns the stored start intent once; later calls get null until a new one is stored.
     */
    public Intent takeStartIntent() {
        // Read and cleared together, so a second caller gets null.
        Intent intent = mStartIntent;
        mStartIntent = null;
        return intent;
    }

    public void applicationStarted() {
        // Clears the flag without touching the pending countdown.
        mIsIdle = false;
    }

    public void resetIdleTimer() {
        // Removes the pending countdown first, so only one is ever queued and each call starts the
        // full 30 minutes again. For example, resumes at 0 and at 20 minutes make the app idle at
        // 50 minutes.
        mIdleHandler.removeCallbacks(mIdleRunnable);
        // While disabled, the pending countdown is removed and none is posted, so the flag cannot
        // become true; a flag that is already true stays as it is.
        if (!mIsIdleTimerDisabled) {
            mIdleHandler.postDelayed(mIdleRunnable, IDLE_TIMEOUT);
        }
    }

    public void setIsIdleTimerDisabled(boolean isIdleTimerDisabled) {
        mIsIdleTimerDisabled = isIdleTimerDisabled;
        resetIdleTimer();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Current screen
    //////////////////////////////////////////////////////////////////////////////////////
    public KMSActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * An activity resumed after the idle timeout, or with a start intent waiting (media shared or a
     * link opened while the app ran), restarts the app through LoadingActivity, which takes it.
     */
    public void setCurrentActivity(KMSActivity currentActivity) {
        mCurrentActivity = currentActivity;
        // A null activity only clears the reference and restarts the countdown.
        if ((mIsIdle || mStartIntent != null) && currentActivity != null) {
            // Cleared before the restart, so the resume that follows does not route through
            // LoadingActivity again because of idleness.
            mIsIdle = false;
            Intent intent = new Intent(currentActivity, LoadingActivity.class);
            // NEW_TASK with CLEAR_TASK removes every screen in the task, so LoadingActivity
            // becomes its only screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            currentActivity.startActivity(intent);
        } else {
            // Every ordinary resume pushes the idle moment 30 minutes ahead.
            resetIdleTimer();
        }
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public void setFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
    }

    public int getAppColor() {
        return Utils.getAppColor(this);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Data handed between screens
    //////////////////////////////////////////////////////////////////////////////////////
    public KMSEntriesList getCurrentEntryList() {
        return mCurrentEntryList;
    }

    public void setCurrentEntryList(KMSEntriesList currentEntryList) {
        mCurrentEntryList = currentEntryList;
    }

    public KMSChannelsList getCurrentChannelList() {
        return mCurrentChannelList;
    }

    public void setCurrentChannelList(KMSChannelsList currentChannelList) {
        mCurrentChannelList = currentChannelList;
    }

    public KMSChannel getCurrentChannel() {
        return mCurrentChannel;
    }

    public void setCurrentChannel(KMSChannel currentChannel) {
        mCurrentChannel = currentChannel;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }

    public void setPlaylistData(ArrayList<KMSEntry> entries, KMSCategory fromCategory, int position, String categoryId, String playlistName, boolean isLocal) {
        // Replaces any earlier playlist; position is the index in entries of the entry to play
        // first.
        mPlaylistData = new PlaylistData(entries, fromCategory, position, categoryId, playlistName, isLocal);
    }

    public PlaylistData getPlaylistData() {
        return mPlaylistData;
    }

    public void setIsPlayingMedia(boolean isPlayingMedia) {
        mIsPlayingMedia = isPlayingMedia;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Settings and saved portals
    //////////////////////////////////////////////////////////////////////////////////////
    public boolean isPlayOnWifiOnly() {
        return getPrefs().getBoolean(PLAY_ON_WIFI_ONLY, false);
    }

    public void setPlayOnWifiOnly(boolean playOnWifiOnly) {
        getPrefs().edit().putBoolean(PLAY_ON_WIFI_ONLY, playOnWifiOnly).apply();
    }

    public ArrayList<String> getSavedInstanceUrls() {
        String urls = getPrefs().getString(SAVED_INSTANCE_URLS, "");
        ArrayList<String> list = new ArrayList<>();
        // The check is needed because splitting an empty string gives one empty element, not an
        // empty array. Stored "a\nb" reads back as [a, b].
        if (!urls.isEmpty()) {
            list.addAll(Arrays.asList(urls.split("\n")));
        }
        return list;
    }

    public void setSavedInstanceUrls(ArrayList<String> urls) {
        // The inverse of the split above; an empty list is stored as "", which reads back as an
        // empty list.
        getPrefs().edit().putString(SAVED_INSTANCE_URLS, String.join("\n", urls)).apply();
    }

    public void setInstanceUrlInSP(String url) {
        getPrefs().edit().putString(INSTANCE_URL, url).apply();
    }

    public void setOriginalUrlInSP(String url) {
        getPrefs().edit().putString(ORIGINAL_URL, url).apply();
    }

    /**
     * Static, so it works with any Context, even where the application instance is not at hand.
     */
    public static SharedPreferences getAppPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The list being played, with the position of the entry that plays now.
     */
    public static class PlaylistData {
        /**
         * Holds the caller's list itself, so later changes the caller makes to that list show
         * here.
         */
        private final ArrayList<KMSEntry> mEntries;
        private final KMSCategory mFromCategory;
        /**
         * The only mutable field; KMSActivity.playPlaylist advances it when continuous play moves
         * to the next entry.
         */
        private int mPosition;
        private final String mCategoryId;
        private final String mPlaylistName;
        private final boolean mIsLocal;

        PlaylistData(ArrayList<KMSEntry> entries, KMSCategory fromCategory, int position, String categoryId, String playlistName, boolean isLocal) {
            mEntries = entries;
            mFromCategory = fromCategory;
            mPosition = position;
            mCategoryId = categoryId;
            mPlaylistName = playlistName;
            mIsLocal = isLocal;
        }

        public ArrayList<KMSEntry> getEntries() {
            return mEntries;
        }

        public KMSCategory getFromCategory() {
            return mFromCategory;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        public String getCategoryId() {
            return mCategoryId;
        }

        public String getPlaylistName() {
            return mPlaylistName;
        }

        public boolean isLocal() {
            return mIsLocal;
        }
    }
}
