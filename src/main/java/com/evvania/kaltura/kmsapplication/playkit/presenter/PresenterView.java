/*
 * A ConstraintLayout that inflates presenter_container into itself when constructed. It supplies
 * the local player and cast sub-views that PresenterController looks up by id.
 */
package com.evvania.kaltura.kmsapplication.playkit.presenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvania.kaltura.kmsapplication.R;

public class PresenterView extends ConstraintLayout {

    /**
     * The shorter constructors chain to the three-argument one, so inflation happens however the
     * view is created.
     */
    public PresenterView(Context context) {
        this(context, null);
    }

    public PresenterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PresenterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.presenter_container, this);
        initPresentationViews();
    }

    private void initPresentationViews() {

    }
}
