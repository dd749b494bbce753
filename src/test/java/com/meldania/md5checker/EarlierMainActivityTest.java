/*
 * Drives the earlier MainActivity through one session: the rate prompt at the stored launch count,
 * picking a file from external storage, seeing its MD5, matching an uppercase expected hash,
 * copying by long press, an unreadable file, and the settings menu. AsyncTasks run inline and the
 * main looper is idled by hand, so each step finishes before its assertion.
 */
package com.meldania.md5checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.meldania.md5checker.activities.SettingsActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

/** The earlier main screen, kept beside the launcher one. */
@RunWith(RobolectricTestRunner.class)
public class EarlierMainActivityTest {

    @Test
    public void earlierMainScreenPromptsHashesComparesCopiesAndOpensSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        byte[] bytes = {0, 1, 2, 3, 4};
        Files.write(new File(Environment.getExternalStorageDirectory(), "image.bin").toPath(), bytes);
        // BigInteger with signum 1 reads the digest as positive, and %032x pads to 32 hex digits,
        // so a digest that starts with zero bytes keeps its leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // firstTime false skips first-launch setup, and a stored count of 4 is the one at which
        // this start shows the rate prompt.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("firstTime", false).putInt("launchCount", 4).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.rate_dialog_title), rate.getTitleView().getText().toString());
        // No thanks closes the prompt and marks the app rated.
        rate.getActionButton(DialogAction.NEGATIVE).performClick();

        MaterialEditText hash = activity.findViewById(R.id.edit_Text);
        hash.performClick();
        // Runs the posted work so the chooser is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals("image.bin")) files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
        // One simulated second lets the hashing post its result into the field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(md5, hash.getText().toString());

        ((MaterialEditText) activity.findViewById(R.id.edit_Text2)).setText(md5.toUpperCase());
        // The expected field holds the uppercase form, so the match colour shows that the
        // comparison ignores case.
        assertEquals(activity.getResources().getColor(R.color.md5_match), hash.getCurrentTextColor());
        hash.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(md5, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A file that can't be read shows no hash, and no earlier one.
        hash.performClick();
        // Calls the selection handler directly, with no chooser and a file that does not exist.
        activity.onFileSelection(null, new File(Environment.getExternalStorageDirectory(), "gone.bin"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", hash.getText().toString());
        // Black here, even though the expected field still holds the hash.
        assertEquals(activity.getResources().getColor(R.color.colorBlack), hash.getCurrentTextColor());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
