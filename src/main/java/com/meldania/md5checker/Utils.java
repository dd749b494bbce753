/*
 * Holds app-wide static state: the current activity, its preferences file with one shared editor,
 * and the last toast. init must run after activity is set, and the dialogs need both, because they
 * build on activity and write through editor. The dialogs drive the launch prompts through the
 * rated, launchCount and new_app keys and send the user to the store through openStore. They also
 * ask for storage access and report a grant through static fields of MainActivity.
 */
package com.meldania.md5checker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.afollestad.assent.Assent;
import com.afollestad.assent.AssentCallback;
import com.afollestad.assent.PermissionResultSet;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.meldania.md5checker.activities.MainActivity;

public class Utils {

    public enum Dimension {WIDTH, HEIGHT}

    public enum PanelState {EXPANDED, COLLAPSED}

    /**
     * Set by the screen in use; every dialog and openStore builds on it, so it must not be null
     * when they run.
     */
    public static Activity activity;
    public static SharedPreferences prefs;
    /**
     * The one editor from init is reused by every write; each put is followed by apply, which
     * saves in the background.
     */
    public static SharedPreferences.Editor editor;
    private static Toast toast;

    /**
     * Opens the activity's package-named preferences, the store that the earlier main screen uses.
     */
    public static void init() {
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The previous toast is cancelled first, so repeated messages do not queue up.
     */
    public static void showToast(Context context, String message) {
        // Only the toast made here is tracked, so a toast shown from elsewhere is never cancelled.
        if (toast != null) toast.cancel();
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Opens the store app at the given market: link, or the web page if no store app is there.
     */
    private static void openStore(String marketLink, String webLink) {
        try {
            // A market: link resolves only to a store app; if nothing handles it,
            // ActivityNotFoundException sends the user to the web page, and a failure there is not
            // caught.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
        }
    }

    /**
     * The rate prompt of the earlier main screen: rate and no thanks mark the app rated, and every
     * button sets the launch count back to 0, so later asks again five launches on.
     */
    public static void showRateDialog() {
        // cancelable(false) means back and outside taps don't close the prompt, so it ends through
        // a button, and the dismiss that follows runs the listener that resets the count.
        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.rate_dialog_title)
                .content(R.string.rate_dialog_message)
                .positiveText(R.string.rate_button)
                .negativeText(R.string.no_thanks_button)
                .neutralText(R.string.later_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The app is marked rated before the store opens, so the mark holds even
                        // if no store can be started.
                        editor.putBoolean("rated", true).apply();
                        openStore("market://details?id=" + activity.getPackageName(),
                                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        editor.putBoolean("rated", true).apply();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Later has no handler of its own; this reset is all it does.
                        editor.putInt("launchCount", 0).apply();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Tells of the developer's new app once; its button opens the developer's page in the store.
     */
    public static void showNewAppDialog() {
        // The flag is cleared before the dialog shows, so the note appears once even if it is
        // closed without a button.
        editor.putBoolean("new_app", false).apply();
        new MaterialDialog.Builder(activity)
                .title(R.string.new_app_dialog_title)
                .content(R.string.new_app_dialog_message)
                .positiveText(R.string.new_app_dialog_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openStore("market://search?q=pub:Example Developer",
                                "http://play.google.com/store/search?q=pub:Example Developer");
                    }
                })
                .show();
    }

    /**
     * Says why the storage is needed and asks for it; a grant lets the hash field open the chooser.
     */
    public static void showPermissionDialog() {
        new MaterialDialog.Builder(activity)
                .title(R.string.permission_dialog_title)
                .content(R.string.permission_dialog_message)
                .positiveText(R.string.permission_dialog_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The answer arrives later through Assent's callback; 69 is the request
                        // code, and the tests pass the same code to onRequestPermissionsResult.
                        Assent.requestPermissions(new AssentCallback() {
                            @Override
                            public void onPermissionResult(PermissionResultSet result) {
                                // A refusal leaves the flag and the hint as they were.
                                if (result.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    MainActivity.storagePermissionGranted = true;
                                    MainActivity.editTextHash.setHint(R.string.hash_hint);
                                }
                            }
                        }, 69, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                })
                .show();
    }
}
