package com.evvania.kaltura.kmsapplication.playkit.cast;

import android.content.Context;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.playkit.presenter.PresenterController;
import com.evvania.kaltura.kmsapplication.playkit.presenter.SubPresenterControllerInterface;

/**
 * The cast side of the player: it keeps the media a cast device gets and the position (seconds)
 * handed over to it, shows that casting goes on while it is active, and hands playback back to
 * the local player, at that position, when the user asks.
 */
public class CastPresenterController {

    private final CastPresenterView mView;
    private final Context mContext;
    private MediaInfo mMediaInfo;
    private long mPlaybackPosition;

    public CastPresenterController(CastPresenterView view, PresenterController.OnPresenterControllerEventListener listener,
                                   Context context, SubPresenterControllerInterface presenters) {
        mView = view;
        mContext = context;
        mView.setOnPlayHereClickListener(v -> presenters.requestActivatePresenter(SubPresenterControllerInterface.PresentersType.LOCAL_PLAYER_PRESENTER));
    }

    public void set(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
    }

    public void activate(PresenterController.PlaybackLocation playbackLocation, long playbackPosition, boolean showSwitchSourceIcon) {
        mPlaybackPosition = playbackPosition;
        int state = playbackLocation == PresenterController.PlaybackLocation.REMOTE_PLAYBACK_CONNECTED ? R.string.cast_casting : R.string.cast_connecting;
        mView.setStatusText(mContext.getString(state, mMediaInfo == null ? "" : mMediaInfo.getContentId()));
        mView.setVisibility(View.VISIBLE);
    }

    public void inactivate() {
        mView.setVisibility(View.GONE);
    }

    public void destroyPresenter() {
        inactivate();
        mMediaInfo = null;
    }

    public long getCurrentPlaybackPosition() {
        return mPlaybackPosition;
    }
}
