/*
 * Shows the page at the open_source_url string in an in-app WebView with JavaScript on, under a
 * toolbar whose back icon calls onBackPressed. A WebViewClient subclass hides the WebView behind
 * an app-colored progress bar from each page start until that page finishes. The menu's
 * open-in-browser action sends the same address to an external viewer through ACTION_VIEW.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.Utils;

public class OpenSourceActivity extends KMSActivity {

    //layout
    private ProgressBar mProgressBar;
    //misc
    private WebView mOpenSourceWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source);

        Utils.setStatusBarColor(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setTitle(getString(R.string.open_source));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);
        mOpenSourceWebView = (WebView) findViewById(R.id.opensource_webview);
        mOpenSourceWebView.getSettings().setJavaScriptEnabled(true);

        Drawable mCustomIcon = mProgressBar.getIndeterminateDrawable();
        int color = Utils.getAppColor(this);

        mCustomIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The client is set before loadUrl so the first page's start and finish events reach the
        // progress handling.
        OpenSourceWebViewClient customWebViewClient = new OpenSourceWebViewClient();
        mOpenSourceWebView.setWebViewClient(customWebViewClient);
        mOpenSourceWebView.loadUrl(getString(R.string.open_source_url));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.open_source_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Returns true to mark this click as handled; any other item goes to the base class.
        if (id == R.id.action_open_in_browser) {
            String url = getString(R.string.open_source_url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class, so it can switch the activity's progress bar and WebView directly.
     */
    private class OpenSourceWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            mProgressBar.setVisibility(View.VISIBLE);
            mOpenSourceWebView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {

            mProgressBar.setVisibility(View.GONE);
            mOpenSourceWebView.setVisibility(View.VISIBLE);
        }
    }
}
