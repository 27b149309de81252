/*
 * Shows a local media file for review and lets the user title it, then either upload it or keep it
 * on the device. onCreate reads the file path, the trim flag and the original path from the
 * launching intent. It then wires the title editor and the upload and save-for-later buttons, and
 * fills the preview through populateMediaLayout, which plays video or audio in a
 * PresenterController and shows an image as a thumbnail. Upload passes the path and title to
 * UploadMediaService, after a disclaimer when one is configured, and closes with RESULT_OK. Pause,
 * resume and destroy are forwarded to the controller.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.cast.MediaInfo;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.plugins.googlecast.BasicCastBuilder;
import com.kaltura.playkit.plugins.googlecast.OVPCastBuilder;
import com.kaltura.tvplayer.KalturaOvpPlayer;
import com.kaltura.tvplayer.KalturaPlayer;
import com.kaltura.tvplayer.PlayerInitOptions;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.dialogs.DisclaimerDialog;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.kaltura.kmsapplication.playkit.presenter.PresenterController;
import com.evvania.kaltura.kmsapplication.playkit.presenter.PresenterView;
import com.evvania.kaltura.kmsapplication.services.UploadMediaService;
import com.evvania.kaltura.kmsapplication.utils.FileUtils;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSDisclaimerData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class UploadActivity extends KMSActivity implements PresenterController.OnPresenterControllerEventListener {

    private EditText mTitleEditText;
    /**
     * Local path of the file under review; it serves as the player source, the thumbnail file, the
     * upload path and the source of a save-for-later move.
     */
    private String mUploadFileName;
    private TextView mUploadButton;
    private TextView mTitleText;
    private ImageView mEditTitleButton;
    private ImageView mEntryThumbnail;
    private TextView mNotYet;
    private TextView mUploadLater;
    private View mDetailsContainer;
    /**
     * Both come from the launching intent: only a trimmed file shows the save-for-later button,
     * and that button moves the file into the directory of mOriginalPath.
     */
    private String mOriginalPath;
    private boolean mWasTrimmed;

    /**
     * Created by initPlayer for video and audio only, so these stay null for images, and every
     * lifecycle method checks the controller before using it.
     */
    private PresenterController mPresenterController;
    private KalturaPlayer mPlayer;
    private PresenterView mPresenterView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarColor(this);
        setContentView(R.layout.activity_upload);

        View topBar = findViewById(R.id.top_bar);
        // The pause request is sent as a broadcast, and only when the application holds playlist
        // data.
        if(((KMSApplication) getApplicationContext()).getPlaylistData() != null){//if playing , pause music
            Intent intent = new Intent();
            intent.setAction("MediaDoPause");
            sendBroadcast(intent);
        }
        topBar.setBackgroundColor(Utils.getAppColor(this));
        View backIcon = findViewById(R.id.back_icon);

        mUploadFileName = getIntent().getStringExtra("upload_filename");
        mWasTrimmed = getIntent().getBooleanExtra("WAS_TRIMMED", false);
        mOriginalPath = getIntent().getStringExtra("original_path");


        mPresenterView = findViewById(R.id.player_root);
        // The player view stays hidden until initPlayer has prepared a player, so images and
        // unknown types never show it.
        mPresenterView.setVisibility(View.INVISIBLE);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final View saveForLaterButton = findViewById(R.id.save_for_later_button);

        if (mWasTrimmed) {
            saveForLaterButton.setVisibility(View.VISIBLE);
        } else {
            saveForLaterButton.setVisibility(View.GONE);
        }
        saveForLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is moved before the dialog appears. The dialog can't be cancelled, so
                // the screen closes only through OK, which returns RESULT_OK. A failed move says
                // so and keeps the screen.
                if (!saveVideoForLater()) {
                    Utils.generateAlert(UploadActivity.this);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
                builder.setMessage(getString(R.string.save_for_later_upload_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        mUploadButton = (TextView) findViewById(R.id.upload_button);
        mUploadButton.setText(StringUtils.capitalize(getString(R.string.upload)));
        // The upload button starts dimmed and disabled; the title watcher below enables it once
        // the trimmed title is not empty.
        mUploadButton.setAlpha(.5f);
        mUploadButton.setEnabled(false);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(UploadActivity.this);
                // Without a connection nothing is uploaded, and the screen stays open and shows a
                // snackbar.
                if (hasConnection()) {
                    KMSDisclaimerData disclaimerData = KMS.getInstance(UploadActivity.this).getConfig().getDisclaimerData();
                    // When there is no disclaimer data, or the data does not ask for display
                    // before upload, the upload starts at once with disclaimerAgreed false.
                    // Cancelling the dialog leaves the screen as it is.
                    if (disclaimerData != null) {
                        String agreeText = disclaimerData.getAgreeText();
                        String text = disclaimerData.getText();
                        // A null text is replaced by an empty string before it reaches the dialog;
                        // agreeText is passed on as given.
                        if (text == null) {
                            text = "";
                        }
                        if (disclaimerData.displayBeforeUpload()) {
                            DisclaimerDialog dialog = new DisclaimerDialog(UploadActivity.this, text, agreeText, new DisclaimerDialog.DisclaimerDialogListener() {
                                @Override
                                public void onDisclaimerDialogAgreed() {
                                    // Agreeing starts the upload with disclaimerAgreed true.
                                    beginUploadAndFinish(true);
                                }

                                @Override
                                public void onDisclaimerDialogCanceled() {
                                }
                            });
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.show();

                            // The window size is set after show(): the dialog's attributes are
                            // copied, then width is set to match its parent and height to wrap its
                            // content.
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            Window window = dialog.getWindow();
                            layoutParams.copyFrom(window.getAttributes());
                            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(layoutParams);
                        } else {
                            beginUploadAndFinish(false);
                        }
                    } else {
                        beginUploadAndFinish(false);
                    }
                } else {
                    showNoConnectionSnackbar();
                }
            }
        });

        mTitleEditText = (EditText) findViewById(R.id.title_edit_text);
        mTitleEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTitleEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mTitleEditText.setHint(getString(R.string.enter_title));
        mTitleText = (TextView) findViewById(R.id.title_text);
        mEditTitleButton = (ImageView) findViewById(R.id.edit_title_button);
        mEditTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is refilled from the shown title each time editing starts, replacing
                // whatever was typed in it before.
                mTitleEditText.setText(mTitleText.getText().toString());
                mTitleEditText.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.INVISIBLE);
                mEditTitleButton.setVisibility(View.INVISIBLE);
                Utils.openKeyboard(mTitleEditText, UploadActivity.this);
            }
        });

        mDetailsContainer = findViewById(R.id.details_container);
        TextView userName = (TextView)findViewById(R.id.username_text);
        userName.setText(KMS.getInstance(this).getUserAccess().getUserDisplayName());

        ImageView publishStatusIcon = (ImageView)findViewById(R.id.publish_status_icon);
        TextView   publishTitle = (TextView)findViewById(R.id.publish_title);
        TextView   publishDescription = (TextView)findViewById(R.id.publish_description);

        if (KMS.getInstance(this).getConfig().getDefaultPublishStatusOnUpload().equalsIgnoreCase("unlisted")){
            publishStatusIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.unlisted_icon));
            publishTitle.setText(getString(R.string.publish_status_unlisted_title));
            publishDescription.setText(getString(R.string.publish_status_unlisted_description));
        } else {
            publishStatusIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.private_icon));
            publishTitle.setText(getString(R.string.publish_status_private_title));
            publishDescription.setText(getString(R.string.publish_status_private_description));
        }

        mTitleEditText.postDelayed(() -> Utils.openKeyboard(mTitleEditText, UploadActivity.this), 200);

        // The first editor action only installs the inner listener and does not commit the title.
        // From the next action on, each action hides the field, shows the trimmed text as the
        // title, and reveals the edit button and the details. Returning false leaves the default
        // handling of the action in place.
        mTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                mTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        mTitleEditText.setVisibility(View.INVISIBLE);
                        mTitleText.setVisibility(View.VISIBLE);
                        mEditTitleButton.setVisibility(View.VISIBLE);
                        mDetailsContainer.setVisibility(View.VISIBLE);
                        String trimmedText = mTitleEditText.getText().toString().trim();
                        mTitleText.setText(trimmedText);
                        return false;
                    }
                });
                return false;
            }
        });
        mTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String trimmedText = mTitleEditText.getText().toString().trim();
                // The button state changes only on a transition: a trimmed length above zero
                // enables it, and zero disables it. Example: typing "  " keeps it disabled, since
                // the trimmed length is 0.
                if (mUploadButton.isEnabled() == false && trimmedText.length() > 0) {
                    mUploadButton.setAlpha(1.0f);
                    mUploadButton.setEnabled(true);
                } else if (mUploadButton.isEnabled() == true && trimmedText.length() == 0) {
                    mUploadButton.setAlpha(.5f);
                    mUploadButton.setEnabled(false);
                }
            }
        });
        mEntryThumbnail = (ImageView) findViewById(R.id.entry_thumbnail);
        mNotYet = (TextView) findViewById(R.id.upload_not_yet);
        mUploadLater = (TextView) findViewById(R.id.upload_later);
        mNotYet.setText(getString(R.string.not_uploaded_yet));
        mUploadLater.setText(getString(R.string.i_will_upload_later));

        populateMediaLayout();
    }

    /**
     * The title sent is the field's text as typed, without trimming. The screen closes with
     * RESULT_OK as soon as the service is started and does not wait for the upload.
     */
    private void beginUploadAndFinish(boolean isAgreed) {
        Intent intent = new Intent(this, UploadMediaService.class);
        intent.putExtra("mediaFilePath", mUploadFileName);
        intent.putExtra("mediaTitle", mTitleEditText.getText().toString());
        intent.putExtra("disclaimerAgreed", isAgreed);
        startService(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void initPlayer(){
        // The controller and the player are each built at most once, so repeat calls leave an
        // existing preview untouched.
        if (mPresenterController == null) {
            FileUtils.MediaType mediaType = FileUtils.getMediaType(mUploadFileName);
            mPresenterController = new PresenterController(mPresenterView, null, null, true, mediaType, this, null, this);
        }

        if (mPlayer == null) {

            // The local file becomes a one-source media entry in mp4 format with an unknown media
            // type; the entry takes its id from the source.
            PKMediaEntry mediaEntry = new PKMediaEntry();
            PKMediaSource source = new PKMediaSource()
                    .setUrl(mUploadFileName)
                    .setId("XXXXX")
                    .setMediaFormat(PKMediaFormat.mp4);
            ArrayList<PKMediaSource> sources = new ArrayList<>();
            sources.add(source);
            mediaEntry.setId(source.getId());
            mediaEntry.setSources(sources);
            mediaEntry.setMediaType(PKMediaEntry.MediaEntryType.Unknown);

            mPlayer = KalturaOvpPlayer.create(this, new PlayerInitOptions());
            mPlayer.setPlayerView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            mPlayer.setMedia(mediaEntry);
            mPlayer.setStartPosition(0L);
            // The cast media info is built from fixed values and the same entry id, and is passed
            // to the controller together with the player.
            OVPCastBuilder builder = new OVPCastBuilder();
            builder.setMwEmbedUrl("download");
            builder.setPartnerId("download");
            builder.setUiConfId("download");
            builder.setMediaEntryId("XXXXX");
            builder.setStreamType(BasicCastBuilder.StreamType.VOD);
            MediaInfo mediaInfo = builder.build();
            // The player is prepared before it is handed to the controller, and the view is made
            // visible only after that.
            mPlayer.prepare();
            mPresenterController.setMedia(mPlayer, null, mediaEntry, mediaInfo, true);
            mPresenterController.setForceShowControls(true);
            mPresenterView.setVisibility(View.VISIBLE);
        }
    }



    private void initThumbnailImage() {
        mEntryThumbnail.setVisibility(View.VISIBLE);
        // Picasso loads the image from the local file straight into the thumbnail view.
        Picasso.with(this).load(new File(mUploadFileName)).into(mEntryThumbnail);
    }

    private void populateMediaLayout() {
        FileUtils.MediaType mediaType = FileUtils.getMediaType(mUploadFileName);

        // A null media type, or one outside these cases, shows neither a player nor a thumbnail.
        if (mediaType != null) {
            switch (mediaType) {
                case VIDEO:
                case AUDIO:
                    initPlayer();
                    break;
                case IMAGE:
                    initThumbnailImage();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pause is forwarded only when a controller exists; the keyboard is closed and the
        // application's playing flag is cleared on every pause.
        if (mPresenterController != null) {
            mPresenterController.onApplicationPaused();
        }
        Utils.closeKeyboard(this);
        KMSApplication.get().setIsPlayingMedia(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPresenterController != null) {
            mPresenterController.onApplicationResumed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mPresenterController != null) {
            mPresenterController.destroyPresenter();
        }
    }

    /**
     * Moves the file into the directory of the original path, then asks the media scanner to index
     * the new location. Gives false when the move fails.
     */
    private boolean saveVideoForLater() {
        // The target directory is the parent of the original path, so the moved file keeps its own
        // name in the directory of the original.
        File fin = new File(mUploadFileName);
        File origin = new File(mOriginalPath);
        File foutpath = new File(origin.getParent());
        try {
            moveFile(fin, foutpath);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The scan uri is built from the same directory and file name that moveFile writes to.
            Uri uri = Uri.fromFile(new File(foutpath + "/" + fin.getName()));
            intent.setData(uri);
            this.sendBroadcast(intent);
        } catch (IOException e) {
            // Any IOException from the move returns false, and no scan is requested.
            return false;
        }
        return true;
    }

    private void moveFile(File inputFile, File outputDir) throws IOException {
        File outputFile = new File(outputDir, inputFile.getName());

        FileChannel in = null;
        FileChannel out = null;

        try {
            out = new FileOutputStream(outputFile).getChannel();
            in = new FileInputStream(inputFile).getChannel();

            // A transfer may copy less than asked, so it runs until the whole file is copied.
            for (long copied = 0; copied < in.size(); ) {
                // Each call resumes at the count copied so far and asks for the rest. Example: for
                // a 10 MB file whose first transfer copies 8 MB, the next call starts at 8 MB and
                // asks for the last 2 MB.
                copied += in.transferTo(copied, in.size() - copied, out);
            }

            in.close();
            // The source is deleted only after the copy loop ends; an exception before that leaves
            // it in place, and the finally block closes both channels in either case.
            inputFile.delete();

        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();

            }
        }
    }

    /**
     * These controller callbacks do nothing here; the preview reacts to none of the player's
     * events.
     */
    @Override
    public void onPlayerControlsEvent(BaseControlsView.PlayerControlsEvents.ControlsEvent event) {

    }

    @Override
    public void onPlayerCanPlay() {

    }

    @Override
    public void updatePlayerProgress(long position) {

    }

    @Override
    public void setIsAdDisplayed(boolean isAdDisplayed) {

    }

    @Override
    public void showRichMediaBottomSheet(boolean shouldShow) {

    }

    @Override
    public void showSwitchSourceIconIfNeeded(boolean shouldShow) {

    }

    @Override
    public void handleError(int errorCode) {

    }

    @Override
    public void onCuePointsViewEvent(boolean isVisible) {

    }

    @Override
    public void logEvent(String message) {

    }
}
