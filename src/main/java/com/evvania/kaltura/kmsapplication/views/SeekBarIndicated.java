/*
 * Stacks a text indicator above a seek bar fixed to a 0-100 range and keeps the indicator over the
 * thumb. The inner seek bar's listener moves the indicator on every progress change and at the
 * start of a drag. It then passes each event on to the listener given through
 * setOnSeekBarChangeListener. Callers set the indicator's text, colour and visibility, and this
 * view only positions it.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A seek bar (0-100) with an indicator above its thumb that shows a text, such as the time the
 * thumb points at while it is dragged.
 */
public class SeekBarIndicated extends LinearLayout {

    private final SeekBar mSeekBar;
    private final TextView mIndicator;
    /**
     * A single outside listener; setting another replaces it, and events are passed on only while
     * one is set.
     */
    private SeekBar.OnSeekBarChangeListener mListener;

    public SeekBarIndicated(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mIndicator = new TextView(context);
        mIndicator.setTextColor(Color.WHITE);
        mIndicator.setGravity(Gravity.CENTER);
        mIndicator.setPadding(8, 2, 8, 2);
        // Invisible rather than gone, so its height is kept and the seek bar does not shift when
        // it appears.
        mIndicator.setVisibility(INVISIBLE);
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSeekBar = new SeekBar(context);
        // Fixed range: progress passed in and reported runs from 0 to 100.
        mSeekBar.setMax(100);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                placeIndicator();
                if (mListener != null) {
                    mListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                placeIndicator();
                if (mListener != null) {
                    mListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The indicator is not moved on release and stays where the last change put it.
                if (mListener != null) {
                    mListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    // Centres the indicator over the thumb: at progress 50 of a 400 px track it sits at 200 px.
    private void placeIndicator() {
        // The track is the width the thumb travels, which excludes the seek bar's padding.
        int track = mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight();
        float thumbX = mSeekBar.getPaddingLeft() + track * mSeekBar.getProgress() / (float) mSeekBar.getMax();
        // Held at 0 near the left edge: a 60 px indicator over a thumb at 20 px would start at
        // -10, so it starts at 0.
        mIndicator.setTranslationX(Math.max(0, thumbX - mIndicator.getWidth() / 2f));
    }

    public void setSeekBarColor(int progressColor, int backgroundColor) {
        setProgressColor(progressColor);
        // The unfilled part takes the background colour, while the filled part and the thumb take
        // the progress colour.
        mSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    public void setProgressColor(int color) {
        mSeekBar.setProgressTintList(ColorStateList.valueOf(color));
        mSeekBar.setThumbTintList(ColorStateList.valueOf(color));
    }

    public void setImageViewIndicatorColor(int color) {
        mIndicator.setBackgroundColor(color);
    }

    public void setIndicatorText(String text) {
        mIndicator.setText(text);
        // Placed again after each text change, using the indicator's current width.
        placeIndicator();
    }

    public void setIndicatorVisibility(int visibility) {
        mIndicator.setVisibility(visibility);
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    public int getProgress() {
        return mSeekBar.getProgress();
    }

    public void setSecondaryProgress(int progress) {
        mSeekBar.setSecondaryProgress(progress);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passed to the seek bar, so disabling this layout also stops the thumb from being
        // dragged.
        mSeekBar.setEnabled(enabled);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mListener = listener;
    }
}
