/*
 * Builds the settings screen from the loaded portal config and the stored preferences. Each change
 * is written back as soon as a switch flips or a quality is picked. The push and continuous-play
 * switches are hidden only when a config is loaded and that config turns the feature off. The
 * download quality is picked in a single-choice dialog that stores the choice and updates the text
 * on the screen.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;

import java.util.List;

/**
 * The user's settings: push notifications and continuous play (offered when the portal allows
 * them), playing and uploading on wifi only, the download quality, and the open-source notices.
 * A wifi-only change is returned as RESULT_OK, so the player re-checks it.
 */
public class SettingsActivity extends KMSActivity {

    /**
     * Kept as a field so the quality dialog can update it after onCreate has returned.
     */
    private TextView mDownloadQualityText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Utils.setStatusBarColor(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings_title));
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // May be null when no config has loaded yet; the two optional switches then stay visible.
        KMSConfig config = KMS.getInstance(this).getConfig();

        SwitchCompat pushSwitch = findViewById(R.id.push_notifications_switch);
        // Example: a config with push notifications off hides the switch, while a null config
        // shows it.
        pushSwitch.setVisibility(config != null && !config.isAllowPushNotifications() ? View.GONE : View.VISIBLE);
        pushSwitch.setChecked(Utils.isPushNotificationEnabled(this));
        // The listener is attached after setChecked, so setting the starting state does not
        // trigger a write.
        pushSwitch.setOnCheckedChangeListener((button, isChecked) -> Utils.setPushNotificationEnabled(this, isChecked));

        SwitchCompat continuousPlaySwitch = findViewById(R.id.continuous_play_switch);
        continuousPlaySwitch.setVisibility(config != null && !config.isPlaylistContinuousPlay() ? View.GONE : View.VISIBLE);
        continuousPlaySwitch.setChecked(Utils.isContinuousPlayEnabled(this));
        continuousPlaySwitch.setOnCheckedChangeListener((button, isChecked) -> Utils.setContinuousPlayEnabled(this, isChecked));

        SwitchCompat wifiOnlySwitch = findViewById(R.id.wifi_only_switch);
        wifiOnlySwitch.setChecked(KMSApplication.get().isPlayOnWifiOnly());
        // Each toggle stores the choice and sets RESULT_OK. Toggling back still leaves RESULT_OK,
        // since nothing compares against the starting value.
        wifiOnlySwitch.setOnCheckedChangeListener((button, isChecked) -> {
            KMSApplication.get().setPlayOnWifiOnly(isChecked);
            setResult(RESULT_OK);
        });

        mDownloadQualityText = findViewById(R.id.download_quality_text);
        mDownloadQualityText.setText(DownloadManager.getInstance().getDownloadQuality());
        findViewById(R.id.download_quality_layout).setOnClickListener(v -> showDownloadQualityDialog());

        findViewById(R.id.open_source_text).setOnClickListener(v -> startActivity(new Intent(this, OpenSourceActivity.class)));
    }

    private void showDownloadQualityDialog() {
        // indexOf preselects the stored quality. It gives -1 when that quality is not in the list,
        // and the dialog then shows no item checked.
        final List<String> qualities = DownloadManager.getSupportedQualities();
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_download_quality)
                .setSingleChoiceItems(qualities.toArray(new String[0]), qualities.indexOf(DownloadManager.getInstance().getDownloadQuality()), (dialog, which) -> {
                    // A tap both stores the choice and closes the dialog, as there is no OK
                    // button. Cancel leaves the stored quality unchanged.
                    DownloadManager.getInstance().setDownloadQuality(qualities.get(which));
                    mDownloadQualityText.setText(qualities.get(which));
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
