/*
 * Sets a thumbnail badge from an entry's type and media type fields. setEntry first resets the
 * text, background, padding and icon, so nothing from an earlier entry stays. It then applies only
 * the first matching case, in order.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;

/**
 * The badge on an entry's thumbnail telling its kind: "Live" for a live entry, an icon for a quiz,
 * audio, an image or a YouTube entry, and nothing for a plain video.
 */
public class MediaIndicatorView extends AppCompatTextView {

    public MediaIndicatorView(Context context) {
        super(context);
    }

    public MediaIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntry(KMSEntry entry) {
        setText("");
        setBackgroundResource(0);
        setPadding(0, 0, 0, 0);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setVisibility(View.VISIBLE);
        // Checked first, so an entry that passes this test and is also a quiz gets the text label,
        // not the quiz icon; the padding is 4 dp on each side of the text.
        if (entry.getType() == 7 || entry.getMediaType() == 201) {
            setText(R.string.live);
            setTextColor(Color.WHITE);
            setPadding(Utils.dpToPx(4), 0, Utils.dpToPx(4), 0);
            setBackgroundResource(R.drawable.player_live_icon_background);
        } else if (entry.isQuizEntry()) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ivq_quiz_quiz_list_icon, 0, 0, 0);
        } else if (entry.getMediaType() == 5) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_full_icon, 0, 0, 0);
        } else if (entry.getMediaType() == 2) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.image_full_icon, 0, 0, 0);
        } else if (entry.getType() == 1000) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.youtube_full_icon, 0, 0, 0);
        } else {
            // Any other entry hides the badge, and the next setEntry makes it visible again.
            setVisibility(View.GONE);
        }
    }
}
