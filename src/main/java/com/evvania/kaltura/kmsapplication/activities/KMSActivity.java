/*
 * Every screen extends this class. Its setContentView wraps the screen's layout in a frame that
 * also holds a hideable bottom sheet for the player. One shared KMSMediaView is moved into
 * whichever screen is resumed while the sheet is showing. playPlaylist reads the PlaylistData
 * stored in KMSApplication, expands the sheet, starts MediaPlayerService and plays the entry at
 * the current position; when continuous play is on, each ended entry moves to the next one. The
 * sheet's state callbacks pass expand and collapse to the player and stop it when the sheet is
 * hidden. setPlayerOrientation switches the frame between fullscreen and the normal player height.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.services.MediaPlayerService;
import com.evvania.kaltura.kmsapplication.utils.PreviewHelper;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmsapplication.views.KMSSnackBar;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;

/**
 * Base of the app's screens. Each screen's layout is placed in a frame that also holds the player:
 * a bottom sheet with the shared KMSMediaView and, below it, the additional content that players
 * such as the quiz add. It also answers the connection checks that every screen makes.
 */
public class KMSActivity extends AppCompatActivity {

    /**
     * Public, so subclasses and their adapters share one preview helper per screen.
     */
    public PreviewHelper mPreviewHelper = new PreviewHelper();
    protected boolean isFullscreen = false;
    protected BottomSheetBehavior<?> mBottomSheetBehavior;
    /**
     * Starts at the creation time of this screen, so a screen counts as up to date when it opens.
     */
    private long mLastUpdateTime = System.currentTimeMillis();
    private ViewGroup mPlayerSheet;
    private ViewGroup mPlayerContainer;
    private ViewGroup mAdditionalContentView;

    @Override
    public void setContentView(int layoutResID) {
        // The wrapper is set first and the screen's own layout is inflated into it. A screen that
        // does not call this method leaves mPlayerContainer null, which onResume and onPause
        // check.
        super.setContentView(R.layout.kms_activity_layout);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.activity_content), true);
        mPlayerSheet = findViewById(R.id.player_bottom_sheet);
        mPlayerContainer = findViewById(R.id.player_container);
        mAdditionalContentView = findViewById(R.id.additional_content_view);
        mBottomSheetBehavior = BottomSheetBehavior.from(mPlayerSheet);
        mBottomSheetBehavior.setHideable(true);
        // Starts hidden, so no player shows until playPlaylist expands the sheet.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Swiping the sheet away stops playback.
                    stopPlayer();
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    KMSMediaView.get(KMSActivity.this).expanded();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    KMSMediaView.get(KMSActivity.this).collapsed();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered first; this may send the app to LoadingActivity after idleness or a waiting
        // start intent.
        KMSApplication.get().setCurrentActivity(this);
        if (mPlayerContainer != null && mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // The shared view may still sit in another screen's frame, so it is moved here before
            // it is told that the screen resumed.
            attachPlayer().activityResumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerContainer != null && mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // Only paused; the view stays in this frame until another screen takes it.
            KMSMediaView.get(this).activityPaused();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login (999) and web logout (998) results finish the user access controller's flow.
        KMS.getInstance(this).getUserAccessController().onActivityResult(requestCode, resultCode, data);
        // The player asks the settings screen for a wifi-only change under this code.
        if (requestCode == 1002) {
            KMSMediaView.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Connection
    //////////////////////////////////////////////////////////////////////////////////////
    public boolean hasConnection() {
        NetworkInfo info = getNetworkInfo();
        // Counts a connection that is still being set up, where hasInternetConnection below needs
        // a finished one.
        return info != null && info.isConnectedOrConnecting();
    }

    public boolean hasInternetConnection() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    private NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager is treated the same as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public void showNoConnectionSnackbar() {
        KMSSnackBar snackBar = KMSSnackBar.Companion.make(findViewById(android.R.id.content), getString(R.string.internet_connection_lost),
                getString(R.string.go_to_my_downloads), v -> startActivity(new Intent(this, DownloadListActivity.class)));
        // make may return null, and then nothing is shown.
        if (snackBar != null) {
            snackBar.show();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Update time
    //////////////////////////////////////////////////////////////////////////////////////
    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Stamps this screen and the application, so other screens see that data changed here.
     */
    public void setLastUpdateTime(long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
        KMSApplication.get().setLastUpdateTime(lastUpdateTime);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Player
    //////////////////////////////////////////////////////////////////////////////////////
    public ViewGroup getAdditionalContentView() {
        return mAdditionalContentView;
    }

    /**
     * Moves the shared media view into this screen's player frame.
     */
    private KMSMediaView attachPlayer() {
        KMSMediaView mediaView = KMSMediaView.get(this);
        // A view can have only one parent, so it is removed from the old frame first; otherwise
        // addView would throw IllegalStateException. The view is left alone when it is already
        // here.
        if (mediaView.getParent() != mPlayerContainer) {
            if (mediaView.getParent() != null) {
                ((ViewGroup) mediaView.getParent()).removeView(mediaView);
            }
            mPlayerContainer.addView(mediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mediaView;
    }

    /**
     * Plays the entry at the playlist data's position, and the next ones after it when continuous
     * play is on.
     */
    public void playPlaylist() {
        final KMSApplication.PlaylistData data = KMSApplication.get().getPlaylistData();
        // Nothing plays without playlist data or when the position is past the end of the list.
        if (data == null || data.getEntries() == null || data.getPosition() >= data.getEntries().size()) {
            return;
        }
        KMSEntry entry = data.getEntries().get(data.getPosition());
        if (entry == null) {
            return;
        }
        // Playback resumes from the user's last time reached, or from 0 when the entry has no
        // history.
        int resumeFrom = entry.getHistoryUserEntry() != null ? entry.getHistoryUserEntry().getLastTimeReached() : 0;
        // The sheet is expanded before the player is attached and started.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // The service carries out the player commands other screens broadcast while this plays.
        startService(new Intent(this, MediaPlayerService.class));
        attachPlayer().initView(entry, data.getCategoryId(), data.isLocal(), false, null, resumeFrom, new KMSMediaView.PlayerListener() {
            @Override
            public void onMediaEnded() {
                // With 3 entries at position 1, the position becomes 2 and that entry plays; at
                // position 2, playback ends there.
                if (Utils.isContinuousPlayEnabled(KMSActivity.this) && data.getPosition() + 1 < data.getEntries().size()) {
                    data.setPosition(data.getPosition() + 1);
                    // Calls itself from the end callback, so the next entry is set up the same
                    // way, including the resume point and the service start.
                    playPlaylist();
                }
            }

            @Override
            public void onMediaLoaded() {
            }

            @Override
            public void toggleFullscreen(boolean isFullscreen) {
            }

            @Override
            public void onDragStarted() {
            }

            @Override
            public void onDragEnded() {
            }
        });
    }

    public void stopPlayer() {
        KMSMediaView.get(this).stop();
        // Null in screens that never called setContentView. The state check also ends the loop,
        // because the HIDDEN callback calls stopPlayer again and then finds the sheet already
        // hidden.
        if (mBottomSheetBehavior != null && mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * In fullscreen the player frame covers the screen; the screen's own content comes back when it
     * leaves fullscreen. notifyPlayer is set when the screen, not the player, left fullscreen (back
     * pressed), so the player updates its own state too.
     */
    public void setPlayerOrientation(boolean fullscreen, boolean notifyPlayer) {
        isFullscreen = fullscreen;
        // Also stored on the application, so other code can read the state without this screen.
        KMSApplication.get().setFullScreen(fullscreen);
        // Screens without the player frame only keep the flags and, when asked, notify the player.
        if (mPlayerSheet != null) {
            findViewById(R.id.activity_content).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams params = mPlayerContainer.getLayoutParams();
            // In fullscreen the player fills the screen; otherwise it goes back to the
            // player_height dimension.
            params.height = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize(R.dimen.player_height);
            mPlayerContainer.setLayoutParams(params);
            mAdditionalContentView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            if (fullscreen) {
                // The sheet is forced open, since a collapsed or hidden sheet would hide the
                // fullscreen player.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Utils.hideSystemUI(this);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Clears the flags that hideSystemUI set, so the status and navigation bars come
                // back.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        if (notifyPlayer) {
            KMSMediaView.get(this).toggleFullscreen(fullscreen, false);
        }
    }
}
