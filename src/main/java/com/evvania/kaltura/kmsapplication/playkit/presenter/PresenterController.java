/*
 * Chooses whether media plays on the local player or on a cast device, and hands control between
 * two sub-controllers whose views sit inside the given PresenterView. The constructor works out a
 * resume position from the quiz view history or the entry's history user entry. setMedia then
 * passes the player and cast media info to the sub-controllers and starts local playback from that
 * position. Each switch inactivates the outgoing sub-controller and activates the other, carrying
 * the playback position across. Lifecycle and orientation calls go only to the local
 * sub-controller.
 */
package com.evvania.kaltura.kmsapplication.playkit.presenter;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.kaltura.client.enums.UserEntryExtendedStatus;
import com.kaltura.client.types.ViewHistoryUserEntry;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.tvplayer.KalturaPlayer;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData;
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginMessageBus;
import com.evvania.kaltura.kmsapplication.playkit.cast.CastPresenterController;
import com.evvania.kaltura.kmsapplication.playkit.cast.CastPresenterView;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.LocalPlayerPresenterController;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.LocalPlayerPresenterView;
import com.evvania.kaltura.kmsapplication.utils.FileUtils;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;
import com.evvania.kaltura.kmssdk.Models.KMSUserEntry;

public class PresenterController implements SubPresenterControllerInterface {

    /**
     * Where playback runs; activatePresenter treats both remote values the same way and passes the
     * value on to the cast controller.
     */
    public enum PlaybackLocation {
        LOCAL_PLAYBACK,
        REMOTE_PLAYBACK_CONNECTED,
        REMOTE_PLAYBACK_CONNECTING
    }

    /**
     * The single listener given to the constructor is passed to both sub-controllers, so events
     * from local and cast playback arrive through the same object.
     */
    public interface OnPresenterControllerEventListener {
        void onPlayerControlsEvent(BaseControlsView.PlayerControlsEvents.ControlsEvent event);

        void onPlayerCanPlay();

        void updatePlayerProgress(long progress);

        void handleError(int completionCode);

        void showSwitchSourceIconIfNeeded(boolean show);

        void logEvent(String contentKey);

        void showRichMediaBottomSheet(boolean isExitRichMediaFullScreen);

        void onCuePointsViewEvent(boolean display);

        void setIsAdDisplayed(boolean isAdDisplayed);
    }

    private PresenterView mPresenterView;
    private OnPresenterControllerEventListener mOnPresenterControllerListener;
    /**
     * Resume position taken from a history record's lastTimeReached; stays 0 when no history
     * applies. It is set only in the constructor and read only by setMedia.
     */
    private int mStartFromPosition = 0;

    private CastPresenterController mCastPresenterController;

    private LocalPlayerPresenterController mLocalPlayerPresenterController;

    /**
     * May be null, in which case the start position stays 0 and the local controller's quiz flag
     * is false.
     */
    private KMSEntry mEntry = null;

    public PresenterController(PresenterView presenterView,
                               KMSEntry entry,
                               RichMediaContentData richMediaData,
                               boolean showSwitchSourceIcon,
                               FileUtils.MediaType mediaType,
                               Context context,
                               KMSQuizData quizData,
                               OnPresenterControllerEventListener onPresenterControllerListener) {
        this.mPresenterView = presenterView;
        this.mOnPresenterControllerListener = onPresenterControllerListener;
        this.mEntry = entry;

        // Both sub-views are looked up in the layout that PresenterView inflates, so these ids
        // must exist in presenter_container.
        LocalPlayerPresenterView localPlayerPresenterView = mPresenterView.findViewById(R.id.local_player_presenter);
        CastPresenterView castPresenterView = mPresenterView.findViewById(R.id.cast_presenter);

        //find starting position
        if(mEntry != null) {
            // A quiz entry with quiz data resumes only when its view history exists and is not
            // VIEWED, e.g. an interrupted quiz with lastTimeReached 42 starts at 42, while a fully
            // viewed one starts at 0.
            if (mEntry.isQuizEntry() && quizData != null) {
                //start from interrupted position only
                ViewHistoryUserEntry viewHistoryUserEntry = quizData.getViewHistoryUserEntry();
                if (viewHistoryUserEntry != null &&
                        viewHistoryUserEntry.getExtendedStatus() != UserEntryExtendedStatus.VIEWED) {
                    mStartFromPosition = viewHistoryUserEntry.getLastTimeReached();
                }
            } else if(!mEntry.isRaptEntry()) {
                KMSUserEntry historyUserEntry = mEntry.getHistoryUserEntry();
                if(historyUserEntry != null) {
                    mStartFromPosition = historyUserEntry.getLastTimeReached();
                }
            }
        }

        // The last argument is true under the same condition as the quiz resume branch above.
        mLocalPlayerPresenterController = new LocalPlayerPresenterController(localPlayerPresenterView,
                entry,
                richMediaData,
                showSwitchSourceIcon,
                mediaType,
                mOnPresenterControllerListener,
                context,
                mEntry != null && mEntry.isQuizEntry() && quizData != null);

        // Passing this lets the cast controller call requestActivatePresenter to hand playback
        // back to the local player.
        mCastPresenterController = new CastPresenterController(castPresenterView,
                mOnPresenterControllerListener,
                context,
                this);

    }

    public void showUI(boolean shouldShowUI) {
        if(mLocalPlayerPresenterController != null) {
            mLocalPlayerPresenterController.showUI(shouldShowUI);
        }
    }

    public void setForceShowControls(boolean isFullScreenMode) {
        if(mLocalPlayerPresenterController != null) {
            mLocalPlayerPresenterController.setForceShowControls(isFullScreenMode);
        }
    }
    public void handlePortraitEntryFullScreen(Boolean isFullScreen) {
        if (null != mLocalPlayerPresenterController) {
            mLocalPlayerPresenterController.handlePortraitEntryFullScreen(isFullScreen);
        }
    }

    public void updateLiveOffAirView(Boolean isOffAir) {
        if (null != mLocalPlayerPresenterController) {
            mLocalPlayerPresenterController.updateLiveOffAirView(isOffAir);
        }
    }

    /**
     * The showSwitchSourceIcon argument goes only to the local controller's set; activation always
     * passes true, and playback always starts locally from mStartFromPosition.
     */
    public void setMedia(KalturaPlayer player, PluginMessageBus eventProcessor, PKMediaEntry mediaEntry, MediaInfo mediaInfo, boolean showSwitchSourceIcon) {
        mLocalPlayerPresenterController.set(player, eventProcessor, mediaEntry, showSwitchSourceIcon);
        mCastPresenterController.set(mediaInfo);

        activatePresenter(PlaybackLocation.LOCAL_PLAYBACK, mStartFromPosition, true);
    }

    /**
     * The outgoing sub-controller is inactivated before the incoming one is activated.
     */
    private void activatePresenter(PlaybackLocation playbackLocation, long playbackPosition, boolean showSwitchSourceIcon) {
        switch (playbackLocation) {
            case REMOTE_PLAYBACK_CONNECTING:
            case REMOTE_PLAYBACK_CONNECTED:
                mLocalPlayerPresenterController.inactivate();
                mCastPresenterController.activate(playbackLocation, playbackPosition, showSwitchSourceIcon);
                break;

            case LOCAL_PLAYBACK:
                mCastPresenterController.inactivate();
                mLocalPlayerPresenterController.activate(playbackPosition);
                break;
            // Not reached by any current PlaybackLocation value.
            default:
                break;
        }
    }

    //
    // Activity Live-cycle
    //
    public void onApplicationResumed() {
        onApplicationResumed(false);
    }

    /**
     * Only the local controller is told about resume and pause; the cast controller gets no
     * lifecycle calls here.
     */
    public void onApplicationResumed(boolean isPlayInSideBySideMode) {
        mLocalPlayerPresenterController.onApplicationResumed(isPlayInSideBySideMode);
    }

    public void onApplicationPaused() {
        mLocalPlayerPresenterController.onApplicationPaused();
    }

    /**
     * Tears down both sub-controllers, the local player first.
     */
    public void destroyPresenter() {
        mLocalPlayerPresenterController.destroyPlayer();
        mCastPresenterController.destroyPresenter();
    }

    public void handleScreenOrientationChange(boolean isLandscapeMode) {
        mLocalPlayerPresenterController.handleScreenOrientationChange(isLandscapeMode);
    }

    /**
     * Switching carries the position across with the switch-source flag false, e.g. if the cast
     * controller reports 90000 the local player is activated at 90000. Going to cast always enters
     * REMOTE_PLAYBACK_CONNECTING, not CONNECTED.
     */
    @Override
    public void requestActivatePresenter(PresentersType presentersType) {
        switch (presentersType) {
            case LOCAL_PLAYER_PRESENTER: {
                // Read from the cast controller before activatePresenter inactivates it.
                long castPlaybackPosition = mCastPresenterController.getCurrentPlaybackPosition();
                    activatePresenter(PlaybackLocation.LOCAL_PLAYBACK, castPlaybackPosition, false);
                break;
            }


            case CAST_PRESENTER: {
                // Read from the local controller before it is inactivated, so the cast side starts
                // where local playback stopped.
                long castPlaybackPosition = mLocalPlayerPresenterController.getCurrentPlaybackPosition();
                activatePresenter(PlaybackLocation.REMOTE_PLAYBACK_CONNECTING, castPlaybackPosition, false);
                break;
            }
        }
    }
}
