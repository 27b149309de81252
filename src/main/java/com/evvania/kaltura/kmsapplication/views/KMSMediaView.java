/*
 * Displays one media entry inside a frame and drives its playback, choosing between a PlayKit
 * player built by createPlayer, an embedded YouTube player, a still image, or a message layout. A
 * host calls initView, which stops the previous media, then works asynchronously through
 * orientation probing, rich media, rapt data and quiz data before initEntireView inflates the
 * layout and picks a display branch; initPlayer then loads local or server media and onMediaLoaded
 * configures the plugins and the presenter. Playback state lives in shared fields that stop clears
 * and each loading step reads, and late callbacks check the current entry or isMediaViewLoaded
 * before acting. Lifecycle methods forward pause, resume, connectivity and fullscreen changes to
 * the player, the plugins and the host's PlayerListener, and broadcast intents report play, pause
 * and finish.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.cast.MediaInfo;
import com.kaltura.client.types.Quiz;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.PlayKitManager;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.player.vr.VRInteractionMode;
import com.kaltura.playkit.player.vr.VRSettings;
import com.kaltura.playkit.plugins.googlecast.BasicCastBuilder;
import com.kaltura.playkit.plugins.googlecast.OVPCastBuilder;
import com.kaltura.playkit.plugins.kava.KavaAnalyticsPlugin;
import com.kaltura.playkit.plugins.ott.PhoenixAnalyticsPlugin;
import com.kaltura.playkitvr.VRUtil;
import com.kaltura.tvplayer.KalturaOvpPlayer;
import com.kaltura.tvplayer.KalturaPlayer;
import com.kaltura.tvplayer.PlayerInitOptions;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.DownloadListActivity;
import com.evvania.kaltura.kmsapplication.activities.EditEntryActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.activities.SettingsActivity;
import com.evvania.kaltura.kmsapplication.data.HotspotContentData;
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData;
import com.evvania.kaltura.kmsapplication.data.RichMediaDatasource;
import com.evvania.kaltura.kmsapplication.data.rapt.Node;
import com.evvania.kaltura.kmsapplication.data.rapt.RaptDataResponse;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerFlurryAnalyticsPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerHistoryPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerHotspotPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerQuizPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerRaptPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerXAPIPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginLifecycleContainer;
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginMessageBus;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.LocalPlayerPresenterController;
import com.evvania.kaltura.kmsapplication.playkit.presenter.PresenterController;
import com.evvania.kaltura.kmsapplication.playkit.presenter.PresenterView;
import com.evvania.kaltura.kmsapplication.playkit.quiz.QuizDataListener;
import com.evvania.kaltura.kmsapplication.playkit.quiz.QuizDataLoader;
import com.evvania.kaltura.kmsapplication.playkit.rapt.RaptDataListener;
import com.evvania.kaltura.kmsapplication.playkit.rapt.RaptDataLoader;
import com.evvania.kaltura.kmsapplication.playkit.rapt.RaptEvent;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmsapplication.utils.HistoryApiHelper;
import com.evvania.kaltura.kmsapplication.utils.ImageUtils;
import com.evvania.kaltura.kmsapplication.utils.PlayKitUtils;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;
import com.pierfrancescosoffritti.androidyoutubeplayer.utils.YouTubePlayerTracker;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as a view and as the presenter's event listener: controls events and can-play notices
 * arrive through the overrides near the end of the class, while most other presenter callbacks are
 * left empty.
 */
public class KMSMediaView extends FrameLayout implements PresenterController.OnPresenterControllerEventListener {

    private static final String TAG = "KMSMediaView";
    /**
     * Holds the most recently constructed view, because construct assigns it on every constructor
     * path. get therefore returns a layout-inflated instance too, and only builds a new one when
     * none exists yet.
     */
    private static KMSMediaView _instance;

    private Context mContext;
    private RaptDataResponse mRaptDataResponse;
    /**
     * Set only by toggleFullscreen; quiz visibility, control visibility, orientation requests,
     * type icons and the live off-air update all read it.
     */
    private boolean mIsFullscreen = false;
    /**
     * True once initPlayer or initYouTubePlayer has run for the current entry, and cleared by
     * stop; handleWifiOnlyState uses it to choose between resuming playback and rebuilding the
     * view.
     */
    private boolean mPlayerInitialized = false;

    // ovp
    private KalturaPlayer mPlayer = null;
    private KMSApplication mApp;
    private KMSEntry mCurrentEntry;
    private YouTubePlayerView mYoutubeView;
    private YouTubePlayer mYoutubePlayer;
    private YouTubePlayerTracker mTracker;
    private String mCategoryId;
    /**
     * Becomes true at the end of initEntireView; while it is false, the network receiver may
     * rebuild the view on a connectivity flip.
     */
    private boolean isViewInitiated = false;
    /**
     * Start position taken from view history; quiz loading overwrites it with the last time
     * reached, and every re-entry into initView passes it on again.
     */
    private int mResumeFromHistory;
    private String mThumbnailUrl;
    private boolean mIsForcePortrait;
    private ImageView mEntryThumbnail;
    private PlayerListener mPlayerListener;
    private BroadcastReceiver mNetworkStateReceiver;
    private boolean mIsQuizEntry;
    private boolean mIsLocalMedia;
    /**
     * Set by the player's pause event and cleared by its play event, so handleWifiOnlyState does
     * not restart media the user paused.
     */
    private boolean mWasPaused;
    private boolean mIsRaptEntry = false;
    /**
     * Last connectivity state seen by the receiver; comparing against it filters out broadcasts
     * that report no change.
     */
    private boolean mIsDisconnected = false;
    private boolean mIsYouTubeEntry;
    private boolean mIsImageEntry;
    private boolean mIsNetworkReceiverRegistered;
    private Boolean mIsLive = false;
    /**
     * Cleared at the start of initView and set at the end of initEntireView, so rich-media
     * callbacks that arrive after the view is built are ignored.
     */
    private boolean isMediaViewLoaded = false;

    private ConstraintLayout mPlayerWrapper;
    private PresenterView mPresenterView;
    private View mPreparingPlayerProgress;
    private View mPlayOnWIfiLayout;
    private View mUnsupportedMediaLayout;
    private View mImageControlls;
    private View mImageFullscreenIcon;
    private View mImageBackIcon;
    private ProgressBar mDownloadProgressBar;
    private View playOnWifiExitBtn;
    private TextView mUnsupportedMediaText;

    private KMSConfig mConfig;
    private KMSUserAccess mUserAccess;
    /**
     * Set by collapsed and cleared by expanded; while true, connectivity changes and the settings
     * result refresh visibility without forcing a pause, play or rebuild.
     */
    private boolean mIsPlayerMinimized;
    private QuizDataLoader mQuizDataLoader;
    private RaptDataLoader mRaptDataLoader;

    // quiz
    private Quiz mQuiz;
    private KMSQuizData mQuizData;
    private PlayerHistoryPlugin historyPlugin;
    private HistoryApiHelper mHistoryApiHelper;
    private PlayerQuizPlugin quizPlugin;
    private PlayerFlurryAnalyticsPlugin flurryAnalyticsPlugin;
    private PlayerXAPIPlugin xapiPlugin;
    /**
     * Created once with the view and shared by every player that createPlayer builds, so the rapt
     * plugin and the presenter publish on the same bus this view listens to.
     */
    private PluginMessageBus pluginMessageBus = new PluginMessageBus();
    /**
     * Null until createPlayer registers it, and null again after onDestroy unregisters it; this
     * keeps a single registration no matter how often the player is rebuilt.
     */
    private PluginMessageBus.Listener pluginListener;
    /**
     * Holds the plugin instances of the current player. It is cleared and refilled each time
     * createPlayer runs, and told to destroy its plugins before a player is destroyed.
     */
    final private PluginLifecycleContainer pluginContainer = new PluginLifecycleContainer();

    //Rapt
    private PlayerRaptPlugin raptPlugin;
    /**
     * Rapt node now playing. getStartEntryId sets it from the start node and NODE_CHANGED events
     * update it; the last-node and portrait checks read it.
     */
    private Node mCurrentRaptNode;
    //Hotspot
    private HotspotContentData mHotspotContentData;
    private PlayerHotspotPlugin hotspotPlugin;
    //Live check timer
    private Timer mLiveCheckTimer;

    //RichMedia
    private RichMediaContentData mRichMediaContentData;

    //PresenterController
    private PresenterController mPresenterController;

    /**
     * Looked up after each inflate in initEntireView; until then it is null and every icon update
     * skips it.
     */
    public ImageView mPlayerMediaTypeImage;

    public KMSMediaView(@NonNull Context context) {
        super(context);
        construct(context);
    }

    public KMSMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public KMSMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    /**
     * Returns the shared instance, creating one with the given context only when no view has been
     * constructed yet; later calls ignore the context argument.
     */
    public static KMSMediaView get(Context context) {
        if (_instance == null) {
            _instance = new KMSMediaView(context);
        }
        return _instance;
    }

    /**
     * Registers this as the shared instance and prepares the network receiver, which only takes
     * effect once onResume registers it. The player is created before the first layout is
     * inflated.
     */
    private void construct(Context context) {
        _instance = this;
        mContext = context;
        mNetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                // The receiver acts only before the first full layout and only when connectivity
                // actually flips, so repeated broadcasts with the same extra don't rebuild. The
                // rebuild passes forcePortrait false and keeps the host's PlayerListener.
                if (!isViewInitiated && (noConnectivity != mIsDisconnected)) {
                    mIsDisconnected = noConnectivity;
                    // The arguments are read before initView's own stop call clears mCurrentEntry,
                    // so the rebuild still gets the entry; with no entry yet, initView returns
                    // right after stopping.
                    initView(mCurrentEntry, mCategoryId, mIsLocalMedia, false, mQuizData, mResumeFromHistory, mPlayerListener);
                }

            }
        };

        createPlayer(context);
        createView();
    }

    /**
     * Builds a new PlayKit player that prefers HLS, creates a fresh set of plugins bound to it and
     * hooks the play, pause, canPlay and ended events. stop and initPlayer call it again after
     * destroying the old player, so everything here must tolerate repeated runs.
     */
    private void createPlayer(Context context) {
        PlayKitManager.registerPlugins(context, PhoenixAnalyticsPlugin.factory);
        PlayerInitOptions iniOptions = new PlayerInitOptions();
        iniOptions.preferredMediaFormat = PKMediaFormat.hls;

        // VR settings are attached only on devices that support motion-with-touch, the mode they
        // set. VR mode itself stays off; the player uses touch with motion, fling and pinch zoom.
        if (VRUtil.isModeSupported(mContext, VRInteractionMode.MotionWithTouch)) {
            VRSettings settings = new VRSettings();
            settings.setFlingEnabled(true);
            settings.setVrModeEnabled(false);

// To set the touch pad mode.
            settings.setInteractionMode(VRInteractionMode.MotionWithTouch);
// To enable the zoom function by pinch-in and pinch-out gestures.
            settings.setZoomWithPinchEnabled(true);
            iniOptions.setVRSettings(settings);
        }
        // Uses mContext rather than the argument; construct, stop and initPlayer all pass that
        // same object.
        mPlayer = KalturaOvpPlayer.create(mContext, iniOptions);

        mPlayer.setPlayerView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Quiz Plugin
        quizPlugin = new PlayerQuizPlugin(context, mPlayer);
        raptPlugin = new PlayerRaptPlugin(context, mPlayer, pluginMessageBus);
        flurryAnalyticsPlugin = new PlayerFlurryAnalyticsPlugin(context, mPlayer);
        xapiPlugin = new PlayerXAPIPlugin(context, mPlayer);
        hotspotPlugin = new PlayerHotspotPlugin(context, mPlayer);
        historyPlugin = new PlayerHistoryPlugin(context, mPlayer);

        // Clearing first drops the plugins of a destroyed player, so the container only drives the
        // instances created just above.
        pluginContainer.clear();

        pluginContainer.addAll(
                quizPlugin,
                raptPlugin,
                flurryAnalyticsPlugin,
                xapiPlugin,
                hotspotPlugin,
                historyPlugin);

        // Listeners are grouped under this view as owner. A play event resets mWasPaused, and a
        // quiz entry swaps its thumbnail for the player.
        mPlayer.addListener(this, PlayerEvent.play, event -> {
            mWasPaused = false;
            if (mIsQuizEntry) {
                mPlayerWrapper.setVisibility(View.VISIBLE);
                mEntryThumbnail.setVisibility(View.INVISIBLE);
            }
        });

        mPlayer.addListener(this, PlayerEvent.pause, event -> {
            mWasPaused = true;
            // For a quiz entry outside fullscreen that has stopped playing, only the edit and
            // download screens keep the player visible; elsewhere the thumbnail replaces it. For
            // example, pausing a quiz inline in any other activity shows the thumbnail.
            if (mIsQuizEntry && !mIsFullscreen && !mPlayer.isPlaying()) {
                boolean show = KMSApplication.get().getCurrentActivity() instanceof EditEntryActivity ||
                        KMSApplication.get().getCurrentActivity() instanceof DownloadListActivity;
                mPlayerWrapper.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                mEntryThumbnail.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // Same visibility rule as the pause handler, applied when the media becomes playable, so a
        // quiz entry starts behind its thumbnail until it plays or goes fullscreen.
        mPlayer.addListener(this, PlayerEvent.canPlay, event -> {
            if (mIsQuizEntry && !mIsFullscreen && !mPlayer.isPlaying()) {
                boolean show = KMSApplication.get().getCurrentActivity() instanceof EditEntryActivity ||
                        KMSApplication.get().getCurrentActivity() instanceof DownloadListActivity;
                mPlayerWrapper.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                mEntryThumbnail.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });

        mPlayer.addListener(this, PlayerEvent.ended, event -> {
            if (null != mPlayerListener) {
                // A rapt entry plays several nodes in turn; a node that still has prefetch nodes
                // is not the end of the media, so the host is only told when the last node ends.
                if (isRaptEntry() && !isLastRaptNode()) {
                    return;
                }
                mPlayerListener.onMediaEnded();
            }
        });

        // The null check keeps one listener on the long-lived bus, even though createPlayer runs
        // for every new player.
        if (pluginMessageBus != null && pluginListener == null) {
            pluginListener = event -> {
                if (event.eventType() == RaptEvent.Type.NODE_CHANGED) {
                    Log.e("NODECHANGED", "INVOKED");
                    mCurrentRaptNode = ((RaptEvent.NodeChanged) event).getNode();
                    KMSActivity currentActivity = KMSApplication.get().getCurrentActivity();
                    // Every node change re-applies the activity's player orientation for the
                    // current fullscreen state.
                    currentActivity.setPlayerOrientation(mIsFullscreen, false);
                }
            };
            pluginMessageBus.registerListener(pluginListener);
        }
    }

    /**
     * Callbacks to the host screen: end of media (for rapt entries only after the last node),
     * media ready, fullscreen requests from the controls or image icons, and drag start and end
     * from the controls.
     */
    public interface PlayerListener {
        void onMediaEnded();

        void onMediaLoaded();

        void toggleFullscreen(boolean isFullscreen);

        void onDragStarted();

        void onDragEnded();

    }

    /**
     * Entry point for showing an entry. It first stops whatever is playing, which also destroys
     * and recreates the PlayKit player and clears mCurrentEntry and mQuizData, then stores the new
     * arguments; a null entry leaves the view stopped. Image entries continue in the Picasso
     * target, and all others probe orientation through PlayKitUtils.isPortrait, then either fetch
     * rich media or go straight to initEntireView. The rapt and quiz loaders re-enter this method
     * once their data arrives.
     */
    public void initView(KMSEntry entry, String categoryId, boolean isLocalMedia, boolean forcePortraitFullscreen, KMSQuizData quizData, int resumeFromHistory, PlayerListener playerListener) {

        /* Reset and prepare for next media to load */
        stop();			//	Make sure the player is not running, so we won't have 2 entries playing in background.
        if (entry == null) return;
        isMediaViewLoaded = false;
        mCurrentEntry = entry;
        mPlayerListener = playerListener;
        mIsForcePortrait = forcePortraitFullscreen;
        mQuizData = quizData;
        mIsQuizEntry = mCurrentEntry.isQuizEntry();
        mIsRaptEntry = mCurrentEntry.isRaptEntry();
        mIsLocalMedia = isLocalMedia;
        mCategoryId = categoryId;
        mResumeFromHistory = resumeFromHistory;
        mUserAccess = KMS.getInstance(mContext).getUserAccess();
        // Media type 2 and entry type 1000 are the tests used throughout the class for image and
        // YouTube entries, for example in setPlayerImageIcon.
        mIsImageEntry = mCurrentEntry.getMediaType() == 2;
        mIsYouTubeEntry = mCurrentEntry.getType() == 1000;

        // Drops the previous layout. initEntireView inflates a fresh copy, and until then the
        // cached view fields point at detached views.
        removeAllViews();

        // Quiz entries also empty the activity's additional content area before the new entry
        // loads.
        if (isQuizEntry()) {
            KMSActivity activity = KMSApplication.get().getCurrentActivity();
            if (activity != null) {
                ViewGroup additionalContentView = activity.getAdditionalContentView();
                if (additionalContentView != null) {
                    additionalContentView.removeAllViews();
                }
            }
        }

        if (2 == entry.getMediaType()) {
            // Images skip the orientation probe: the thumbnail is downloaded without memory
            // caching, and the target derives the portrait flag from its size before building the
            // view.
            Picasso.with(mContext).load(entry.getThumbnailUrl()).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE ).noPlaceholder().into(target);
        } else {
            // For a rapt entry whose data has already been loaded, the probe uses the start node's
            // entry, which also sets mCurrentRaptNode; otherwise it uses the entry itself.
            String entryId = isRaptEntry() && mRaptDataResponse != null ? getStartEntryId() : mCurrentEntry.getId();
            PlayKitUtils.isPortrait(mCurrentEntry, entryId, mContext, isPortrait -> {

                // The callback may arrive after a stop has cleared the current entry; restoring it
                // from the captured argument keeps the portrait flag and the later steps working.
                if (null == mCurrentEntry)
                    mCurrentEntry = entry;

                mCurrentEntry.setIsPortrait(isPortrait);
                if (mCurrentRaptNode != null) {
                    mCurrentRaptNode.setPortrait(isPortrait);
                }

                // Media types 1, 5 and 201, the same set isMediaTypeAllowed accepts, wait for rich
                // media unless they are YouTube entries. Type 201 fetches rich media only when the
                // entry's DVR status is on; otherwise it is built like every other type, with no
                // rich media or hotspot data.
                if ((mCurrentEntry.getMediaType() == 1
                        || mCurrentEntry.getMediaType() == 5
                        || mCurrentEntry.getMediaType() == 201) && !mIsYouTubeEntry) {
                    /*
                     * For these media types we need to get RichMedia content in order to show content (audio/slide img/ cue points)
                     */

                    if (mCurrentEntry.getMediaType() == 201) {
                        if (mCurrentEntry.getDvrStatus()) {
                            getRichMediaContent(entry, forcePortraitFullscreen, quizData, playerListener);
                        } else {
                            initEntireView(entry, forcePortraitFullscreen, quizData, playerListener, null, null);
                        }
                        return;
                    }

                    getRichMediaContent(entry, forcePortraitFullscreen, quizData, playerListener);

                } else {
                    /*
                     * For All other entries - init view without waiting for RichMedia content
                     */

                    initEntireView(entry, forcePortraitFullscreen, quizData, playerListener, null, null);
                }
            });
        }
    }

    /**
     * Local media first refreshes the entry from the server when the activity reports a
     * connection, so rich media is requested with server data. Offline, or when the lookup fails,
     * the view is built from the stored entry without rich media.
     */
    void getRichMediaContent(KMSEntry entry, boolean isForcePortrait, KMSQuizData quizData, PlayerListener playerListener) {
        if (mIsLocalMedia) {
            KMSActivity activity = KMSApplication.get().getCurrentActivity();
            if (activity != null && activity.hasConnection()) {
                KMS.getInstance(mContext).getEntriesController().getEntry(entry.getId(), new KMSFilter(), new KMSEntriesController.OnGetEntryListener() {
                    @Override
                    public void onGetEntryCompleted(KMSEntry entry) {
                        // The callback's entry parameter shadows the outer one, so rich media is
                        // fetched for the freshly loaded entry.
                        getRichMediaContentAndInitView(entry, isForcePortrait, quizData, playerListener);
                    }

                    @Override
                    public void onGetEntryFailed(boolean isPopupFailure) {
                        initEntireView(entry, isForcePortrait, quizData, playerListener, null, null);
                    }
                });
            } else {
                initEntireView(entry, isForcePortrait, quizData, playerListener, null, null);
            }
        } else {
            getRichMediaContentAndInitView(entry, isForcePortrait, quizData, playerListener);
        }
    }

    /**
     * The id and player session come from the given entry, while the type 201 flag and the
     * thumbnail come from mCurrentEntry.
     */
    void getRichMediaContentAndInitView(KMSEntry entry, boolean isForcePortrait, KMSQuizData quizData, PlayerListener playerListener) {
        RichMediaDatasource richMediaDatasource = new RichMediaDatasource(mContext, entry.getId(), mCurrentEntry.getMediaType() == 201,
                mCurrentEntry.getThumbnailUrl(), entry.getEntryPlayerKs());
        richMediaDatasource.getRichMediaContent((richMediaContentData, entryId, hotspotContentData) -> {
            // The callback reports which entry the data belongs to. A result for an older entry,
            // or one that arrives after the view was already built, is dropped so it cannot
            // rebuild the view a second time.
            if (entry.getId().equals(entryId)) {
                if (!isMediaViewLoaded) {
                    initEntireView(entry, isForcePortrait, quizData, playerListener, richMediaContentData, hotspotContentData);
                }
            }
            // The listener is a Kotlin function type, so it has to return Unit.
            return Unit.INSTANCE;
        });
    }

    /**
     * Builds the view once its prerequisites exist. Order matters: rapt data is loaded first and
     * quiz data before the presenter, and each loader returns early and re-enters initView on
     * success. The presenter is then created and one display branch is chosen: unsupported type 6,
     * conversion error status -1, converting status 1, quiz on YouTube, still image, wifi-only
     * block, or the PlayKit or YouTube player. Type 7 entries also start the live poll, and
     * finally the view is marked loaded and the activity re-applies the orientation.
     */
    void initEntireView(KMSEntry entry, boolean isForcePortrait, KMSQuizData quizData, PlayerListener playerListener, RichMediaContentData richMediaContentData, HotspotContentData hotspotContentData) {

        mRichMediaContentData = richMediaContentData;

        // Inflating after initView's removeAllViews refreshes every view field and, through
        // createView, cancels any live poll left from the previous entry.
        createView();

        // Without quiz data passed in, the quiz fields are cleared so the quiz check below loads
        // them again.
        if (quizData == null) {
            mQuiz = null;
            mQuizData = null;
        }

        mHotspotContentData = hotspotContentData;

        mApp = (KMSApplication) mContext.getApplicationContext();
        mPlayerListener = playerListener;

        // Rapt data is fetched only on connected screens other than edit and download. On those
        // screens, or offline, the entry falls through and plays under its own id.
        if (mIsRaptEntry && mRaptDataResponse == null) {
            KMSActivity activity = mApp.getCurrentActivity();
            if (!(activity instanceof DownloadListActivity || activity instanceof EditEntryActivity)
                    && activity != null && activity.hasInternetConnection()) {
                handleRaptData();
                return;
            }
        }

        // The progress indicator shows while quiz data loads. On edit or download screens, or
        // without a connection, the quiz entry proceeds with whatever quiz data was passed in.
        if (entry != null && entry.isQuizEntry() && mQuiz == null) {
            mPreparingPlayerProgress.setVisibility(View.VISIBLE);
            KMSActivity activity = mApp.getCurrentActivity();
            if (!(activity instanceof DownloadListActivity || activity instanceof EditEntryActivity)
                    && activity != null && activity.hasInternetConnection()) {
                mQuizDataLoader = new QuizDataLoader(mContext, entry);
                mQuizDataLoader.execute(new QuizDataListener() {
                    @Override
                    public void onQuizDataLoaded(KMSQuizData quizData) {
                        mQuizData = quizData;
                        mQuiz = quizData.getQuiz();
                        if (quizData.getViewHistoryUserEntry() != null) {
                            mResumeFromHistory = quizData.getViewHistoryUserEntry().getLastTimeReached();
                        }
                        // Re-enters initView as server media with the loaded quiz data and history
                        // position; mQuiz is now set, so the second pass does not load it again.
                        initView(mCurrentEntry, mCategoryId, false, false, mQuizData, mResumeFromHistory, null);
                    }

                    @Override
                    public void onQuizDataFailed() {
                        // On failure every content layout is hidden, and only the message layout
                        // shows the quiz loading error.
                        mPreparingPlayerProgress.setVisibility(View.GONE);
                        mPlayerWrapper.setVisibility(View.INVISIBLE);
                        mEntryThumbnail.setVisibility(View.INVISIBLE);
                        mPlayOnWIfiLayout.setVisibility(View.INVISIBLE);
                        mImageControlls.setVisibility(View.INVISIBLE);
                        mUnsupportedMediaLayout.setVisibility(View.VISIBLE);
                        mUnsupportedMediaText.setText(mContext.getString(R.string.failed_to_load_quiz_data));
                    }
                });
                return;
            }
        }
        mPreparingPlayerProgress.setVisibility(View.GONE);
        // Rich media goes to the presenter only when there is no quiz data. The presenter view
        // stays invisible until initPlayer or onMediaLoaded sets media on it, and controls are
        // forced on in the edit screen and in fullscreen.
        mPresenterController = new PresenterController(mPresenterView, mCurrentEntry, mQuizData == null ? mRichMediaContentData : null, isForcePortrait, null, mContext, quizData, this);
        mPresenterView.setVisibility(INVISIBLE);
        showControls(mApp.getCurrentActivity() instanceof EditEntryActivity || mIsFullscreen);

        mPlayerMediaTypeImage = findViewById(R.id.player_media_type_icon);

        mConfig = KMS.getInstance(mContext).getConfig();

        setPlayerImageIcon(entry);

        // Type 6 shows the message layout with whatever text it already holds; the status branches
        // below set their own text.
        if (6 == entry.getType()) {
            mPlayerWrapper.setVisibility(View.INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);
            mImageControlls.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);
            mUnsupportedMediaLayout.setVisibility(VISIBLE);
        }else if (entry.getStatus() == -1) {
            mPlayerWrapper.setVisibility(View.INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);
            mImageControlls.setVisibility(INVISIBLE);
            mUnsupportedMediaLayout.setVisibility(VISIBLE);
            mUnsupportedMediaText.setText(mContext.getString(R.string.media_convert_error_message));
        } else if (entry.getStatus() == 1) {
            mPlayerWrapper.setVisibility(INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);
            mImageControlls.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);
            mUnsupportedMediaLayout.setVisibility(VISIBLE);
            mUnsupportedMediaText.setText(mContext.getString(R.string.media_converting_message));
        } else if (mIsQuizEntry && mIsYouTubeEntry) {
            mPlayerWrapper.setVisibility(INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);
            mImageControlls.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);
            mUnsupportedMediaLayout.setVisibility(VISIBLE);
            mUnsupportedMediaText.setText(mContext.getString(R.string.unsupported_entry_text));
        } else if (!isMediaTypeAllowed(entry.getMediaType()) && !isRaptEntry()) {
            if (!mIsLocalMedia && mConfig != null && mConfig.isHistoryEnabled() && mUserAccess != null && mUserAccess.isUserLoggedIn()) {
                mHistoryApiHelper = new HistoryApiHelper(mUserAccess.getUserId(), mCurrentEntry.getEntryPlayerKs(),
                        mCurrentEntry.getId(), mCategoryId, mConfig.getServiceUrl(), 0, mContext, null);
                mHistoryApiHelper.getUserEntryFromBE();
            }

            if (!mIsLocalMedia) {
                // Server images load through a thumbnail URL sized for the entry's orientation.
                // Local ones are decoded from "<filesDir>/<entry id>.jpeg"; decodeFile returns
                // null when that fails, which leaves the image empty.
                mThumbnailUrl = ImageUtils.getThumbnailUrl(entry.getThumbnailUrl(), mCurrentEntry.isPortrait(), 1);
                Picasso.with(mContext).load(mThumbnailUrl).into(mEntryThumbnail);
            } else {
                mEntryThumbnail.setVisibility(View.VISIBLE);
                mPlayerWrapper.setVisibility(View.INVISIBLE);
                Bitmap bitmap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/" + entry.getId() + ".jpeg");
                mEntryThumbnail.setImageBitmap(bitmap);
            }

            mPlayerWrapper.setVisibility(View.INVISIBLE);
            mEntryThumbnail.setVisibility(View.VISIBLE);
            mImageControlls.setVisibility(View.VISIBLE);
            mImageBackIcon = findViewById(R.id.icon_back_image);
            mImageFullscreenIcon = findViewById(R.id.icon_image_screen_size);
            mDownloadProgressBar.setVisibility(GONE);
            mPlayOnWIfiLayout.setVisibility(GONE);
            mUnsupportedMediaLayout.setVisibility(GONE);
            mPlayOnWIfiLayout.setVisibility(View.GONE);
            mImageFullscreenIcon.setVisibility(GONE);
            // The fullscreen and back icons only work with a host listener, since each click both
            // toggles this view and tells the host. Exactly one of the two is shown, depending on
            // the current fullscreen state.
            if (mPlayerListener != null) {
                mImageFullscreenIcon.bringToFront();
                if (mIsFullscreen) {
                    mImageBackIcon.setVisibility(VISIBLE);
                    mImageFullscreenIcon.setVisibility(GONE);
                } else {
                    mImageBackIcon.setVisibility(GONE);
                    mImageFullscreenIcon.setVisibility(VISIBLE);
                }
                mImageFullscreenIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFullscreen(true, false);
                        mPlayerListener.toggleFullscreen(true);
                    }
                });
                mImageBackIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFullscreen(false, false);
                        mPlayerListener.toggleFullscreen(false);
                    }
                });
            }
            mPlayOnWIfiLayout.setVisibility(View.GONE);
            mUnsupportedMediaLayout.setVisibility(View.GONE);
        } else if (mApp.isPlayOnWifiOnly() && !Utils.isWifiConnected(mContext) && !mIsLocalMedia) {
            mPlayerWrapper.setVisibility(View.INVISIBLE);
            mEntryThumbnail.setVisibility(View.INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(View.VISIBLE);
            mImageControlls.setVisibility(INVISIBLE);
            mUnsupportedMediaLayout.setVisibility(INVISIBLE);
            if (null != mPlayerMediaTypeImage)
                mPlayerMediaTypeImage.setImageDrawable(null);
        } else { // Wifi is available or regular 3/4/LTE + Video
            mPlayerWrapper.setVisibility(View.VISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);
            mImageControlls.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);
            mUnsupportedMediaLayout.setVisibility(INVISIBLE);

            View playerRoot = findViewById(R.id.player_root);

            // PlayKit entries run initPlayer and hide the YouTube view. A quiz entry then shows
            // its thumbnail unless it is fullscreen, matching the pause and canPlay handlers.
            if (!mIsYouTubeEntry) {
                initPlayer();
                playerRoot.setVisibility(VISIBLE);
                mYoutubeView.setVisibility(GONE);
                if (mIsQuizEntry) {
                    if (mIsFullscreen) {
                        mPlayerWrapper.setVisibility(View.VISIBLE);
                        mEntryThumbnail.setVisibility(INVISIBLE);
                    } else {
                        mPlayerWrapper.setVisibility(INVISIBLE);
                        mEntryThumbnail.setVisibility(View.VISIBLE);
                    }
                    mThumbnailUrl = ImageUtils.getThumbnailUrl(entry.getThumbnailUrl(), mCurrentEntry != null && mCurrentEntry.isPortrait(), 1);
                    Picasso.with(mContext).load(mThumbnailUrl).into(mEntryThumbnail);
                }
            } else {
                playerRoot.setVisibility(View.GONE);
                mYoutubeView.setVisibility(VISIBLE);
                initYouTubePlayer();
            }
        }

        mDownloadProgressBar = findViewById(R.id.downloadProgress);

        isViewInitiated = true;

        // Type 7 entries are polled right away and then every 5000 ms (5 × 1000) on a timer
        // thread, until checkIsEntryLive finds them live or createView or stop cancels the timer.
        // mIsLive starts at false for each build.
        if (entry.getType() == 7) {
            mIsLive = false;
            mLiveCheckTimer = new Timer();
            long delay = 0L;
            long period = 5 * 1000L;
            mLiveCheckTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkIsEntryLive(mCurrentEntry);
                }
            }, delay, period);
        }

        // Marking the view loaded here turns late rich-media callbacks for this entry into no-ops.
        isMediaViewLoaded = true;
        KMSActivity currentActivity = KMSApplication.get().getCurrentActivity();
        if(null != currentActivity) {
            currentActivity.setPlayerOrientation(mIsFullscreen, false);
        }
    }

    /**
     * Inflates the media layout into this frame, wires its buttons and caches its views. Every
     * content layout starts hidden, so each caller decides what to show. Runs in construct and in
     * every initEntireView.
     */
    private void createView() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.kms_media_view_layout, this, true);

        TextView playOnWifiOnlyText = findViewById(R.id.play_on_wifi_only_text);
        playOnWifiExitBtn = findViewById(R.id.play_on_wifi_exit_btn);
        // Leaves fullscreen both in this view and in the host through mPlayerListener, when there is one.
        playOnWifiExitBtn.setOnClickListener(v -> {
            toggleFullscreen(false, false);
            if (null != mPlayerListener)
                mPlayerListener.toggleFullscreen(false);
        });

        playOnWifiOnlyText.setText(mContext.getString(R.string.media_can_be_played_using_a_wifi_connection_only));
        TextView changeSettings = findViewById(R.id.change_settings);
        changeSettings.setText(mContext.getString(R.string.change_settings));
        changeSettings.setPaintFlags(changeSettings.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        changeSettings.setOnClickListener(v -> {
            // start settings activity
            KMSActivity activity = KMSApplication.get().getCurrentActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                // Request code 1002 is the one onActivityResult checks to refresh the wifi-only
                // state after the settings screen returns.
                activity.startActivityForResult(intent, 1002);
            }
        });

        mPreparingPlayerProgress = findViewById(R.id.preparing_video_progress);
        mPlayerWrapper = findViewById(R.id.player_wrapper);
        mImageControlls = findViewById(R.id.image_controls);
        mPresenterView = findViewById(R.id.player_root);
        mDownloadProgressBar = findViewById(R.id.downloadProgress);
        mPlayOnWIfiLayout = findViewById(R.id.play_on_wifi_only);
        mUnsupportedMediaText = findViewById(R.id.unsupported_media_text);
        mUnsupportedMediaLayout = findViewById(R.id.unsupported_media_layout);
        mYoutubeView = findViewById(R.id.youtube_player_view);
        mEntryThumbnail = findViewById(R.id.entry_thumbnail);
        mYoutubeView.setVisibility(GONE);
        mPlayerWrapper.setVisibility(INVISIBLE);
        mEntryThumbnail.setVisibility(INVISIBLE);
        mImageControlls.setVisibility(INVISIBLE);
        mPlayOnWIfiLayout.setVisibility(INVISIBLE);
        mUnsupportedMediaLayout.setVisibility(INVISIBLE);
        if (null != mPlayerMediaTypeImage)
            mPlayerMediaTypeImage.setImageDrawable(null);

        // Any pending live poll belongs to the previous layout and entry, so it is cancelled here.
        stopLiveCheckTimer();
    }

    /**
     * Loads rapt data for the current entry. On success it stores the response and re-runs
     * initView, whose second pass plays the start node's entry; if the entry was cleared in the
     * meantime, the loaded quiz and rapt data are dropped instead. Failure shows the data loading
     * error.
     */
    private void handleRaptData() {
        if (mCurrentEntry != null) {
            mRaptDataLoader = new RaptDataLoader(mContext, mCurrentEntry);
            mRaptDataLoader.execute(new RaptDataListener() {
                @Override
                public void onRaptDataLoaded(RaptDataResponse raptDataResponse) {
                    if (mCurrentEntry != null) {
                        mRaptDataResponse = raptDataResponse;
                        initView(mCurrentEntry, mCategoryId, false, false, mQuizData, mResumeFromHistory, mPlayerListener);
                    } else {
                        resetLoadedData();
                    }
                }

                @Override
                public void onRaptDataFailed() {
                    mPreparingPlayerProgress.setVisibility(View.GONE);
                    mPlayerWrapper.setVisibility(View.INVISIBLE);
                    mEntryThumbnail.setVisibility(View.INVISIBLE);
                    mPlayOnWIfiLayout.setVisibility(View.INVISIBLE);
                    mImageControlls.setVisibility(View.INVISIBLE);
                    mUnsupportedMediaLayout.setVisibility(View.VISIBLE);
                    mUnsupportedMediaText.setText(mContext.getString(R.string.failed_to_load_data));
                }
            });
        }
    }

    public boolean isDisablePlayingInBackground() {
        return Utils.isDisablePlayingInBackground(mCurrentEntry);
    }

    /**
     * Runs on the live poll's timer thread. The callback casts mContext to KMSActivity to reach
     * the UI thread, so the view must be created with that activity as its context. Once the entry
     * is live, polling stops and the player is initialized; outside fullscreen the presenter's
     * off-air view is updated in both cases.
     */
    private void checkIsEntryLive(KMSEntry entry) {
        if (KMS.getInstance(mContext) == null || KMS.getInstance(mContext).getEntriesController() == null) return;
        KMS.getInstance(mContext).getEntriesController().checkIsEntryLive(entry, new KMSEntriesController.OnCheckIsLiveListener() {
            @Override
            public void onCheckIsLiveComplete(Boolean isLive) {
                mIsLive = isLive;
                final KMSActivity activity = (KMSActivity) mContext;
                if (isLive) {
                    stopLiveCheckTimer();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initPlayer();
                            if (!mIsFullscreen) {
                                if (mPresenterController != null) {
                                    mPresenterController.updateLiveOffAirView(true);
                                }
                            }
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsFullscreen) {
                                if (mPresenterController != null) {
                                    mPresenterController.updateLiveOffAirView(false);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancelling and clearing the field together make repeated calls harmless; createView, stop
     * and the live check all call it.
     */
    private void stopLiveCheckTimer() {
        if (null != mLiveCheckTimer) {
            mLiveCheckTimer.cancel();
            mLiveCheckTimer = null;
        }
    }

    /**
     * Sets the small type icon, only outside fullscreen and in this order: quiz, media type 5
     * audio, type 2 image, type 1000 YouTube; other entries keep the current drawable. A quiz that
     * is also audio gets the quiz icon.
     */
    private void setPlayerImageIcon(KMSEntry entry) {
        if (null != mPlayerMediaTypeImage && null != entry && !mIsFullscreen) {
            if (entry.isQuizEntry()) {
                mPlayerMediaTypeImage.setImageResource(R.drawable.ivq_quiz_quiz_list_icon);
            } else if (entry.getMediaType() == 5) {
                mPlayerMediaTypeImage.setImageResource(R.drawable.audio_full_icon);
            } else if (entry.getMediaType() == 2) {
                mPlayerMediaTypeImage.setImageResource(R.drawable.image_full_icon);
            } else if (entry.getType() == 1000) {
                mPlayerMediaTypeImage.setImageResource(R.drawable.youtube_full_icon);
            }
        }
    }

    /**
     * The YouTube tracker reports seconds as a float, which is converted to milliseconds: 12.5 s
     * gives 12500. PlayKit returns its own position, and 0 is returned when the player or tracker
     * isn't ready.
     */
    public long getCurrentPosition() {
        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            if (mTracker != null) {
                return (long) (mTracker.getCurrentSecond() * 1000);
            }
        } else {
            if (mPlayer != null) {
                return mPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    /**
     * Same conversion as getCurrentPosition: a 90.2 s YouTube duration gives 90200 ms.
     */
    public long getDuration() {
        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            if (mTracker != null) {
                return (long) (mTracker.getVideoDuration() * 1000);
            }
        } else {
            if (mPlayer != null) {
                return mPlayer.getDuration();
            }
        }
        return 0;
    }

    /**
     * Called when the host activity pauses. Plugins are told first, then pending quiz and rapt
     * loads are cancelled so their callbacks cannot rebuild the view. Quiz and YouTube entries
     * pause; 360 video is stopped outright, which rebuilds the player, and MediaDoFinish is
     * broadcast.
     */
    public void activityPaused() {
        pluginContainer.onApplicationPaused();
        if (mQuizDataLoader != null) {
            mQuizDataLoader.cancel();
            mQuizDataLoader = null;
        }

        if (mRaptDataLoader != null) {
            mRaptDataLoader.cancel();
            mRaptDataLoader = null;
        }

        if (mIsQuizEntry || mIsYouTubeEntry) {
            mPlayer.onApplicationPaused();
            pause();
        } else if (Utils.is360Video(mCurrentEntry)) {

            if (mPlayer != null) {
                mPlayer.onApplicationPaused();
                stop();
                Intent myIntent = new Intent();
                myIntent.setAction("MediaDoFinish");
                mContext.sendBroadcast(myIntent);
            }
        }

    }

    /**
     * Quiz entries with loaded data get their plugin config reapplied with both flags false. Only
     * quiz entries resume the PlayKit player here, after which all plugins are resumed.
     */
    public void activityResumed() {
        if (mCurrentEntry != null && mCurrentEntry.isQuizEntry() && mQuizData != null) {
            mPreparingPlayerProgress.setVisibility(View.GONE);
            quizPlugin.updateConfig(new PlayerQuizPlugin.Config(mQuizData, mRichMediaContentData, mCategoryId, false, false));
        }
        if (null != mPlayer && isQuizEntry()) {
            mPlayer.onApplicationResumed();
        }
        pluginContainer.onApplicationResumed();
    }

    public void pause() {
        if (mIsYouTubeEntry && null != mYoutubePlayer) {
            mYoutubePlayer.pause();
        } else if (null != mPlayer) {
            mPlayer.pause();
        }
    }

    public boolean isQuizEntry() {
        return mIsQuizEntry;
    }

    public boolean isRaptEntry() {
        return mCurrentEntry != null && mCurrentEntry.isRaptEntry();
    }

    public boolean isPlaying() {
        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            if (mTracker != null) {
                return mTracker.getState() == PlayerConstants.PlayerState.PLAYING;
            }
        } else {
            if (mPlayer != null) {
                return mPlayer.isPlaying();
            }
        }
        return false;
    }

    public void play() {
        if (mIsYouTubeEntry && null != mYoutubePlayer) {
            mYoutubePlayer.play();
        } else if (null != mPlayer) {
            mPlayer.play();
        }
    }

    /**
     * YouTube takes an integer percentage, so 0.4 becomes 40, while PlayKit takes the float
     * unchanged.
     */
    public void setVolume(float volume) {
        if (mIsYouTubeEntry && null != mYoutubePlayer) {
            mYoutubePlayer.setVolume((int) (volume * 100));
        } else if (null != mPlayer) {
            mPlayer.setVolume(volume);
        }
    }

    /**
     * The time is in milliseconds; YouTube takes seconds, so 15000 becomes 15.0.
     */
    public void seekTo(int time) {
        if (mIsYouTubeEntry && null != mYoutubePlayer) {
            mYoutubePlayer.seekTo((float) time / 1000);
        } else if (null != mPlayer) {
            mPlayer.seekTo(time);
        }
    }

    /**
     * Clears loaded quiz and rapt data, so the next build of a rapt entry fetches its rapt data
     * again.
     */
    public void resetLoadedData() {
        mQuizData = null;
        mRaptDataResponse = null;
    }

    /**
     * For PlayKit, stopping is a full teardown: plugins, player and presenter are destroyed, quiz
     * data is dropped, and a fresh player is created, so mPlayer is not left destroyed afterwards.
     * YouTube is only paused. In both cases the live poll, the initialized flag and the current
     * entry are cleared, which is why initView stores its arguments only after calling this.
     */
    public void stop() {
        if (mIsYouTubeEntry && null != mYoutubePlayer) {
            mYoutubePlayer.pause();
        } else if (null != mPlayer) {
            mPlayer.stop();
            pluginContainer.onDestroy();
            mPlayer.destroy();
            mQuizData = null;
            if (mPresenterController != null) {
                mPresenterController.destroyPresenter();
            }
            createPlayer(mContext);
        }
        stopLiveCheckTimer();
        mPlayerInitialized = false;
        mCurrentEntry = null;
    }

    /**
     * The YouTube player is rewound to 0 seconds and then played.
     */
    public void replay() {
        if (mIsYouTubeEntry && null != mYoutubePlayer) {
            mYoutubePlayer.seekTo(0f);
            mYoutubePlayer.play();
        } else if (null != mPlayer) {
            mPlayer.replay();
        }
    }

    /**
     * Expanding re-applies the wifi-only rule without forcing a pause, play or rebuild.
     */
    public void expanded() {
        mIsPlayerMinimized = false;
        handleWifiOnlyState(false);
    }

    /**
     * Collapsing pauses YouTube and 360 video; other media keeps playing.
     */
    public void collapsed() {
        mIsPlayerMinimized = true;
        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.pause();
        } else if (Utils.is360Video(mCurrentEntry)) {
            mPlayer.pause();
        }
    }

    public void setPlaybackRate(float speed) {
        if (!mIsYouTubeEntry && null != mPlayer) {
            mPlayer.setPlaybackRate(speed);
        }
    }

    /**
     * Unlike stop, this halts both players without destroying or recreating anything, and keeps
     * the current entry.
     */
    public void stopAllPlayers() {
        if (mYoutubePlayer != null) {
            mYoutubePlayer.pause();
        }
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * A quiz entry leaving fullscreen keeps the player visible only on the edit and download
     * screens, and only once playback has started (playing, or position above 0); otherwise the
     * thumbnail returns. The presenter is then told of the change.
     */
    public void handlePortraitEntryFullScreen(Boolean isFullscreen) {
        KMSActivity activity = KMSApplication.get().getCurrentActivity();
        if (mIsQuizEntry) {
            if (!isFullscreen) {
                if ((activity instanceof EditEntryActivity || activity instanceof DownloadListActivity) && mPlayer != null &&  (mPlayer.isPlaying() || mPlayer.getCurrentPosition() > 0)) {
                    mPlayerWrapper.setVisibility(View.VISIBLE);
                    mEntryThumbnail.setVisibility(View.INVISIBLE);
                } else {
                    mPlayerWrapper.setVisibility(View.INVISIBLE);
                    mEntryThumbnail.setVisibility(View.VISIBLE);
                }

            } else {
                mPlayerWrapper.setVisibility(View.VISIBLE);
                mEntryThumbnail.setVisibility(View.INVISIBLE);
            }
        }
        if(null != mPresenterController) {
            mPresenterController.handlePortraitEntryFullScreen(isFullscreen);
        }
    }

    /**
     * Records the new mode and updates quiz visibility the same way as
     * handlePortraitEntryFullScreen. With an activity present it then switches the YouTube view,
     * the orientation and the icons; a rapt transition leaves the orientation request untouched
     * when entering fullscreen. Controls are forced on in fullscreen and in the edit screen, and
     * the presenter is told of the orientation change.
     */
    public void toggleFullscreen(boolean isFullscreen, boolean isRaptTransition) {
        KMSActivity activity = KMSApplication.get().getCurrentActivity();
        mIsFullscreen = isFullscreen;
        if (mIsQuizEntry) {
            if (!isFullscreen) {
                if ((activity instanceof EditEntryActivity || activity instanceof DownloadListActivity)
                        && mPlayer != null && (mPlayer.isPlaying() || mPlayer.getCurrentPosition() > 0)) {
                    mPlayerWrapper.setVisibility(View.VISIBLE);
                    mEntryThumbnail.setVisibility(View.INVISIBLE);
                } else {
                    mPlayerWrapper.setVisibility(View.INVISIBLE);
                    mEntryThumbnail.setVisibility(View.VISIBLE);
                }
            } else {
                mPlayerWrapper.setVisibility(View.VISIBLE);
                mEntryThumbnail.setVisibility(View.INVISIBLE);
            }
        }
        if(activity != null) {
            if (isFullscreen) {
                mYoutubeView.enterFullScreen();
                if (!isRaptTransition) {
                    activity.setPlayerOrientation(true, false);
                    // Landscape is requested for non-portrait entries and for rapt entries whose
                    // current node isn't portrait; a portrait entry keeps its current orientation.
                    // A rapt entry with no current node counts as a portrait node, so it follows
                    // the entry's own flag.
                    if (!isRaptEntry() || isPortraitRaptNode()) {
                        if (mCurrentEntry != null && !mCurrentEntry.isPortrait()) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
                if (mIsImageEntry) {
                    mImageBackIcon.setVisibility(VISIBLE);
                    mImageFullscreenIcon.setVisibility(GONE);
                }
                if(null != mPlayerMediaTypeImage) {
                    mPlayerMediaTypeImage.setImageDrawable(null);
                }

                playOnWifiExitBtn.setVisibility(VISIBLE);
            } else {
                // Type 7 entries have their type icon cleared when leaving fullscreen, before
                // setPlayerImageIcon runs below.
                if(mCurrentEntry != null && mPlayerMediaTypeImage != null && mCurrentEntry.getType() == 7) {
                    mPlayerMediaTypeImage.setImageDrawable(null);
                }
                mYoutubeView.exitFullScreen();
                if (!isRaptTransition) {
                    activity.setPlayerOrientation(false, false);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Portrait is requested again whatever isRaptTransition is, so leaving fullscreen
                // always ends in portrait.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (mIsImageEntry) {
                    mImageBackIcon.setVisibility(GONE);
                    mImageFullscreenIcon.setVisibility(VISIBLE);
                }
                setPlayerImageIcon(mCurrentEntry);

                playOnWifiExitBtn.setVisibility(GONE);
            }
        }
        boolean forceShowControls = mApp != null && mApp.getCurrentActivity() != null &&
                mApp.getCurrentActivity() instanceof EditEntryActivity;

        showControls(forceShowControls || isFullscreen);
        if(null != mPresenterController) {
            mPresenterController.handleScreenOrientationChange(isFullscreen);
        }
    }

    /**
     * Does nothing without a current entry. 360 video gets a freshly built player each time, once
     * the current one and its plugins are destroyed.
     */
    private void initPlayer() {

        if (mCurrentEntry == null) return;
        mPlayerInitialized = true;
        if (Utils.is360Video(mCurrentEntry)) {
            pluginContainer.onDestroy();
            mPlayer.destroy();
            createPlayer(mContext);
        }

        //local file
        if (mIsLocalMedia) {
            PKMediaEntry mediaEntry = new PKMediaEntry();
            // 360 media is flagged as VR only on devices that support motion-with-touch.
            if (Utils.is360Video(mCurrentEntry) && VRUtil.isModeSupported(mContext, VRInteractionMode.MotionWithTouch)) {
                    mediaEntry.setIsVRMediaType(true);
            } else {
                mediaEntry = new PKMediaEntry();
            }
            // Downloaded media is read from "<filesDir>/<entry id>.mp4", and the duration goes
            // from seconds to milliseconds, e.g. 90 becomes 90000.
            String localPath = mContext.getFilesDir() + "/" + mCurrentEntry.getId() + ".mp4";
            PKMediaSource mediaSource = new PKMediaSource().setUrl(localPath).setId(mCurrentEntry.getId()).setMediaFormat(PKMediaFormat.mp4);
            List<PKMediaSource> sources = new ArrayList<>();
            sources.add(mediaSource);
            mediaEntry.setId(mCurrentEntry.getId());
            mediaEntry.setDuration(mCurrentEntry.getDuration() * 1000);
            mediaEntry.setSources(sources);
            mediaEntry.setMediaType(PKMediaEntry.MediaEntryType.Unknown);

            // The player is given the entry DownloadManager holds for this id, while the presenter
            // below receives the entry built here.
            PKMediaEntry pkMediaEntry = DownloadManager.getInstance().getEntry(mediaEntry.getId());
            mPlayer.setMedia(pkMediaEntry);

            mPlayer.setStartPosition(0);
            OVPCastBuilder builder = new OVPCastBuilder()
                    .setMwEmbedUrl("download")
                    .setPartnerId("download")
                    .setUiConfId("download")
                    .setMediaEntryId(mCurrentEntry.getId())
                    .setStreamType(BasicCastBuilder.StreamType.VOD);
            MediaInfo castMediaInfo = builder.build();
            //audio entries hide the player view

            if (mCurrentEntry.getMediaType() == 5) {
                mPlayer.getInitOptions().setIsVideoViewHidden(true);
            } else {
                mPlayer.getInitOptions().setIsVideoViewHidden(false);
            }
            mPlayer.prepare();

            // The ternary binds last, so the test is (no config, or a quiz entry): either case
            // disables autoplay, and otherwise the config decides. Wifi-only mode without wifi
            // also disables it.
            boolean autoplay = mConfig == null || mCurrentEntry.isQuizEntry() ? false : mConfig.getPlayerAutoPlayOnLoad();
            if (mApp.isPlayOnWifiOnly() && !Utils.isWifiConnected(mContext)) {
                autoplay = false;
            }
            mPresenterController.setMedia(mPlayer, pluginMessageBus, mediaEntry, castMediaInfo, autoplay);

            // Without autoplay the player is paused and MediaDoPause is broadcast.
            if (!autoplay || (mApp.isPlayOnWifiOnly() && !Utils.isWifiConnected(mContext))) {
                mPlayer.pause();
                Intent myIntent = new Intent();
                myIntent.setAction("MediaDoPause");
                mContext.sendBroadcast(myIntent);
            }
            mPresenterView.setVisibility(VISIBLE);
            flurryAnalyticsPlugin.updateConfig(mCurrentEntry);
        } else { //Server url

            // Server media requests the start node's entry when rapt data is loaded, and otherwise
            // the entry itself, using the entry's player session and the app config; success
            // continues in onMediaLoaded.
            String entryId = isRaptEntry() && mRaptDataResponse != null ? getStartEntryId() : mCurrentEntry.getId();
            PlayKitUtils.getPKMediaResponse(mContext, entryId, mCurrentEntry.getEntryPlayerKs(), mConfig, response -> {
                if (response.isSuccess()) {
                    onMediaLoaded(response.getResponse());
                } else {
                    KMSActivity activity = KMSApplication.get().getCurrentActivity();
                    if (activity != null) {
                        // An INVALID_KS error offers a restart: both buttons broadcast
                        // MediaDoFinish, and restart also launches LoadingActivity in a new,
                        // cleared task. A RestrictionError shows a fixed text, and any other error
                        // shows the server's message.
                        if (response.getError() != null && response.getError().getCode() != null &&
                                response.getError().getCode().equals("INVALID_KS")) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(mContext.getString(R.string.your_session_has_expired)).setTitle(mContext.getString(R.string.error)).setCancelable(false)
                                    .setPositiveButton(mContext.getString(R.string.restart_now), (dialogInterface, i) -> {
                                        Intent myIntent = new Intent();
                                        myIntent.setAction("MediaDoFinish");
                                        mContext.sendBroadcast(myIntent);
                                        dialogInterface.cancel();
                                        Intent restartIntent = new Intent(mContext, LoadingActivity.class);
                                        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(restartIntent);
                                    }).setNegativeButton(StringUtils.capitalize(mContext.getString(R.string.cancel)), (dialogInterface, i) -> {
                                        Intent myIntent = new Intent();
                                        myIntent.setAction("MediaDoFinish");
                                        mContext.sendBroadcast(myIntent);
                                        dialogInterface.cancel();
                                    });
                            builder.create().show();
                        } else if (response.getError() != null && response.getError().getName() != null && response.getError().getName().equals("RestrictionError")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(mContext.getString(R.string.error));
                            builder.setMessage(mContext.getString(R.string.restriction_error_text)).setPositiveButton(mContext.getString(R.string.ok), null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(mContext.getString(R.string.play_error));
                            builder.setMessage(response.getError().getMessage()).setPositiveButton(mContext.getString(R.string.ok), null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
            });
        }

        // Runs once the local setup is done or the server request has been issued, so the
        // presenter's controls follow the edit screen and fullscreen state.
        if (mPresenterController != null) {
            boolean forceShowControlsForEntryTypeEdit = mApp.getCurrentActivity() instanceof EditEntryActivity;
            mPresenterController.showUI(forceShowControlsForEntryTypeEdit || mIsFullscreen);
            mPresenterController.setForceShowControls(mApp.getCurrentActivity() instanceof EditEntryActivity);
        }
    }

    /**
     * Applies a loaded server media entry: it stops the player and updates the plugin configs for
     * the current entry. It then builds cast info, sets the start position and the media,
     * prepares, and hands everything to the presenter with the computed autoplay. Nothing happens
     * when the entry was cleared in the meantime.
     */
    private void onMediaLoaded(PKMediaEntry mediaEntry) {
        mPlayer.stop();
        if (mCurrentEntry != null) {
            // Kava analytics is configured only while a playlist name is set. The partner and UI
            // conf ids are parsed as integers, so non-numeric config values throw
            // NumberFormatException here.
            if (KMSApplication.get().getPlaylistData() != null && KMSApplication.get().getPlaylistData().getPlaylistName() != null) {
                String playlistName = KMSApplication.get().getPlaylistData().getPlaylistName();
                mPlayer.updatePluginConfig(KavaAnalyticsPlugin.factory.getName(), PlayKitUtils.getKavaAnalyticsConfig(mContext, Integer.parseInt(mConfig.getPartnerId()), Integer.parseInt(mConfig.getUiConfId()), mCurrentEntry.getEntryPlayerKs(), "", playlistName));
            }
            if(mHotspotContentData!=null){
                hotspotPlugin.updateConfig(mHotspotContentData);
            }
            // The history plugin needs history enabled in the config and a logged-in user; rapt,
            // quiz and xAPI below each have their own condition.
            if (mConfig.isHistoryEnabled() && mUserAccess != null && mUserAccess.isUserLoggedIn()) {
                historyPlugin.updateConfig(new PlayerHistoryPlugin.Config(mUserAccess.getUserId(), mCurrentEntry.getId(), mCategoryId, mCurrentEntry.getEntryPlayerKs(), mConfig.getServiceUrl()));
            }
            flurryAnalyticsPlugin.updateConfig(mCurrentEntry);

            if (isRaptEntry() && mRaptDataResponse != null) {
                raptPlugin.updateConfig(mRaptDataResponse, mCurrentEntry);
            }
            if (isQuizEntry() && mQuizData != null) {
                quizPlugin.updateConfig(new PlayerQuizPlugin.Config(mQuizData, mRichMediaContentData, mCategoryId, true, false));
            }
            if (mConfig.isXAPIEnabled()) {
                xapiPlugin.updateConfig(mCurrentEntry, mCategoryId);
            }

            OVPCastBuilder builder = new OVPCastBuilder()
                    .setMwEmbedUrl(mConfig.getSecuredCDNUrl())
                    .setPartnerId(mConfig.getPartnerId())
                    .setUiConfId(mConfig.getUiConfId())
                    .setMediaEntryId(mCurrentEntry.getId())
                    .setStreamType(BasicCastBuilder.StreamType.VOD);
            MediaInfo castMediaInfo = builder.build();

            // Zero or negative positions leave the player's default start.
            if (mResumeFromHistory > 0) {
                mPlayer.setStartPosition(mResumeFromHistory);
            }

            //audio entries hide the player view

            if (mCurrentEntry.getMediaType() == 5) {
                mPlayer.getInitOptions().setIsVideoViewHidden(true);
            } else {
                mPlayer.getInitOptions().setIsVideoViewHidden(false);
            }
            mPlayer.setMedia(mediaEntry);

            mPlayer.prepare();
            // Autoplay is on only when the config enables it and the entry is not a quiz;
            // wifi-only mode without wifi then turns it off.
            boolean autoplay = mIsQuizEntry || !mConfig.getPlayerAutoPlayOnLoad() ? false : true;
            if (mApp.isPlayOnWifiOnly() && !Utils.isWifiConnected(mContext)) {
                autoplay = false;
            }

            mPresenterController.setMedia(mPlayer, pluginMessageBus, mediaEntry, castMediaInfo, autoplay);
            // MediaPlay or MediaPause is broadcast so receivers learn whether playback began.
            if (autoplay && !mIsQuizEntry) {
                Intent myIntent = new Intent();
                myIntent.setAction("MediaPlay");
                mContext.sendBroadcast(myIntent);
            } else {
                mPlayer.pause();
                Intent myIntent = new Intent();
                myIntent.setAction("MediaPause");
                mContext.sendBroadcast(myIntent);
            }

            // Type 7 entries jump to the reported duration after preparing.
            if (mCurrentEntry.getType() == 7) {
                mPlayer.seekTo(mPlayer.getDuration());
            }
            mPresenterView.setVisibility(VISIBLE);
        }
    }

    /**
     * YouTube controls are toggled one by one on the player's UI controller. The fullscreen button
     * hides when portrait is forced, and the YouTube button ends up off whatever show is. PlayKit
     * entries pass the flag to the presenter, with controls forced on in the edit screen.
     */
    public void showControls(boolean show) {
        if (mIsYouTubeEntry) {
            // Get the UI controller
            PlayerUIController controller = mYoutubeView.getPlayerUIController();
            // Show/hide the buffering progress
            controller.showBufferingProgress(show);
            // Show/hide the play/pause button
            controller.showPlayPauseButton(show);
            // Show/hide video title
            controller.showVideoTitle(show);
            // Show/hide the duration
            controller.showDuration(show);
            // Show/hide the youtube button
            controller.showYouTubeButton(show);
            // Show/hide the seek bar
            controller.showSeekBar(show);
            // Show/hide the current time
            controller.showCurrentTime(show);
            // Show/hide fullscreen button
            controller.showFullscreenButton(!(mIsForcePortrait));
            controller.showYouTubeButton(false);
        } else if (mPresenterController != null) {
            mPresenterController.showUI(show);
            mPresenterController.setForceShowControls(mApp.getCurrentActivity() instanceof EditEntryActivity);
        }
    }

    /**
     * Hides the download progress, starts with controls hidden and initializes the YouTube view.
     * The player handle, tracker and history helper only exist after the init and ready callbacks,
     * which is why the playback methods check them for null.
     */
    private void initYouTubePlayer() {
        findViewById(R.id.downloadProgressWrapper).setVisibility(GONE);
        showControls(false);
        mYoutubeView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(@NonNull final YouTubePlayer initializedYouTubePlayer) {

                mYoutubePlayer = initializedYouTubePlayer;
                // Fullscreen changes made with the YouTube view's own button go through
                // toggleFullscreen, so orientation and icons stay in step.
                mYoutubeView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
                    @Override
                    public void onYouTubePlayerEnterFullScreen() {
                        toggleFullscreen(true, false);
                    }

                    @Override
                    public void onYouTubePlayerExitFullScreen() {
                        toggleFullscreen(false, false);
                    }
                });

                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // Negative history positions become 0, e.g. -1 gives 0. The video is cued
                        // by the entry's reference id and played only when the config enables
                        // autoplay.
                        int startSeconds = Math.max(mResumeFromHistory, 0);
                        if (mCurrentEntry != null) {
                            initializedYouTubePlayer.cueVideo(mCurrentEntry.getReferenceId(), startSeconds);
                        }
                        if (mConfig.getPlayerAutoPlayOnLoad()) {
                            initializedYouTubePlayer.play();
                        }
                        // getCurrentPosition, getDuration and isPlaying read this tracker for
                        // YouTube entries.
                        mTracker = new YouTubePlayerTracker();
                        initializedYouTubePlayer.addListener(mTracker);
                        // History is kept as for the other entries: with history enabled and a logged-in user.
                        boolean keepHistory = mCurrentEntry != null && mConfig.isHistoryEnabled() && mUserAccess != null && mUserAccess.isUserLoggedIn();
                        // The cast applies to getVideoDuration before the multiplication, so
                        // fractions of a second are dropped: 12.7 s gives 12000 ms. The position
                        // listener reports the tracker's seconds in milliseconds.
                        mHistoryApiHelper = !keepHistory ? null : new HistoryApiHelper(mUserAccess.getUserId(), mCurrentEntry.getEntryPlayerKs(),
                                mCurrentEntry.getId(), mCategoryId, mConfig.getServiceUrl(),
                                (long) mTracker.getVideoDuration() * 1000, mContext, new HistoryApiHelper.PlayerPositionListener() {
                            @Override
                            public long getPlayerCurrentPosition() {
                                return (long) (mTracker.getCurrentSecond() * 1000);
                            }
                        });
                    }

                    @Override
                    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
                        super.onStateChange(state);
                        // Playing and paused states are broadcast the same way as PlayKit
                        // playback; ended tells the host and closes the history record.
                        switch (state) {
                            case PLAYING:
                                Intent myIntent = new Intent();
                                myIntent.setAction("MediaPlay");
                                mContext.sendBroadcast(myIntent);
                                break;
                            case PAUSED:
                                Intent myIntent2 = new Intent();
                                myIntent2.setAction("MediaPause");
                                mContext.sendBroadcast(myIntent2);
                                break;
                            case ENDED:
                                if (null != mPlayerListener)
                                    mPlayerListener.onMediaEnded();
                                if (mHistoryApiHelper != null) {
                                    mHistoryApiHelper.onPlayerEnded();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onError(@NonNull PlayerConstants.PlayerError error) {
                        super.onError(error);
                        Log.d(TAG, "Youtube onInitializationFailure" + error.toString());
                    }
                });
            }

        }, true);

        // Set as soon as initialize is called, before the player reports ready.
        mPlayerInitialized = true;
    }

    /**
     * The receiver is unregistered only if it was registered, since unregistering an unknown
     * receiver throws IllegalArgumentException.
     */
    public void onPause() {
        if(null != mPresenterController) {
            mPresenterController.onApplicationPaused();
        }
        if (mIsNetworkReceiverRegistered) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
            mIsNetworkReceiverRegistered = false;
        }
    }

    /**
     * Registers the network receiver for connectivity broadcasts; until the view is built, a
     * connectivity flip rebuilds it.
     */
    public void onResume() {
        if(null != mPresenterController) {
            mPresenterController.onApplicationResumed();
        }
        if (mNetworkStateReceiver != null) {
            mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mIsNetworkReceiverRegistered = true;
        }
    }

    /**
     * Releases the presenter and removes the bus listener; createPlayer registers a new one the
     * next time it runs.
     */
    public void onDestroy() {
        if(null != mPresenterController) {
            mPresenterController.destroyPresenter();
        }
        if(pluginMessageBus != null && pluginListener != null) {
            pluginMessageBus.unregisterListener(pluginListener);
            pluginListener = null;
        }
    }

    //------ Controls callbacks - Presenter events
    @Override
    public void onPlayerControlsEvent(BaseControlsView.PlayerControlsEvents.ControlsEvent event) {
        // Fullscreen and back tell the host before toggling this view. Minimize instead broadcasts
        // the portrait orientation action and toggles only this view. Drag events are passed
        // through to the host.
        BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent buttonEvent = event.getButtonClickEvent();
        switch (buttonEvent) {
            case FULL_SCREEN_SIZE:
                if (null != mPlayerListener)
                    mPlayerListener.toggleFullscreen(true);
                toggleFullscreen(true, false);
                break;
            case MINIMIZE_SCREEN:
                Intent myIntent = new Intent();
                myIntent.setAction(LocalPlayerPresenterController.ORIENTATION_PORTRAIT);
                mContext.sendBroadcast(myIntent);
                toggleFullscreen(false, false);
                break;
            case BACK_BUTTON:
                if (null != mPlayerListener)
                    mPlayerListener.toggleFullscreen(false);
                toggleFullscreen(false, false);
                break;
            case DRAGG_STARTED:
                if (null != mPlayerListener)
                    mPlayerListener.onDragStarted();
                break;
            case DRAGG_ENDED:
                if (null != mPlayerListener)
                    mPlayerListener.onDragEnded();
                break;
        }
    }

    /**
     * Forwards the presenter's ready signal to the host as onMediaLoaded.
     */
    @Override
    public void onPlayerCanPlay() {
        if (null != mPlayerListener)
            mPlayerListener.onMediaLoaded();
    }

    /**
     * isOnline is not used; handleWifiOnlyState reads the state afresh and forces changes only
     * while the player is expanded.
     */
    public void connectivityChange(boolean isOnline) {
        if (mCurrentEntry != null) {
            handleWifiOnlyState(!mIsPlayerMinimized);
        }
    }

    /**
     * Re-applies the wifi-only rule. Media is hidden when the setting is on, wifi is off and the
     * screen is not the download list; for example, mobile data on a detail screen hides the
     * player and shows the wifi-only message. When forced, hidden media is paused. Visible media
     * resumes only if the player is initialized, the user did not pause it, autoplay is configured
     * and the entry is neither quiz nor YouTube; an uninitialized player instead has its view
     * rebuilt.
     */
    public void handleWifiOnlyState(boolean forceStateChange) {
        if (mCurrentEntry != null) {
            KMSActivity currentActivity = KMSApplication.get().getCurrentActivity();
            boolean isPlayOnWifiOnly = KMSApplication.get().isPlayOnWifiOnly();
            boolean isWifiConnected = Utils.isWifiConnected(mContext);
            boolean shouldHideMedia = !(currentActivity instanceof DownloadListActivity) &&!isWifiConnected && isPlayOnWifiOnly;
            boolean isPlayerAutoPlayOnLoad = mConfig != null && mConfig.getPlayerAutoPlayOnLoad();
            if (forceStateChange && mPlayer != null) {
                if (shouldHideMedia) {
                    pause();
                } else if (mPlayerInitialized) {
                    if (!mWasPaused && !mPlayer.isPlaying() && isPlayerAutoPlayOnLoad && !isQuizEntry() && !mIsYouTubeEntry) {
                        play();
                    }
                } else {
                    // initView's stop clears mPlayerInitialized, so it is set again here after the
                    // rebuild.
                    initView(mCurrentEntry, mCategoryId, mIsLocalMedia, false, mQuizData, mResumeFromHistory, mPlayerListener);
                    mPlayerInitialized = true;
                }
            }
            if (mPlayerWrapper != null) {
                mPlayerWrapper.setVisibility(shouldHideMedia ? INVISIBLE : View.VISIBLE);
            }

            if (mPlayOnWIfiLayout != null) {
                mPlayOnWIfiLayout.setVisibility(shouldHideMedia ? View.VISIBLE : INVISIBLE);
            }

            if (null != mPlayerMediaTypeImage) {
                if (shouldHideMedia) {
                    mPlayerMediaTypeImage.setImageDrawable(null);
                } else {
                    setPlayerImageIcon(mCurrentEntry);
                }
            }
        }
    }

    /**
     * A negative progress value keeps the bar's current progress; -1 with indeterminate mode just
     * shows the spinner.
     */
    public void updateDownloadProgressBar(boolean isVisible, boolean isIndeterminate, int progressValue) {
        if (isVisible) {
            mDownloadProgressBar.setVisibility(View.VISIBLE);
        } else {
            mDownloadProgressBar.setVisibility(View.INVISIBLE);
        }
        mDownloadProgressBar.setIndeterminate(isIndeterminate);


        if (progressValue >= 0) {
            mDownloadProgressBar.setProgress(progressValue);
        }

    }

    /**
     * Finds the node whose id matches the rapt start node id, records it as the current node and
     * returns its entry id. With missing data or no match, it falls back to the entry's own id.
     */
    private String getStartEntryId() {
        if (mRaptDataResponse != null && mRaptDataResponse.getNodes() != null && mRaptDataResponse.getSettings() != null) {
            for (Node n : mRaptDataResponse.getNodes()) {
                if (n.getId().equals(mRaptDataResponse.getSettings().getStartNodeId())) {
                    mCurrentRaptNode = n;
                    return n.getEntryId();
                }
            }
        }

        return mCurrentEntry.getId();
    }

    /**
     * Without rapt data or a current node the entry counts as being at its last node, so ended
     * events reach the host. Otherwise a node with no prefetch ids is the last one.
     */
    private boolean isLastRaptNode() {
        if (mRaptDataResponse != null && mRaptDataResponse.getNodes() != null && mCurrentRaptNode != null) {
            return mCurrentRaptNode.getPrefetchNodeIds().isEmpty();
        }
        return true;
    }

    /**
     * Defaults to portrait without rapt data or a current node, which makes toggleFullscreen
     * follow the entry's own orientation.
     */
    public boolean isPortraitRaptNode(){
        if (mRaptDataResponse != null && mRaptDataResponse.getNodes() != null &&mCurrentRaptNode != null) {
            return mCurrentRaptNode.isPortrait();
        }
        return true;
    }

    //Target for loading images
    final Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // A bitmap at least as tall as it is wide counts as portrait, e.g. 720×1280 or a
            // square. The view is then built without quiz or rich media data.
            if (null != mCurrentEntry) {
                mCurrentEntry.setIsPortrait(bitmap.getWidth() <= bitmap.getHeight());
                initEntireView(mCurrentEntry, false, null, mPlayerListener, null, null);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed download treats the image as landscape and still builds the view, so the
            // image controls appear.
            if (null != mCurrentEntry) {
                mCurrentEntry.setIsPortrait(false);
                initEntireView(mCurrentEntry, false, null, mPlayerListener, null, null);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * True for a type 7 entry that the last live check found live and whose DVR status is off.
     */
    public boolean isLiveAndNoDVR(){
        return  (mCurrentEntry != null && mIsLive && mCurrentEntry.getType() == 7 && !mCurrentEntry.getDvrStatus());
    }

    public KalturaPlayer getPlayer(){
        return mPlayer;
    }

    /**
     * Reapplies the quiz plugin config with its last flag set whenever permissions change and a
     * player exists.
     */
    public void onPermissionsChanged() {
        if (mPlayer != null) {
            quizPlugin.updateConfig(new PlayerQuizPlugin.Config(mQuizData, mRichMediaContentData, mCategoryId, false, true));
        }
    }

    /**
     * Only request code 1002, the settings screen opened from the wifi-only message, is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1002) {
            handleWifiOnlyState(!mIsPlayerMinimized);
        }
    }

    /**
     * The same three types that wait for rich media in initView; any other type on a non-rapt
     * entry is shown as an image.
     */
    private boolean isMediaTypeAllowed(int mediaType) {
        return 1 == mediaType
                || 5 == mediaType
                || 201 == mediaType;
    }
    /**
     * This and the following presenter callbacks are accepted and ignored by this view.
     */
    @Override
    public void updatePlayerProgress(long currentTime) {}

    @Override
    public void setIsAdDisplayed(boolean isAdDisplayed) {}

    @Override
    public void logEvent(String event) {}

    @Override
    public void onCuePointsViewEvent(boolean showCuePointsFromActiveIntent) {}

    @Override
    public void showSwitchSourceIconIfNeeded(boolean showIcon) {}

    @Override
    public void showRichMediaBottomSheet(boolean showBottomSheet) {}

    @Override
    public void handleError(int errorMessage) {}
}
