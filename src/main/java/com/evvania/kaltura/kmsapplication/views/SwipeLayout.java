/*
 * Slides the topmost child horizontally over the two below it, keeping its translation between
 * minus the second child's width and the first child's width. Touches are intercepted once
 * horizontal movement passes the touch slop, and the parent is then kept from taking them. On
 * release or cancel the surface animates open toward the side it passed half of, or back to 0.
 * Rows with fewer than three children get the frame's default touch handling.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose last child (the surface) slides sideways over the children below it: dragged right
 * it shows the first child (laid at the start), dragged left the second one (laid at the end).
 * Released past half of a child's width it stays open, otherwise it closes.
 */
public class SwipeLayout extends FrameLayout {

    private final int mTouchSlop;
    private float mDownX;
    /**
     * Translation at touch down, so a drag continues from an open position instead of jumping to
     * 0.
     */
    private float mStartTranslation;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View getSurface() {
        return getChildAt(getChildCount() - 1);
    }

    public void close(boolean smooth) {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        if (smooth) {
            surface.animate().translationX(0).start();
        } else {
            // Cancelling stops a running open animation from moving the surface after it is reset.
            surface.animate().cancel();
            surface.setTranslationX(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mStartTranslation = getSurface() == null ? 0 : getSurface().getTranslationX();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View surface = getSurface();
        if (surface == null || getChildCount() < 3) {
            return super.onTouchEvent(event);
        }
        int startWidth = getChildAt(0).getWidth();
        int endWidth = getChildAt(1).getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mStartTranslation = surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = mStartTranslation + event.getX() - mDownX;
                // Example: start width 100, end width 80, a drag to -150 stops at -80.
                surface.setTranslationX(Math.max(-endWidth, Math.min(startWidth, x)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float translation = surface.getTranslationX();
                // Example with widths 100 and 80: 60 snaps to 100, 40 to 0, -50 to -80.
                float target = translation > startWidth / 2f ? startWidth : translation < -endWidth / 2f ? -endWidth : 0;
                surface.animate().translationX(target).start();
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
