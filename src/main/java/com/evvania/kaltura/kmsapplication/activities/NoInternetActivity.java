/*
 * Shows a full-screen notice, tinted with the app color, that the internet connection is lost; its
 * only action opens the downloads list. Pressing back leaves the task instead of returning to the
 * screen underneath.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.Utils;

public class NoInternetActivity extends KMSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        Utils.setStatusBarColor(this);
        int color = Utils.getAppColor(this);
        ImageView imageView = (ImageView) findViewById(R.id.go_to_downloads_button);
        imageView.setColorFilter(color);

        TextView no_internet_text = (TextView) findViewById(R.id.no_internet_text);
        no_internet_text.setText(getString(R.string.internet_connection_lost));

        TextView go_to_downloads_text = (TextView) findViewById(R.id.go_to_downloads_text);
        go_to_downloads_text.setText(getString(R.string.go_to_my_downloads));

        FrameLayout go_to_downloads_layout = (FrameLayout) findViewById(R.id.go_to_downloads_layout);

        go_to_downloads_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The downloads list opens on top of this screen, so returning from it comes back
                // here.
                Intent intent = new Intent(NoInternetActivity.this, DownloadListActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this activity as the application's current activity each time it comes to the
        // front.
        KMSApplication.get().setCurrentActivity(this);
    }

    @Override
    public void onBackPressed() {

        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back does not return to the screen that led here.
        finishAffinity();
    }
}
