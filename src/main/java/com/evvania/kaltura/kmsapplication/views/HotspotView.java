/*
 * Places a styled, clickable text box over a region of the video inside the player view and keeps
 * it there as that view changes size. The Builder fills in the private fields and text styling,
 * and build applies the typeface and makes a first placement with update. update fits the stage
 * into the player view, leaving equal bars on the sides or top and bottom. It then turns the
 * relative box, font size and corner radius into pixels using the same scale. While attached to a
 * window, the hotspot listens to the player view's layout and calls update when its size changes.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A clickable label over a part of the video, placed inside the player's view. Its box and styles
 * are given on a stage (the video's own size, in pixels); it follows the player view's size.
 */
public class HotspotView extends TextView implements View.OnLayoutChangeListener {

    public interface OnHotspotClickListener {
        void onHotspotClick(String hotspotId);
    }

    /**
     * Source of the size for placement; while it is unset, update does nothing.
     */
    private View mPlayerView;
    /**
     * Position and size of the box as fractions of the stage: 0.5 is half its width or height.
     */
    private double mRelativeX;
    private double mRelativeY;
    private double mRelativeWidth;
    private double mRelativeHeight;
    /**
     * Stage size in pixels; both sides must be positive for update to place anything.
     */
    private double mStageWidth;
    private double mStageHeight;
    /**
     * Corner radius and font size are in stage pixels and are scaled like the box; a font size of
     * 0 or less keeps the default text size.
     */
    private int mBorderRadius;
    private int mFontSize;
    /**
     * Background fill; it stays 0, a fully transparent colour, unless the builder sets it.
     */
    private int mBackgroundColor;

    /**
     * Private, so hotspots are made only through Builder; the listener receives this hotspot's id
     * on each click.
     */
    private HotspotView(Context context, String hotspotId, OnHotspotClickListener listener) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> listener.onHotspotClick(hotspotId));
    }

    /**
     * Lays the hotspot over its part of the video. The stage is fitted into the player view keeping
     * its aspect ratio, as the video is: a 1280x720 stage in a 640x480 view is scaled by 0.5 and
     * starts 60 px down, so a hotspot at relative x 0.25 starts 160 px from the left.
     */
    public void update() {
        // Nothing is done until the player view is set and measured and the stage has a size; this
        // also keeps the scale below finite.
        if (mPlayerView == null || mPlayerView.getWidth() == 0 || mPlayerView.getHeight() == 0 || mStageWidth <= 0 || mStageHeight <= 0) {
            return;
        }
        // The smaller ratio makes the whole stage fit: 640/1280 is 0.5 and 480/720 is about 0.67,
        // so the scale is 0.5.
        double scale = Math.min(mPlayerView.getWidth() / mStageWidth, mPlayerView.getHeight() / mStageHeight);
        // The unused width or height is split evenly between the two sides, for example (480 -
        // 360) / 2 = 60 at the top.
        double stageLeft = (mPlayerView.getWidth() - mStageWidth * scale) / 2;
        double stageTop = (mPlayerView.getHeight() - mStageHeight * scale) / 2;
        // Sizes are truncated to whole pixels; on that stage, a box of relative width 0.1 is 0.1 *
        // 1280 * 0.5 = 64 px wide.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (mRelativeWidth * mStageWidth * scale),
                (int) (mRelativeHeight * mStageHeight * scale));
        params.leftMargin = (int) (stageLeft + mRelativeX * mStageWidth * scale);
        params.topMargin = (int) (stageTop + mRelativeY * mStageHeight * scale);
        setLayoutParams(params);
        if (mFontSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (mFontSize * scale));
        }
        // A new drawable is made on each update, so the corner radius follows the current scale.
        GradientDrawable background = new GradientDrawable();
        background.setColor(mBackgroundColor);
        background.setCornerRadius((float) (mBorderRadius * scale));
        setBackground(background);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens only while attached; onDetachedFromWindow removes the listener, so the player
        // view stops calling a detached hotspot.
        if (mPlayerView != null) {
            mPlayerView.addOnLayoutChangeListener(this);
        }
        // Placed again on attach, since the player view may have been laid out after build.
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPlayerView != null) {
            mPlayerView.removeOnLayoutChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only a change of the player view's size moves the hotspot, so its own layout does not loop.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A move without a resize, such as left and right both shifting by 10, keeps the same
        // widths and is ignored.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    public static class Builder {
        private final HotspotView mView;
        /**
         * Style bits collected from setFontWeight and setFontStyle and applied once in build, so
         * bold and italic can combine.
         */
        private int mTypefaceStyle = Typeface.NORMAL;

        public Builder(Context context, String hotspotId, OnHotspotClickListener listener) {
            mView = new HotspotView(context, hotspotId, listener);
        }

        public Builder setPlayerView(View playerView) {
            mView.mPlayerView = playerView;
            return this;
        }

        public Builder setText(String text) {
            mView.setText(text);
            return this;
        }

        public Builder setBorderRadius(int borderRadius) {
            mView.mBorderRadius = borderRadius;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            mView.mBackgroundColor = color;
            return this;
        }

        public Builder setFontSize(int fontSize) {
            mView.mFontSize = fontSize;
            return this;
        }

        /**
         * "bold", "bolder" or a weight of 600 and more.
         */
        public Builder setFontWeight(String fontWeight) {
            // The weight pattern must match the whole string as three digits from 600 to 999:
            // "700" is bold, while "500" and "1000" are not. Null leaves the style as it is.
            if (fontWeight != null && (fontWeight.startsWith("bold") || fontWeight.matches("[6-9]\\d\\d"))) {
                mTypefaceStyle |= Typeface.BOLD;
            }
            return this;
        }

        public Builder setFontStyle(String fontStyle) {
            // Only these two exact, case-sensitive values set italic.
            if ("italic".equals(fontStyle) || "oblique".equals(fontStyle)) {
                mTypefaceStyle |= Typeface.ITALIC;
            }
            return this;
        }

        public Builder setTextDecoration(String textDecoration) {
            // Both decorations can apply together: "underline line-through" sets both flags, and
            // OR-ing keeps the flags already set.
            if (textDecoration != null && textDecoration.contains("underline")) {
                mView.setPaintFlags(mView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            if (textDecoration != null && textDecoration.contains("line-through")) {
                mView.setPaintFlags(mView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            return this;
        }

        public Builder setFontColor(int color) {
            mView.setTextColor(color);
            return this;
        }

        public Builder setRelativeX(double relativeX) {
            mView.mRelativeX = relativeX;
            return this;
        }

        public Builder setRelativeY(double relativeY) {
            mView.mRelativeY = relativeY;
            return this;
        }

        public Builder setRelativeWidth(double relativeWidth) {
            mView.mRelativeWidth = relativeWidth;
            return this;
        }

        public Builder setRelativeHeight(double relativeHeight) {
            mView.mRelativeHeight = relativeHeight;
            return this;
        }

        public Builder setStageWidth(double stageWidth) {
            mView.mStageWidth = stageWidth;
            return this;
        }

        /**
         * The int overloads widen to double and share the double setters.
         */
        public Builder setStageWidth(int stageWidth) {
            return setStageWidth((double) stageWidth);
        }

        public Builder setStageHeight(double stageHeight) {
            mView.mStageHeight = stageHeight;
            return this;
        }

        public Builder setStageHeight(int stageHeight) {
            return setStageHeight((double) stageHeight);
        }

        public HotspotView build() {
            // A null typeface keeps the default family, with the combined bold and italic style
            // applied.
            mView.setTypeface(null, mTypefaceStyle);
            // First placement; it does nothing until the player view has a size, and later
            // placement comes from the attach and layout callbacks.
            mView.update();
            return mView;
        }
    }
}
