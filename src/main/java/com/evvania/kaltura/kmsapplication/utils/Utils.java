/*
 * Static helpers whose only shared state is the app-wide preferences and the private files
 * directory. Settings go through getPrefs under the key constants below.
 * setPushNotificationEnabled writes its flag and then has registerToFirebase rewrite the push
 * topic from the stored partner id, so savePartnerId has to run before it for the topic to be set.
 * clearCachedDataAndFetch resets the download manager and the user-list caches, then refetches the
 * lists. saveObjectToFile and getObjectFromFile store objects with Java serialization in files
 * named by key. The share helpers build their links from the KMS instance URL.
 */
package com.evvania.kaltura.kmsapplication.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.activities.SettingsActivity;
import com.evvania.kaltura.kmsapplication.services.ContinueWatchingDataFetcher;
import com.evvania.kaltura.kmsapplication.services.GalleriesDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.kaltura.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.kaltura.kmsapplication.views.KMSSnackBar;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.UserEntry;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's shared helpers: colours and system bars, alerts, keyboard, stored settings, links,
 * formatting, and files.
 */
public class Utils {

    /**
     * Preference keys; the same constant must be used to write and to read a value. A missing
     * PUSH_NOTIFICATION_ENABLED or CONTINUOUS_PLAY_ENABLED is read as true.
     */
    private static final String PARTNER_ID = "partner_id";
    private static final String LAST_USER_ID = "last_user_id";
    private static final String PUSH_NOTIFICATION_ENABLED = "push_notification_enabled";
    private static final String PUSH_TOPIC = "push_topic";
    private static final String CONTINUOUS_PLAY_ENABLED = "continuous_play_enabled";

    //////////////////////////////////////////////////////////////////////////////////////
    // Colours and system bars
    //////////////////////////////////////////////////////////////////////////////////////
    public static int getAppColor(Context context) {
        return ContextCompat.getColor(context, R.color.primaryColor);
    }

    public static void setStatusBarColor(Activity activity) {
        // Uses the dark variant of the primary colour, not the colour that getAppColor returns.
        setStatusBarColor(ContextCompat.getColor(activity, R.color.primaryColorDark), activity);
    }

    public static void setStatusBarColor(int color, Activity activity) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void hideSystemUI(Activity activity) {
        // The sticky immersive flag lets the bars show briefly on an edge swipe and then hide
        // again. The LAYOUT flags keep the content laid out behind the bars, so it does not shift
        // when they appear.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so no context is needed; 10 dp at density 2.75 gives
        // Math.round(27.5) = 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        // getSize fills the passed Point in place, and the Point is then returned.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Reads "#RGB", "#RRGGBB", "#AARRGGBB", "rgb(r,g,b)" and "rgba(r,g,b,a)"; anything else is
     * transparent.
     */
    public static int parseColor(String color) {
        if (color == null) {
            return Color.TRANSPARENT;
        }
        // Trimming lets padded input such as " #fff " pass the full-string matches below.
        color = color.trim();
        // Groups 1 to 3 are the channels and the optional group 4 is alpha as a fraction.
        // "rgba(255, 0, 0, 0.5)" gives alpha Math.round(127.5) = 128 with full red, and with no
        // group 4 alpha is 255.
        Matcher matcher = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)").matcher(color);
        if (matcher.matches()) {
            int alpha = matcher.group(4) == null ? 255 : Math.round(Float.parseFloat(matcher.group(4)) * 255);
            return Color.argb(alpha, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        }
        if (color.matches("#[0-9a-fA-F]{3}")) {
            // Doubles each short hex digit, so "#abc" becomes "#aabbcc" before Color.parseColor
            // reads it.
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }
        try {
            // Color.parseColor also accepts the colour names it knows, such as "red". Any other
            // text makes it throw, and that is caught below.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * The whole-number part of a CSS size such as "14px" or "2.5em"; 0 when there is none.
     */
    public static int parseDecimals(String value) {
        if (value == null) {
            return 0;
        }
        // find() takes the first run of digits, with an optional minus sign. "2.5em" gives 2 and
        // "-3px" gives -3. A run of digits too long for an int makes parseInt throw
        // NumberFormatException.
        Matcher matcher = Pattern.compile("-?\\d+").matcher(value);
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Alerts and keyboard
    //////////////////////////////////////////////////////////////////////////////////////
    public static void generateAlert(Activity activity) {
        generateAlert(activity, R.string.something_went_wrong);
    }

    public static void generateAlert(Activity activity, int messageResId) {
        generateAlert(activity, messageResId, null, null);
    }

    /**
     * With a cancel listener the alert also gets a cancel button.
     */
    public static void generateAlert(Activity activity, int messageResId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Returns without a dialog when there is no activity or it is finishing, so no dialog is
        // built on a window that is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog cannot be cancelled, so the user must press a button. A null okListener still
        // closes the dialog when OK is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, okListener);
        if (cancelListener != null) {
            builder.setNegativeButton(R.string.cancel, cancelListener);
        }
        builder.show();
    }

    /**
     * Offers the settings screen, where the wifi-only setting is changed.
     */
    public static void showOnWifiOnlyAlert(final Activity activity, int messageResId, final DialogInterface.OnClickListener listener) {
        // Both buttons call the same listener. The positive button first starts SettingsActivity
        // and then passes its dialog and which through to the listener.
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.change_settings, (dialog, which) -> {
                    activity.startActivity(new Intent(activity, SettingsActivity.class));
                    listener.onClick(dialog, which);
                })
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    public static void showSnackBar(Activity activity, String message) {
        // The snackbar is attached to the activity's content view; when make returns null, nothing
        // is shown.
        KMSSnackBar snackBar = KMSSnackBar.Companion.make(activity.findViewById(android.R.id.content), message);
        if (snackBar != null) {
            snackBar.show();
        }
    }

    public static void closeKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view supplies the window token, and it belongs to the
        // same window.
        closeKeyboardFrom(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void closeKeyboardFrom(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard however it was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openKeyboard(EditText editText, Activity activity) {
        // Focus comes first, because showSoftInput acts on the view that has input focus.
        // SHOW_IMPLICIT is only a request, and the system may decline it.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Stored settings
    //////////////////////////////////////////////////////////////////////////////////////
    private static SharedPreferences getPrefs(Context context) {
        // Every stored setting here shares the one preferences file that KMSApplication provides.
        return KMSApplication.getAppPrefs(context);
    }

    /**
     * Called after a login or logout: the cached lists belong to the previous user, so they are
     * dropped and fetched again for the new one.
     */
    public static void clearCachedDataAndFetch() {
        // Uses the application context, so this can run with no activity.
        Context context = KMSApplication.get();
        // The caches are reset before any fetch starts, so the refetched lists are built for the
        // current user.
        DownloadManager.getInstance().reset();
        MyMediaDataFetcher.getInstance().clearCache();
        MyHistoryDataFetcher.getInstance().clearCache();
        WatchLaterDataFetcher.getInstance().clearCache();
        ContinueWatchingDataFetcher.getInstance().clearCache();
        // Galleries are refetched whether or not a user is logged in.
        GalleriesDataFetcher.getInstance().fetchData(context, null);
        // getUserAccess is checked for null before isUserLoggedIn is called. Only a logged-in user
        // gets the three user-specific lists fetched again.
        if (KMS.getInstance(context).getUserAccess() != null && KMS.getInstance(context).getUserAccess().isUserLoggedIn()) {
            MyMediaDataFetcher.getInstance().fetchData(context, null);
            MyHistoryDataFetcher.getInstance().fetchData(context, null, null);
            WatchLaterDataFetcher.getInstance().fetchData(context, null, null);
        }
    }

    /**
     * Push messages are sent per partner: with push on, the device is registered to the partner's
     * topic; with push off, the registration is dropped.
     */
    public static void registerToFirebase(Context context, String partnerId) {
        // Writes partnerId as the topic when push is on and null when it is off; a null partnerId
        // also leaves the topic null.
        getPrefs(context).edit().putString(PUSH_TOPIC, isPushNotificationEnabled(context) ? partnerId : null).apply();
    }

    public static void savePartnerId(Context context, String partnerId) {
        // apply() writes to disk in the background but updates the in-memory values at once.
        // setPushNotificationEnabled relies on this when it reads PARTNER_ID straight back.
        getPrefs(context).edit().putString(PARTNER_ID, partnerId).apply();
    }

    public static void setLastUserId(Context context, KMSUserAccess userAccess) {
        // No access or no user id leaves the earlier LAST_USER_ID in place, so a logged-out state
        // does not erase it.
        if (userAccess != null && userAccess.getUserId() != null) {
            getPrefs(context).edit().putString(LAST_USER_ID, userAccess.getUserId()).apply();
        }
    }

    public static String getLastUserId(Context context) {
        return getPrefs(context).getString(LAST_USER_ID, null);
    }

    public static String getLastKmsOriginalUrl(Context context) {
        // The key constant comes from KMSApplication; the result is null if the value was never
        // stored.
        return getPrefs(context).getString(KMSApplication.ORIGINAL_URL, null);
    }

    public static boolean isPushNotificationEnabled(Context context) {
        // The default of true counts push as on until the user turns it off.
        return getPrefs(context).getBoolean(PUSH_NOTIFICATION_ENABLED, true);
    }

    public static void setPushNotificationEnabled(Context context, boolean enabled) {
        // The flag is written before registerToFirebase reads it, so the stored topic follows the
        // new setting. With no saved partner id, the topic becomes null.
        getPrefs(context).edit().putBoolean(PUSH_NOTIFICATION_ENABLED, enabled).apply();
        registerToFirebase(context, getPrefs(context).getString(PARTNER_ID, null));
    }

    public static boolean isContinuousPlayEnabled(Context context) {
        return getPrefs(context).getBoolean(CONTINUOUS_PLAY_ENABLED, true);
    }

    public static void setContinuousPlayEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(CONTINUOUS_PLAY_ENABLED, enabled).apply();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active. Only a connected wifi network
        // counts, so mobile data gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The wifi-only setting covers uploads as well as playback.
     */
    public static boolean isUploadWifiAllowed(Context context) {
        // True when the wifi-only setting is off, or when it is on and wifi is connected. The
        // setting is read from the application object, not from these preferences.
        return !KMSApplication.get().isPlayOnWifiOnly() || isWifiConnected(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Links and sharing
    //////////////////////////////////////////////////////////////////////////////////////
    /**
     * The last path segment of a media link such as ".../media/Title/1_abc": "1_abc".
     */
    public static String getEntryIdFromLink(String link) {
        // The query and fragment are not path segments, so ".../1_abc?x=1" still gives "1_abc". A
        // link with no path gives the empty string.
        List<String> segments = Uri.parse(link).getPathSegments();
        return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
    }

    /**
     * The segment after "dedicated" in ".../playlist/dedicated/{playlistId}/...".
     */
    public static String getPlaylistIdFromUrlString(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        // indexOf finds the first "dedicated". When no segment follows it, or when it is absent,
        // the result is the empty string.
        int index = segments.indexOf("dedicated");
        return index >= 0 && index + 1 < segments.size() ? segments.get(index + 1) : "";
    }

    public static void onShareClick(KMSActivity activity, KMSEntry entry) {
        // The link is the instance URL, then "/media/", then the entry id, which
        // getEntryIdFromLink reads back as the last segment.
        share(activity, entry.getName(), KMS.getInstance(activity).getKmsInstanceUrl() + "/media/" + entry.getId());
    }

    public static void onShareClick(Activity activity, KMSPlaylist playlist, String url) {
        // url is appended as given, with no slash added. A null playlist gives an empty subject.
        share(activity, playlist != null ? playlist.getName() : "", KMS.getInstance(activity).getKmsInstanceUrl() + url);
    }

    private static void share(Activity activity, String subject, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, link);
        // The subject also becomes the chooser's title. createChooser shows the app picker on each
        // share.
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void openBrowser(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            // NEW_TASK lets a context that is not an activity start the browser. A null context or
            // an empty url does nothing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void setTextWithLinks(TextView textView, String text) {
        textView.setText(text);
        // Linkify marks the text that was just set, and LinkMovementMethod makes the resulting
        // spans respond to taps.
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Entries and playlists
    //////////////////////////////////////////////////////////////////////////////////////
    public static KMSEntry getEntryById(List<KMSEntry> entries, String entryId) {
        if (entries != null) {
            for (KMSEntry entry : entries) {
                // Null entries in the list are skipped and the first match is returned. No match,
                // or a null list, gives null.
                if (entry != null && entry.getId().equals(entryId)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Video, image and audio entries can be downloaded; live and YouTube entries can't.
     */
    public static boolean downloadAllowed(KMSActivity activity, KMSEntry entry) {
        int mediaType = entry.getMediaType();
        return (mediaType == 1 || mediaType == 2 || mediaType == 5) && entry.getType() != 7 && entry.getType() != 1000;
    }

    public static boolean is360Video(KMSEntry entry) {
        return entry != null && entry.is360();
    }

    public static void set360Icon(Context context, KMSEntry entry, TextView textView) {
        if (is360Video(entry)) {
            // Puts the 360 label and a space in front of the text already in the view.
            textView.setText(context.getString(R.string.vr_360) + " " + textView.getText());
        }
    }

    /**
     * Only audio goes on playing while the app is in the background.
     */
    public static boolean isDisablePlayingInBackground(KMSEntry entry) {
        return entry == null || entry.getMediaType() != 5;
    }

    public static boolean isUserOwnerOfThePlaylist(Context context, KMSPlaylist playlist, KMSChannel channel) {
        KMSUserAccess userAccess = KMS.getInstance(context).getUserAccess();
        // Ownership needs a logged-in user whose id equals the playlist's user id. equals is
        // called on the user's id, so a null playlist user id gives false.
        return userAccess != null && userAccess.isUserLoggedIn() && userAccess.getUserId() != null
                && userAccess.getUserId().equals(playlist.getUserId());
    }

    /**
     * Newest first, so the first user entry is the latest attempt.
     */
    public static void sortQuizUserEntry(List<UserEntry> userEntries) {
        // Sorts in place with the arguments swapped, so ids come out descending: ids 3, 7, 5
        // become 7, 5, 3. A higher id is taken to be a later attempt.
        Collections.sort(userEntries, (first, second) -> Integer.compare(second.getId(), first.getId()));
    }

    public static List<QuestionCuePoint> sortQuestionList(List<QuestionCuePoint> questions) {
        // Sorts a copy, so the caller's list is left unchanged. Collections.sort is stable, so
        // questions with the same start time keep their order.
        List<QuestionCuePoint> sorted = new ArrayList<>(questions);
        Collections.sort(sorted, (first, second) -> Integer.compare(first.getStartTime(), second.getStartTime()));
        return sorted;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Formatting
    //////////////////////////////////////////////////////////////////////////////////////
    /**
     * 65 gives "1:05", 3725 gives "1:02:05".
     */
    public static String secondsToFormattedTime(int seconds) {
        // Minutes are counted after the hours are removed. For 3725: hours = 1, 3725 % 3600 = 125
        // gives 2 minutes, and 3725 % 60 = 5 gives 5 seconds.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        // Locale.US keeps ASCII digits on any device locale. Without hours, the minutes are not
        // zero-padded.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * The time from now until the date, in its largest unit: "3 days", "2 hours", "5 minutes".
     */
    public static String getTimePassedFromDate(Date date, Context context) {
        // Dividing by 60000 drops partial minutes, and Math.max turns a date already past into 0
        // minutes. A date 90 minutes ahead gives 90 / 60 = 1 and takes the hours branch.
        long minutes = Math.max(0, (date.getTime() - System.currentTimeMillis()) / 60000);
        if (minutes >= 24 * 60) {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. 3000 minutes gives 2 days, because the division floors.
            return context.getResources().getQuantityString(R.plurals.days, (int) (minutes / (24 * 60)), (int) (minutes / (24 * 60)));
        } else if (minutes >= 60) {
            return context.getResources().getQuantityString(R.plurals.hours, (int) (minutes / 60), (int) (minutes / 60));
        }
        return context.getResources().getQuantityString(R.plurals.minutes, (int) minutes, (int) minutes);
    }

    /**
     * 999 gives "999", 1200 gives "1.2K", 3400000 gives "3.4M".
     */
    public static String intToShortString(int value) {
        if (value >= 1000000) {
            // Keeps one decimal and drops a trailing ".0": 3,400,000 gives "3.4M" and 1,000,000
            // gives "1M". Negative values fall through to the plain number.
            return String.format(Locale.US, "%.1fM", value / 1000000f).replace(".0M", "M");
        } else if (value >= 1000) {
            return String.format(Locale.US, "%.1fK", value / 1000f).replace(".0K", "K");
        }
        return String.valueOf(value);
    }

    public static String formatRateValue(double rate) {
        // Always prints one decimal with a dot, so 4 prints as "4.0".
        return String.format(Locale.US, "%.1f", rate);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Files
    //////////////////////////////////////////////////////////////////////////////////////
    /**
     * Saves the loaded image as a JPEG under the app's files.
     */
    public static Target picassoImageTarget(final Context context, final String fileName) {
        // Picasso holds targets only weakly, so the caller must keep a reference to the returned
        // target until the load ends.
        return new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Overwrites any file of the same name in the private files directory. Any failure
                // is swallowed, so the caller gets no signal.
                try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception ignored) {
                }
            }

            // A failed load or a placeholder needs no action here, so any file already on disk
            // stays as it was.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    public static Object getObjectFromFile(String key, Context context) {
        // The key is used as the file name in the private files directory. An empty key or a
        // missing file returns null without opening anything.
        File file = new File(context.getFilesDir(), key);
        if (TextUtils.isEmpty(key) || !file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A corrupt file, or a stored class that no longer reads back, returns null, just like
            // a missing file.
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveObjectToFile(String key, Object object, Context context) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // Overwrites any earlier object under the key. The object and everything it references
        // must be Serializable, or writeObject throws and the failure is dropped.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)))) {
            out.writeObject(object);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers a receiver that only this app can reach: not exported from Android 13 on, and
     * before that open only to senders holding the app's signature permission.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The RECEIVER_NOT_EXPORTED flag is only available from TIRAMISU on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older versions take a broadcast permission string in place of the flag. The null
            // scheduler runs onReceive on the main thread.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
}
