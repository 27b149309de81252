/*
 * Refreshes home playlists on a background thread by turning each asynchronous playlist request
 * into a blocking wait on a latch. Either callback releases the latch, or the wait gives up after
 * the timeout. Results replace items of the caller's own list in place, so the listener receives
 * the same list object it was given. Progress is reported after each playlist, and a cancel takes
 * effect before the next playlist rather than during a wait.
 */
package com.evvania.kaltura.kmsapplication.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSPlaylistList;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches each playlist of a home playlist list afresh, one after the other, and puts it in the
 * list in place of the one the config gave. A playlist that fails to load keeps the config's copy;
 * the task fails when none loads. The listener hears on the main thread.
 */
public class FetchHomePlaylistsTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Wait per playlist. One that has not answered by then keeps the config's copy, and the loop
     * goes on.
     */
    private static final long TIMEOUT_SECONDS = 30;

    public interface OnFetchHomePlaylistsListener {
        void onFetchHomePlaylistsListenerCompleted(KMSPlaylistList playlistList);

        void onFetchHomePlaylistsListenerFailed();

        void onFetchHomePlaylistsListenerProgress(int precent);
    }

    /**
     * The application context, so a running task does not hold on to a screen.
     */
    private final Context mContext;
    private final KMSPlaylistList mPlaylistList;
    private final int mPageSize;
    private final OnFetchHomePlaylistsListener mListener;

    /**
     * pageSize: the number of entries to fetch of each playlist; 0 leaves it to the portal.
     */
    public FetchHomePlaylistsTask(Context context, KMSPlaylistList playlistList, int pageSize, OnFetchHomePlaylistsListener listener) {
        mContext = context.getApplicationContext();
        mPlaylistList = playlistList;
        mPageSize = pageSize;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        KMSPlaylistsController controller = KMS.getInstance(mContext).getPlaylistsController();
        List<KMSPlaylist> playlists = mPlaylistList.getObjects();
        int loaded = 0;
        // Cancel is checked before each playlist. A cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so the listener hears nothing.
        for (int i = 0; i < playlists.size() && !isCancelled(); i++) {
            KMSFilter filter = new KMSFilter();
            // Always the first page of each playlist's entries.
            filter.setPage(1);
            if (mPageSize > 0) {
                filter.setPageSize(mPageSize);
            }
            // The one-element array lets the callback, which may run on another thread, hand the
            // playlist to this loop. The latch's countDown before await makes that write visible
            // here.
            final KMSPlaylist[] result = new KMSPlaylist[1];
            final CountDownLatch done = new CountDownLatch(1);
            controller.getPlaylist(playlists.get(i).getPlaylistId(), filter, new KMSPlaylistsController.OnGetPlaylistListener() {
                @Override
                public void onGetPlaylistCompleted(KMSPlaylist playlist) {
                    result[0] = playlist;
                    done.countDown();
                }

                @Override
                public void onGetPlaylistFailed() {
                    done.countDown();
                }
            });
            try {
                // The await result is ignored. On a timeout result[0] is still null, so the
                // playlist is counted as not loaded.
                done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt fails the whole task, even when earlier playlists had loaded.
                return false;
            }
            if (result[0] != null) {
                playlists.set(i, result[0]);
                loaded++;
            }
            // Whole percent after each playlist, so 3 playlists report 33, 66 and 100.
            publishProgress((i + 1) * 100 / playlists.size());
        }
        // An empty list counts as success. Otherwise one fresh playlist is enough: with 4
        // playlists and 1 loaded, the task succeeds and the other 3 keep their config copies.
        return loaded > 0 || playlists.isEmpty();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // AsyncTask delivers this on the main thread, as it does onPostExecute.
        mListener.onFetchHomePlaylistsListenerProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (succeeded) {
            mListener.onFetchHomePlaylistsListenerCompleted(mPlaylistList);
        } else {
            mListener.onFetchHomePlaylistsListenerFailed();
        }
    }
}
