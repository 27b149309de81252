package com.evvania.kaltura.kmsapplication.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.Client;
import com.kaltura.client.enums.UserEntryExtendedStatus;
import com.kaltura.client.services.UserEntryService;
import com.kaltura.client.types.UserEntry;
import com.kaltura.client.types.ViewHistoryUserEntry;
import com.kaltura.client.types.ViewHistoryUserEntryFilter;
import com.kaltura.client.utils.request.RequestBuilder;

import java.util.List;

/**
 * Keeps the user's view history of one entry in the media API: the user's view history user entry
 * of the entry (found, or added on the first view) holds how far the user got (seconds) and
 * whether the playback completed. While playing, the position is saved every SAMPLING_INTERVAL.
 */
public class HistoryApiHelper {

    public interface PlayerPositionListener {
        long getPlayerCurrentPosition();
    }

    private static final long SAMPLING_INTERVAL = 10000;

    private final String mUserId;
    private final String mEntryId;
    private final Client mClient;
    private final PlayerPositionListener mPositionListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSample = new Runnable() {
        @Override
        public void run() {
            saveCurrentPosition();
            mHandler.postDelayed(this, SAMPLING_INTERVAL);
        }
    };
    // ms; 0 while not known
    private long mMediaLength;
    private Integer mUserEntryId;
    private boolean mLoading;
    // The latest state to save once the user entry is known.
    private ViewHistoryUserEntry mPending;

    /**
     * mediaLength in ms (0 when not known yet); positionListener gives the player's position in ms,
     * and may be null where nothing plays (an image).
     */
    public HistoryApiHelper(String userId, String ks, String entryId, String categoryId, String serviceUrl,
                            long mediaLength, Context context, PlayerPositionListener positionListener) {
        mUserId = userId;
        mEntryId = entryId;
        mClient = ApiHelper.getClient(serviceUrl, ks);
        mMediaLength = mediaLength;
        mPositionListener = positionListener;
    }

    /**
     * Finds the user's view history of the entry, and adds one (viewed, at 0) when there is none.
     */
    public void getUserEntryFromBE() {
        // An anonymous viewer (no user id) has no view history to keep
        if (mLoading || mUserEntryId != null || mUserId == null) {
            return;
        }
        mLoading = true;
        ViewHistoryUserEntryFilter filter = new ViewHistoryUserEntryFilter();
        filter.setUserIdEqual(mUserId);
        filter.setEntryIdEqual(mEntryId);
        queue(UserEntryService.list(filter).setCompletion(response -> mHandler.post(() -> {
            List<UserEntry> found = response.results == null ? null : response.results.getObjects();
            if (found != null && !found.isEmpty()) {
                onUserEntry(found.get(0).getId());
            } else if (response.isSuccess()) {
                ViewHistoryUserEntry userEntry = mPending != null ? mPending : newState(0, UserEntryExtendedStatus.VIEWED);
                mPending = null;
                userEntry.setEntryId(mEntryId);
                userEntry.setUserId(mUserId);
                queue(UserEntryService.add(userEntry).setCompletion(added -> mHandler.post(() ->
                        onUserEntry(added.results == null ? null : added.results.getId()))));
            } else {
                mLoading = false;
            }
        })));
    }

    private void onUserEntry(Integer userEntryId) {
        mLoading = false;
        mUserEntryId = userEntryId;
        if (userEntryId != null && mPending != null) {
            save(mPending);
        }
    }

    private static ViewHistoryUserEntry newState(int lastTimeReached, UserEntryExtendedStatus status) {
        ViewHistoryUserEntry userEntry = new ViewHistoryUserEntry();
        userEntry.setLastTimeReached(lastTimeReached);
        userEntry.setExtendedStatus(status);
        return userEntry;
    }

    private void save(ViewHistoryUserEntry state) {
        if (mUserEntryId == null) {
            mPending = state;
            getUserEntryFromBE();
        } else {
            mPending = null;
            queue(UserEntryService.update(mUserEntryId, state));
        }
    }

    private void queue(RequestBuilder<?> request) {
        APIOkRequestsExecutor.getExecutor().queue(request.build(mClient));
    }

    /**
     * A sample at the very end is left to the ended event.
     */
    private void saveCurrentPosition() {
        if (mPositionListener != null) {
            long position = mPositionListener.getPlayerCurrentPosition();
            if (mMediaLength <= 0 || position < mMediaLength) {
                save(newState((int) (position / 1000), UserEntryExtendedStatus.VIEWED));
            }
        }
    }

    public void onPlayerReady(int mediaLength) {
        mMediaLength = mediaLength;
        getUserEntryFromBE();
    }

    public void onPlayerPlay() {
        mHandler.removeCallbacks(mSample);
        mHandler.postDelayed(mSample, SAMPLING_INTERVAL);
    }

    public void onPlayerPause(long position) {
        stopEntrySampling();
        save(newState((int) (position / 1000), UserEntryExtendedStatus.VIEWED));
    }

    public void onPlayerSeeked() {
        saveCurrentPosition();
    }

    /**
     * A completed playback starts again from the beginning.
     */
    public void onPlayerEnded() {
        stopEntrySampling();
        save(newState(0, UserEntryExtendedStatus.PLAYBACK_COMPLETE));
    }

    public void stopEntrySampling() {
        mHandler.removeCallbacks(mSample);
    }
}
