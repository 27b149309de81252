/*
 * Keeps the text and listener until onCreate builds the view, then sends each of the two buttons
 * to the listener. Agreeing calls dismiss(), which does not fire the cancel listener, so only
 * onDisclaimerDialogAgreed runs. The cancel button and the back key both go through cancel(), and
 * the listener registered in the constructor reports that cancel.
 */
package com.evvania.kaltura.kmsapplication.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.Utils;

/**
 * The portal's terms shown before an upload: agreeing closes the dialog and reports the agreement;
 * cancelling, or closing it with back, reports the cancel.
 */
public class DisclaimerDialog extends Dialog {

    public interface DisclaimerDialogListener {
        void onDisclaimerDialogAgreed();

        void onDisclaimerDialogCanceled();
    }

    private final String mText;
    private final String mAgreeText;
    private final DisclaimerDialogListener mListener;

    public DisclaimerDialog(Activity activity, String text, String agreeText, DisclaimerDialogListener listener) {
        super(activity);
        mText = text;
        mAgreeText = agreeText;
        mListener = listener;
        setOnCancelListener(dialog -> mListener.onDisclaimerDialogCanceled());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_dialog_layout);

        ((TextView) findViewById(R.id.disclaimer_text)).setText(mText);
        TextView agreeButton = findViewById(R.id.disclaimer_agree_button);
        // A null or empty agree text falls back to the default string resource.
        agreeButton.setText(TextUtils.isEmpty(mAgreeText) ? getContext().getString(R.string.disclaimer_agree) : mAgreeText);
        agreeButton.setBackgroundColor(Utils.getAppColor(getContext()));
        agreeButton.setOnClickListener(v -> {
            dismiss();
            mListener.onDisclaimerDialogAgreed();
        });
        // Uses cancel() rather than dismiss(), so the cancel listener set in the constructor
        // reports it.
        findViewById(R.id.disclaimer_cancel_button).setOnClickListener(v -> cancel());
    }
}
