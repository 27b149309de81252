package com.evvania.kaltura.kmsapplication.playkit.localplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvania.kaltura.kmsapplication.R;

/**
 * The local player's surface: the player's view, and over it the controls (with the rich media
 * controls beneath them).
 */
public class LocalPlayerPresenterView extends FrameLayout {

    public LocalPlayerPresenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(context).inflate(R.layout.local_player_presenter_layout, this);
    }

    public ViewGroup getPlayerViewContainer() {
        return findViewById(R.id.player_view_container);
    }

    public ViewGroup getControlsContainer() {
        return findViewById(R.id.controls_container);
    }
}
