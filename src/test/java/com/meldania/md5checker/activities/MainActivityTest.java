/*
 * Robolectric tests of the launcher MainActivity and its shared preferences file: launch counting,
 * the rate and new-app prompts, picking and hashing a file, the storage permission flow, hash
 * comparison colours, input filtering, copying, and the clear button's layout changes. Where
 * launch state matters, a test seeds the preferences through startAfter before starting the
 * activity with setup. It then advances the main looper with idle, so animations, posted work and
 * hashing finish before the assertions. missingStore changes the package manager so the store
 * fallback can be seen.
 */
package com.meldania.md5checker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.meldania.md5checker.R;
import com.meldania.md5checker.core.CustomRelativeLayout;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // The flag is static and outlives each activity, so it is set again before every test.
        MainActivity.storagePermissionGranted = true;
        // AsyncTask work runs inline rather than on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startAfter(int launches, boolean rated, boolean newApp) {
        // firstTime false skips first-launch seeding, so the stored count is used as it stands.
        prefs.edit().putBoolean("firstTime", false).putInt("launchCount", launches)
                .putBoolean("rated", rated).putBoolean("new_app", newApp).commit();
        return start();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(AlertDialog dialog, String entry) {
        ListView list = dialog.getListView();
        // Clicks every row whose text equals entry, passing a null view.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(entry)) list.performItemClick(null, i, i);
    }

    private static void press(DialogAction button) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(button).performClick();
        // idle(0) runs what is already posted without moving the clock.
        idle(0);
    }

    private String startedData() {
        // Reads and removes the next intent the app started and gives its data URI as text.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /** No store app: only a browser opens links. */
    static void missingStore(Application app) {
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // checkActivities makes startActivity throw ActivityNotFoundException for any intent that
        // nothing resolves, so the market: link fails and only http and https links open.
        shadowOf(app).checkActivities(true);
    }

    @Test
    public void firstLaunchSeedsTheCountersAndEachLaunchCounts() {
        // One start from empty preferences sets firstTime and rated to false and counts this
        // launch as 1.
        start();
        assertFalse(prefs.getBoolean("firstTime", true));
        assertFalse(prefs.getBoolean("rated", true));
        assertEquals(1, prefs.getInt("launchCount", 0));
        start();
        assertEquals(2, prefs.getInt("launchCount", 0));
    }

    @Test
    public void pickedFileIsHashed() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "downloads");
        folder.mkdirs();
        byte[] bytes = "the file's bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "file.iso").toPath(), bytes);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));

        MainActivity activity = start();
        activity.findViewById(R.id.edit_Text).performClick();
        // FileBrowser lists folders with a trailing slash.
        click((AlertDialog) ShadowDialog.getLatestDialog(), "downloads/");
        AlertDialog folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // downloads has a parent, so ".." comes first.
        assertEquals("..", folderDialog.getListView().getItemAtPosition(0));
        click(folderDialog, "file.iso");
        // The latest dialog stays up until the clock moves; after a simulated second the hash is
        // in the field and that dialog is gone.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(1000);
        assertEquals(md5, ((MaterialEditText) activity.findViewById(R.id.edit_Text)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A file that is gone when it is read shows no hash, and no earlier one.
        MaterialEditText hash = activity.findViewById(R.id.edit_Text);
        ((MaterialEditText) activity.findViewById(R.id.edit_Text2)).setText(md5);
        // The expected field holds the hash, so an empty hash field counts as a mismatch and shows
        // the mismatch colour.
        File gone = new File(folder, "gone.iso");
        Files.write(gone.toPath(), bytes);
        hash.performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), "downloads/");
        // The file is deleted after its row is listed but before it is picked, so the read fails.
        gone.delete();
        click((AlertDialog) ShadowDialog.getLatestDialog(), "gone.iso");
        idle(1000);
        assertEquals("", hash.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.md5_mismatch), hash.getCurrentTextColor());
    }

    @Test
    public void storagePermissionRefusedThenGranted() {
        MainActivity activity = start();
        MaterialEditText hash = activity.findViewById(R.id.edit_Text);
        // Without the system grant, the hash field starts with the permission hint, even though
        // setUp set the static flag.
        assertEquals(activity.getString(R.string.permission_needed), hash.getHint().toString());
        // Refused first, then granted; each round opens the permission dialog from the field and
        // answers with the request code 69 that showPermissionDialog uses.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            hash.performClick();
            press(DialogAction.POSITIVE);
            // The shadow grant comes before the result, so a check of the permission agrees with
            // the answer.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(STORAGE);
            activity.onRequestPermissionsResult(69, new String[]{STORAGE}, new int[]{result});
            assertEquals(result == PackageManager.PERMISSION_GRANTED, MainActivity.storagePermissionGranted);
        }
        assertEquals(activity.getString(R.string.hash_hint), hash.getHint().toString());
        hash.performClick();
        // Once access is granted, a click opens the file chooser's AlertDialog instead of the
        // permission dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void expectedHashColoursBothFields() {
        MainActivity activity = start();
        MaterialEditText hash = activity.findViewById(R.id.edit_Text);
        MaterialEditText expected = activity.findViewById(R.id.edit_Text2);
        // A hash equal to the expected one ignoring case gives both fields the match colour; a
        // prefix gives the mismatch colour; an empty expected field resets both to black.
        hash.setText("9e107d9d372bb6826bd81d3542a419d6");
        expected.setText("9E107D9D372BB6826BD81D3542A419D6");
        assertEquals(activity.getResources().getColor(R.color.md5_match), hash.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.md5_match), expected.getCurrentTextColor());
        expected.setText("9e107d");
        assertEquals(activity.getResources().getColor(R.color.md5_mismatch), hash.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.md5_mismatch), expected.getCurrentTextColor());
        expected.setText("");
        assertEquals(Color.BLACK, hash.getCurrentTextColor());
        assertEquals(Color.BLACK, expected.getCurrentTextColor());
    }

    @Test
    public void inputWithAnythingButLettersAndDigitsIsRefusedWhole() {
        MaterialEditText expected = start().findViewById(R.id.edit_Text2);
        expected.setText("abc");
        // The field keeps abc, not abcde, so the spaced append is dropped rather than stripped
        // down to its letters.
        expected.getText().append("d e");
        assertEquals("abc", expected.getText().toString());
        expected.getText().append("de");
        assertEquals("abcde", expected.getText().toString());
    }

    @Test
    public void longPressCopiesTheHash() {
        MainActivity activity = start();
        MaterialEditText hash = activity.findViewById(R.id.edit_Text);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        hash.performLongClick();
        // An empty field copies nothing and shows no toast.
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(ShadowToast.getLatestToast());
        hash.setText("9e107d9d372bb6826bd81d3542a419d6");
        hash.performLongClick();
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expectedFieldNarrowsForTheClearButtonAndWidensBack() {
        MainActivity activity = start();
        MaterialEditText expected = activity.findViewById(R.id.edit_Text2);
        View clear = activity.findViewById(R.id.clear_button);
        CustomRelativeLayout root = activity.findViewById(R.id.rootLayout);
        // Width measured before any touch, as the width the field must return to.
        int fullWidth = expected.getMeasuredWidth();
        Runnable touch = () -> {
            // A touch shows the clear button and narrows the field; 600 simulated ms let the
            // change finish.
            expected.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            idle(600);
            assertEquals(View.VISIBLE, clear.getVisibility());
            assertTrue(expected.getWidth() < fullWidth);
        };
        Runnable widened = () -> {
            idle(600);
            assertEquals(View.GONE, clear.getVisibility());
            assertEquals(fullWidth, expected.getWidth());
        };

        // The same touch is followed by three ways of closing: the clear button, which also
        // empties the text, the keyboard's done action, and back.
        touch.run();
        expected.setText("abc");
        clear.performClick();
        assertEquals("", expected.getText().toString());
        widened.run();

        touch.run();
        expected.onEditorAction(EditorInfo.IME_ACTION_DONE);
        widened.run();

        touch.run();
        // With the keyboard marked visible, back goes through the root layout to the activity and
        // only widens the field; with the keyboard hidden, back finishes the activity.
        activity.keyboardVisible = true;
        root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        widened.run();
        activity.keyboardVisible = false;
        root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptOpensTheStoreAndMarksRated() {
        // Stored count 4, unrated, no new-app flag: the rate prompt is the latest dialog.
        startAfter(4, false, false);
        press(DialogAction.POSITIVE);
        // Without checkActivities every intent counts as started, so the market: link is the one
        // recorded.
        assertEquals("market://details?id=" + app.getPackageName(), startedData());
        assertTrue(prefs.getBoolean("rated", false));
        assertEquals(0, prefs.getInt("launchCount", -1));
    }

    @Test
    public void ratePromptNoThanksLaterAndNoStoreApp() {
        startAfter(4, false, false);
        // Later leaves the app unrated but still resets the count.
        press(DialogAction.NEUTRAL);
        assertFalse(prefs.getBoolean("rated", false));
        assertEquals(0, prefs.getInt("launchCount", -1));
        startAfter(4, false, false);
        press(DialogAction.NEGATIVE);
        assertTrue(prefs.getBoolean("rated", false));
        // After missingStore the market: link throws, so openStore starts the web page instead.
        missingStore(app);
        startAfter(4, false, false);
        press(DialogAction.POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), startedData());
    }

    @Test
    public void newAppNoteShowsOnceAtTheThirdLaunch() {
        // A stored count of 2 with new_app set shows the new-app note.
        startAfter(2, false, true);
        assertEquals(app.getString(R.string.new_app_dialog_title), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // The flag is already false before any button is pressed, since the dialog clears it when
        // shown.
        assertFalse(prefs.getBoolean("new_app", true));
        press(DialogAction.POSITIVE);
        assertEquals("market://search?q=pub:Example Developer", startedData());
    }

    @Test
    public void eachPromptShowsOnlyAtItsLaunch() {
        // Each row is {stored launchCount, rated, new_app}, and none of these starts adds a
        // dialog: rated blocks the rate prompt at 4, new_app false blocks the note at 2, and 3 and
        // 5 are neither prompt's count.
        int[][] cases = {{4, 1, 1}, {2, 1, 0}, {3, 0, 1}, {5, 0, 1}};
        for (int[] launch : cases) {
            int shown = ShadowDialog.getShownDialogs().size();
            startAfter(launch[0], launch[1] == 1, launch[2] == 1);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
        // At count 4 with both prompts eligible, the latest dialog is the rate prompt.
        startAfter(4, false, true);
        assertEquals(app.getString(R.string.rate_dialog_title), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void settingsItemOpensSettings() {
        MainActivity activity = start();
        // The menu item starts SettingsActivity, which is read back from the next started intent.
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
