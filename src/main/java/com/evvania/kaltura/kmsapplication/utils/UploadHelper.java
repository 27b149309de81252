package com.evvania.kaltura.kmsapplication.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvania.kaltura.kmsapplication.activities.UploadActivity;

import java.util.Locale;

/**
 * The upload flow of a screen: asks for the permission to read the picked kind of media, then opens
 * the system picker for it (request 1300, answered through MediaPicker), and the upload screen for
 * a local file (request 1301).
 */
public class UploadHelper {

    public static final int REQUEST_PICK_MEDIA = 1300;
    public static final int REQUEST_UPLOAD = 1301;
    private static final int REQUEST_READ_PERMISSION = 1302;

    private final Activity mActivity;
    private FileUtils.MediaType mMediaType;

    public UploadHelper(Activity activity) {
        mActivity = activity;
    }

    public void startUploadFlow(FileUtils.MediaType mediaType) {
        mMediaType = mediaType;
        String permission = getReadPermission(mediaType);
        if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            openPicker();
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, REQUEST_READ_PERMISSION);
        }
    }

    /**
     * Goes on to the picker once the permission asked for is granted; other codes are not ours.
     */
    public void onRequestPermissionsResult(int requestCode) {
        if (requestCode == REQUEST_READ_PERMISSION && mMediaType != null
                && ContextCompat.checkSelfPermission(mActivity, getReadPermission(mMediaType)) == PackageManager.PERMISSION_GRANTED) {
            openPicker();
        }
    }

    private void openPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mMediaType.name().toLowerCase(Locale.ROOT) + "/*");
        mActivity.startActivityForResult(intent, REQUEST_PICK_MEDIA);
    }

    private static String getReadPermission(FileUtils.MediaType mediaType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        switch (mediaType) {
            case AUDIO:
                return Manifest.permission.READ_MEDIA_AUDIO;
            case IMAGE:
                return Manifest.permission.READ_MEDIA_IMAGES;
            default:
                return Manifest.permission.READ_MEDIA_VIDEO;
        }
    }

    /**
     * Opens the upload screen for a local file; nothing when there is no file.
     */
    public static void openUploadActivity(Activity activity, String path) {
        if (path == null) {
            return;
        }
        Intent intent = new Intent(activity, UploadActivity.class);
        intent.putExtra("upload_filename", path);
        intent.putExtra("WAS_TRIMMED", false);
        intent.putExtra("original_path", path);
        activity.startActivityForResult(intent, REQUEST_UPLOAD);
    }
}
