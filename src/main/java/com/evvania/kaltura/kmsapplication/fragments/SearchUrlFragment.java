/*
 * Lets the user type, or pick from previously saved entries, the address of a KMS instance, then
 * checks it and loads that instance's configuration through the KMS SDK. Submitting from the
 * keyboard runs validateAndConfirmUrl, which trims the text, adds a scheme, stores the result in
 * mKmsOriginalUrl and mKmsInstanceUrl, and matches it against Android's web-URL pattern. A match
 * points the SDK at the address and requests the config. If that request fails, the SDK's
 * secure-URL lookup is tried and the request repeated. A config that loads is saved to the
 * application's stored addresses and passed to the host activity through OnUrlSubmitListener;
 * every other outcome shows a bad-URL dialog.
 */
package com.evvania.kaltura.kmsapplication.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.adapters.SavedInstanceUrlAdapter;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Controllers.KMSConfigController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchUrlFragment extends Fragment{

    private EditText mSearchEditText;
    private TextView mRecentDomain;
    private KMS mKms;
    /**
     * Both addresses come from the last submission: addHttpsAndStore sets them, and a successful
     * secure-URL lookup replaces them.
     */
    private String mKmsOriginalUrl;
    private String mKmsInstanceUrl;
    private KMSApplication mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_search_url, container, false);

        final RecyclerView mLastUrlsRecyclerView = rootView.findViewById(R.id.last_urls_recycler_view);

        mApp = (KMSApplication)getActivity().getApplicationContext();
        // Addresses added by saveInstancesToSP, listed as suggestions under the search field.
        ArrayList<String> mUrlsDataset = mApp.getSavedInstanceUrls();

        //specify an adapter
        RecyclerView.Adapter mUrlsAdapter = new SavedInstanceUrlAdapter(mUrlsDataset,
                new SavedInstanceUrlAdapter.OnUrlSuggestionClicked() {
            @Override
            public void onSuggestionTextClicked(String url) {
                // A tapped suggestion only fills the field, with the cursor moved to the end; the
                // user still has to submit it.
                mSearchEditText.setText(url);
                mSearchEditText.setSelection(mSearchEditText.getText().length());
            }
        });
        mLastUrlsRecyclerView.setAdapter(mUrlsAdapter);

        //specify the layout manager
        RecyclerView.LayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLastUrlsRecyclerView.setLayoutManager(mLinearLayoutManager);

        final ImageView backArrow = rootView.findViewById(R.id.back_arrow);
        final ImageView mCancelSearch = rootView.findViewById(R.id.cancel_url_icon);

        mCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEditText.setText("");
            }
        });

        // Clears any earlier filter before tinting, so the arrow shows the translucent black
        // colour over its drawable.
        backArrow.getDrawable().clearColorFilter();
        backArrow.getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.black_translucent), PorterDuff.Mode.SRC_ATOP);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.closeKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        mSearchEditText = rootView.findViewById(R.id.url_edit_text);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the soft keyboard's search action; other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mKmsInstanceUrl = mSearchEditText.getText().toString();
                    validateAndConfirmUrl();
                    Utils.closeKeyboardFrom(getActivity(), getView().getRootView());
                    return true;
                }
                return false;
            }
        });

        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Acts only on ACTION_DOWN, so one hardware Enter press submits once rather than
                // for both its down and up events.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    mKmsInstanceUrl = mSearchEditText.getText().toString();
                    validateAndConfirmUrl();
                    Utils.closeKeyboardFrom(getActivity(), getView().getRootView());
                    return true;
                }
                return false;
            }
        });
        // Focuses the field and forces the soft keyboard open, so the user can type as soon as the
        // screen appears.
        mSearchEditText.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_NOT_ALWAYS);


        mRecentDomain = rootView.findViewById(R.id.recent_domain);
        mRecentDomain.setText(getString(R.string.recent_domain));

        return rootView;
    }

    /**
     * The SDK instance is fetched lazily on the first submission and reused after that.
     */
    private void validateAndConfirmUrl() {
        if (mKms == null)
            mKms = KMS.getInstance(getActivity());

        mKmsInstanceUrl = mKmsInstanceUrl.trim();

        // Strips every trailing slash, so "tenant.example.com//" becomes "tenant.example.com".
        while(mKmsInstanceUrl.endsWith("/")){
            mKmsInstanceUrl = mKmsInstanceUrl.substring(0, mKmsInstanceUrl.length() - 1);
        }

        // Overwrites mKmsInstanceUrl with its https form, so the pattern check below tests that
        // form and not the raw text.
        addHttpsAndStore(mKmsInstanceUrl);

        if(validateUrl(mKmsInstanceUrl)) {
            // Gives the SDK the https address for both roles before the first config request.
            setInstanceOnKMS(mKmsInstanceUrl, mKmsInstanceUrl);
            mKms.getConfigController().getConfig(new KMSConfigController.OnGetConfigListener() {
                @Override
                public void onGetConfigCompleted(KMSConfig config) {
                    saveInstancesToSP();
                    mUrlSubmitListener.onValidateUrl(config);
                }

                @Override
                public void onGetConfigFailed() {
                    // Fallback when the https address yields no config: the SDK looks for a
                    // secured address, and the config is requested again with it.
                    mKms.locateSecuredUrl(mKmsInstanceUrl, new KMS.OnSecureUrlListener() {
                        @Override
                        public void onSecureUrlLocated(String instanceUrl, String originalUrl) {
                            // The located addresses are the ones saved and listed from now on.
                            mKmsInstanceUrl = instanceUrl;
                            mKmsOriginalUrl = originalUrl;
                            setInstanceOnKMS(originalUrl, instanceUrl);
                            saveInstancesToSP();
                            mKms.getConfigController().getConfig(new KMSConfigController.OnGetConfigListener() {
                                @Override
                                public void onGetConfigCompleted(KMSConfig config) {
                                    saveInstancesToSP();
                                    mUrlSubmitListener.onValidateUrl(config);
                                }

                                @Override
                                public void onGetConfigFailed() {
                                    // Clears the SDK's addresses so that the failed address stays
                                    // unused after the dialog.
                                    setInstanceOnKMS(null, null);
                                    alertForBadUrl();
                                }
                            });
                        }

                        @Override
                        public void onSecureUrlLocateFailed() {
                            setInstanceOnKMS(null, null);
                            alertForBadUrl();
                        }
                    });
                }
            });
        }
        else{
            alertForBadUrl();
        }
    }

    private void alertForBadUrl() {
        // Config and lookup results arrive through callbacks and may come after the fragment is
        // detached, when there is no context to build a dialog.
        if (getContext() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.bad_url));
        builder.setMessage(getString(R.string.bad_url_msg))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The button has no action of its own; since the dialog can't be cancelled, it
                    // is the only way to close it.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Adds the current instance address to the saved list only if it is not already there, then
     * stores that address and the original one as the current pair.
     */
    private void saveInstancesToSP(){
        ArrayList<String> urls = mApp.getSavedInstanceUrls();
        if(!urls.contains(mKmsInstanceUrl)){
            urls.add(mKmsInstanceUrl);
        }
        mApp.setSavedInstanceUrls(urls);
        mApp.setInstanceUrlInSP(mKmsInstanceUrl);
        mApp.setOriginalUrlInSP(mKmsOriginalUrl);
    }
    /**
     * Parameters are in (original, instance) order, the reverse of the order the SDK setters are
     * called in.
     */
    private void setInstanceOnKMS(String originalUrl, String instanceUrl){
        mKms.setKmsInstanceUrl(instanceUrl);
        mKms.setKmsOriginalUrl(originalUrl);
    }

    protected OnUrlSubmitListener mUrlSubmitListener;

    public interface OnUrlSubmitListener {
        void onValidateUrl(KMSConfig config);
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement OnUrlSubmitListener, or this cast throws ClassCastException.
        mUrlSubmitListener = (OnUrlSubmitListener)context;
        super.onAttach(context);
    }

    /**
     * Matches the whole string against Patterns.WEB_URL, so any leading or trailing extra text
     * makes it fail.
     */
    public boolean validateUrl(String url){
        Pattern pattern = Patterns.WEB_URL;
        return pattern.matcher(url).matches();
    }

    private void addHttpsAndStore(String url){
        if(!URLUtil.isHttpsUrl(url)){
            if(!URLUtil.isHttpUrl(url)) {
                url = "http://" + url;
            }
            mKmsOriginalUrl = url;
            mKmsInstanceUrl = url.replaceFirst("(?i)^http://", "https://");
        }
        else{
            mKmsInstanceUrl = url;
            mKmsOriginalUrl = url;
        }

    }
}
