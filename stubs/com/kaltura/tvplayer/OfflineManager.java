// Stand-in for the player SDK's offline manager (the shape DownloadManager uses): loads an OVP entry through the
// media provider stand-in, copies its source over HTTP into the app's files directory on a background thread,
// reports to the app's listeners on the main thread, and keeps the asset states in SharedPreferences.
package com.kaltura.tvplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.providers.ovp.KalturaOvpMediaProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineManager {
    public enum AssetDownloadState { prepared, started, completed, failed }

    public enum TrackType { }

    public static class Track {
    }

    public static class DrmStatus {
    }

    /** Track choices; the entries the stand-in loads have one source, so there is nothing to choose. */
    public static class SelectionPrefs {
        public Integer videoBitrate;
        public Integer videoWidth;
        public boolean allAudioLanguages;
        public boolean allTextLanguages;
        public boolean allowInefficientCodecs;
    }

    public static class AssetInfo {
        final String mAssetId;
        final String mUrl;
        final long mDuration;
        AssetDownloadState mState;

        AssetInfo(String assetId, String url, long duration, AssetDownloadState state) {
            mAssetId = assetId;
            mUrl = url;
            mDuration = duration;
            mState = state;
        }

        public AssetDownloadState getState() {
            return mState;
        }
    }

    public interface DownloadProgressListener {
        void onDownloadProgress(String assetId, long bytesDownloaded, long totalBytesEstimated, float percentDownloaded);
    }

    public interface ManagerStartCallback {
        void onStarted();
    }

    public interface PrepareCallback {
        void onPrepared(String assetId, AssetInfo assetInfo, Map<TrackType, List<Track>> selected);

        void onPrepareError(String assetId, Exception error);
    }

    /** The stand-in neither pauses, queues nor registers DRM licences: those four methods are never called. */
    public interface AssetStateListener {
        void onStateChanged(String assetId, AssetInfo assetInfo);

        void onAssetDownloadComplete(String assetId);

        void onAssetDownloadFailed(String assetId, Exception error);

        void onAssetRemoved(String assetId);

        void onAssetDownloadPaused(String assetId);

        void onAssetDownloadPending(String assetId);

        void onRegistered(String assetId, DrmStatus drmStatus);

        void onRegisterError(String assetId, Exception error);
    }

    private static OfflineManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mRunning = new HashSet<>();
    private String mServiceUrl;
    private DownloadProgressListener mProgressListener;
    private AssetStateListener mStateListener;

    private OfflineManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("offline_assets", Context.MODE_PRIVATE);
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new OfflineManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The stand-in loads every entry through its service URL (setKalturaServerUrl) and needs no partner id. */
    public void setKalturaParams(KalturaPlayer.Type type, int partnerId) {
    }

    /** The media API's service URL that prepareAsset loads entries from. */
    public void setKalturaServerUrl(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        mProgressListener = listener;
    }

    public void setAssetStateListener(AssetStateListener listener) {
        mStateListener = listener;
    }

    public void start(ManagerStartCallback callback) {
        mMainHandler.post(callback::onStarted);
    }

    public void prepareAsset(MediaOptions mediaOptions, SelectionPrefs prefs, PrepareCallback callback) {
        if (mServiceUrl == null) {
            throw new IllegalStateException("No service URL: call setKalturaServerUrl first");
        }
        OVPMediaOptions options = (OVPMediaOptions) mediaOptions;
        new KalturaOvpMediaProvider(mServiceUrl, options.mKs).setEntryId(options.mEntryId).load(result -> {
            if (result.isSuccess()) {
                PKMediaEntry entry = result.getResponse();
                AssetInfo info = new AssetInfo(entry.getId(), entry.getSources().get(0).getUrl(), entry.getDuration(), AssetDownloadState.prepared);
                callback.onPrepared(info.mAssetId, info, null);
            } else {
                callback.onPrepareError(options.mEntryId, new IOException(result.getError().getCode() + ": " + result.getError().getMessage()));
            }
        });
    }

    public void startAssetDownload(AssetInfo assetInfo) {
        assetInfo.mState = AssetDownloadState.started;
        save(assetInfo);
        mRunning.add(assetInfo.mAssetId);
        if (mStateListener != null) {
            mStateListener.onStateChanged(assetInfo.mAssetId, assetInfo);
        }
        new Thread(() -> download(assetInfo), "offline-download").start();
    }

    private void download(AssetInfo info) {
        File file = localFile(info.mAssetId);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(info.mUrl).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long total = connection.getContentLengthLong();
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    long bytes = done;
                    mMainHandler.post(() -> {
                        if (mProgressListener != null) {
                            mProgressListener.onDownloadProgress(info.mAssetId, bytes, total, total > 0 ? 100f * bytes / total : -1);
                        }
                    });
                }
            } finally {
                connection.disconnect();
            }
            mMainHandler.post(() -> finish(info, null));
        } catch (IOException e) {
            file.delete();
            mMainHandler.post(() -> finish(info, e));
        }
    }

    private void finish(AssetInfo info, IOException error) {
        mRunning.remove(info.mAssetId);
        if (!mPrefs.contains(info.mAssetId)) {
            // Removed while it was being copied.
            localFile(info.mAssetId).delete();
            return;
        }
        info.mState = error == null ? AssetDownloadState.completed : AssetDownloadState.failed;
        save(info);
        if (mStateListener != null) {
            mStateListener.onStateChanged(info.mAssetId, info);
            if (error == null) {
                mStateListener.onAssetDownloadComplete(info.mAssetId);
            } else {
                mStateListener.onAssetDownloadFailed(info.mAssetId, error);
            }
        }
    }

    public boolean removeAsset(String assetId) {
        boolean existed = mPrefs.contains(assetId);
        mPrefs.edit().remove(assetId).apply();
        localFile(assetId).delete();
        if (existed && mStateListener != null) {
            mStateListener.onAssetRemoved(assetId);
        }
        return existed;
    }

    public AssetInfo getAssetInfo(String assetId) {
        String stored = mPrefs.getString(assetId, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            AssetDownloadState state = AssetDownloadState.valueOf(json.getString("state"));
            if (state == AssetDownloadState.started && !mRunning.contains(assetId)) {
                // Its copy ended with the process that ran it.
                state = AssetDownloadState.failed;
            }
            return new AssetInfo(assetId, json.getString("url"), json.getLong("duration"), state);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The downloaded asset as a media entry whose source is the local file, or null when it is not downloaded. */
    public PKMediaEntry getLocalPlaybackEntry(String assetId) {
        AssetInfo info = getAssetInfo(assetId);
        if (info == null || info.mState != AssetDownloadState.completed) {
            return null;
        }
        PKMediaSource source = new PKMediaSource().setId(assetId).setUrl(localFile(assetId).getAbsolutePath())
                .setMediaFormat(PKMediaFormat.valueOfUrl(info.mUrl));
        return new PKMediaEntry().setId(assetId).setSources(Collections.singletonList(source)).setDuration(info.mDuration);
    }

    private void save(AssetInfo info) {
        try {
            JSONObject json = new JSONObject().put("url", info.mUrl).put("duration", info.mDuration).put("state", info.mState.name());
            mPrefs.edit().putString(info.mAssetId, json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's files directory, under the name the app's local playback and deletion use. */
    private File localFile(String assetId) {
        return new File(mContext.getFilesDir(), assetId + ".mp4");
    }
}
