/*
 * Builds a one-line search field in code and passes the user's actions to a single listener.
 * Typing shows or hides the clear button and reports every change. The keyboard's search or done
 * action, or an enter key press, reports the trimmed text as a search. The clear button empties
 * the field and then reports a cancel. Each report is skipped while no listener is set.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.Utils;

/**
 * A search box: a search icon, the text, and a clear button shown while there is text. The
 * keyboard's action (or enter) searches; the clear button cancels the search.
 */
public class KMSSearchView extends LinearLayout {

    public interface SearchListener {
        void onCancelPressedListener();

        void onEnterPressed(String keyword);

        void onTextChangedListener(String keyword, int length);
    }

    private final EditText mEditText;
    private final ImageView mClearButton;
    private SearchListener mSearchListener;

    public KMSSearchView(Context context) {
        this(context, null);
    }

    public KMSSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.grayscale8);
        int padding = Utils.dpToPx(8);

        ImageView searchIcon = new ImageView(context);
        searchIcon.setImageResource(R.drawable.search_icon);
        searchIcon.setPadding(padding, padding, padding, padding);
        addView(searchIcon);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setBackground(null);
        mEditText.setTextColor(getResources().getColor(R.color.grayscale1));
        // Zero width with weight 1 lets the text take the space left between the two icons.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mClearButton = new ImageView(context);
        mClearButton.setImageResource(R.drawable.close_icon);
        mClearButton.setPadding(padding, padding, padding, padding);
        // Hidden until text is typed.
        mClearButton.setVisibility(GONE);
        addView(mClearButton);

        mEditText.setOnEditorActionListener((view, actionId, event) -> {
            // Only the key-down event of enter counts, so a press and its release are not taken as
            // two searches.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                if (mSearchListener != null) {
                    // Trimmed, so "  cats " searches for "cats", and text made only of spaces
                    // reports an empty keyword.
                    mSearchListener.onEnterPressed(mEditText.getText().toString().trim());
                }
                // Returning true consumes the action; other actions fall through to the default
                // handling.
                return true;
            }
            return false;
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The button follows the untrimmed text, so a lone space shows it.
                mClearButton.setVisibility(text.length() > 0 ? VISIBLE : GONE);
                if (mSearchListener != null) {
                    // The keyword reported here is untrimmed, unlike the one sent on enter.
                    mSearchListener.onTextChangedListener(text.toString(), text.length());
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        mClearButton.setOnClickListener(v -> {
            // The field is emptied first, so the listener sees the text change to empty before the
            // cancel.
            clearText();
            if (mSearchListener != null) {
                mSearchListener.onCancelPressedListener();
            }
        });
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setSearchListener(SearchListener searchListener) {
        mSearchListener = searchListener;
    }

    public void setImeOptions(int imeOptions) {
        mEditText.setImeOptions(imeOptions);
    }

    /**
     * Empties the box without telling the listener of a cancel.
     */
    public void clearText() {
        // The text watcher still runs, so the listener gets a text change with length 0.
        mEditText.setText("");
    }
}
