/*
 * Builds a full-size dark gray panel in code. A centered vertical column inside it holds a white
 * status line and a button labelled with the cast_play_here string. The controller sets the line's
 * text and hooks the button's click, and the view keeps no state beyond those two children.
 */
package com.evvania.kaltura.kmsapplication.playkit.cast;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvania.kaltura.kmsapplication.R;

/**
 * Shown instead of the local player while a cast device plays: what is cast, and a button that
 * brings playback back to this device.
 */
public class CastPresenterView extends FrameLayout {

    private final TextView mStatusText;
    private final Button mPlayHereButton;

    public CastPresenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        mStatusText = new TextView(context);
        mStatusText.setTextColor(Color.WHITE);
        mStatusText.setGravity(Gravity.CENTER);
        content.addView(mStatusText);
        mPlayHereButton = new Button(context);
        mPlayHereButton.setText(R.string.cast_play_here);
        content.addView(mPlayHereButton);
        // The column fills this frame and centers its children, so the text and button sit in the
        // middle of the panel at any size.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setStatusText(String text) {
        mStatusText.setText(text);
    }

    public void setOnPlayHereClickListener(OnClickListener listener) {
        mPlayHereButton.setOnClickListener(listener);
    }
}
