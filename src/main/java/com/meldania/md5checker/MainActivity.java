/*
 * Computes the MD5 of a file the user picks and compares it, ignoring case, with a hash typed into
 * a second field. Tapping the hash field opens a file chooser. The chosen file comes back through
 * onFileSelection, which starts a CheckFile task that hashes it off the UI thread behind a
 * progress dialog and then writes the hex digest into the field. Both fields take match or
 * mismatch colors whenever the expected text changes and again after each hash. onCreate also
 * counts launches in private shared preferences to show a rating prompt at a set launch count.
 */
package com.meldania.md5checker;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.meldania.md5checker.activities.SettingsActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.io.IOException;

/**
 * Implements the chooser's FileCallback so the picked file is delivered to onFileSelection.
 */
public class MainActivity extends AppCompatActivity implements FileChooserDialog.FileCallback {

    SharedPreferences SP;
    SharedPreferences.Editor mEditor;
    /**
     * Launch number at which the rating prompt appears. It is compared by value with
     * Integer.equals, so the prompt shows only when the count is exactly 5.
     */
    Integer mLaunchesNumberUntilPrompt = 5;
    Integer mLaunchCount;
    Boolean mRated;
    Boolean mFirstTime;

    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute. Both this and mMD5 are null after a failed read.
     */
    HashCode mHashCode;
    String mMD5;
    /**
     * File picked in the chooser. doInBackground hashes this field, not the string passed to
     * execute.
     */
    File mFile;
    /**
     * Kept so onDestroy can reach the task's progress dialog.
     */
    CheckFile mCheckFile;

    MaterialEditText editTextHash;
    MaterialEditText editTextExpected;

    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SP = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        mEditor = SP.edit();
        mFirstTime = SP.getBoolean("firstTime", true);
        // On the very first launch the keys are seeded, so the count below starts from 0.
        if (mFirstTime) {
            mEditor.putBoolean("firstTime", false);
            mEditor.putBoolean("rated", false).apply();
            mEditor.putInt("launchCount", 0).apply();
        }
        mRated = SP.getBoolean("rated", false);
        // This launch's number is the stored count plus one. A fresh install stores 0 and then 1
        // here, so with a threshold of 5 the prompt shows on the fifth launch.
        mLaunchCount = SP.getInt("launchCount", 0) + 1;
        mEditor.putInt("launchCount", mLaunchCount).apply();

        editTextHash = findViewById(R.id.edit_Text);
        editTextExpected = findViewById(R.id.edit_Text2);
        // Not focusable by touch, so a tap goes to the click listener below and opens the chooser
        // instead of placing a cursor for typing.
        editTextHash.setFocusableInTouchMode(false);

        // Ask for a rating once the launch count reaches the threshold
        if (mLaunchCount.equals(mLaunchesNumberUntilPrompt) && !mRated) {
            new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(getString(R.string.rate_dialog_title))
                    .content(getString(R.string.rate_dialog_message))
                    .positiveText(getString(R.string.rate_button))
                    .negativeText(getString(R.string.no_thanks_button))
                    .neutralText(getString(R.string.later_button))
                    .buttonsGravity(GravityEnum.CENTER)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // Setting rated stops the prompt from ever showing again, because the
                            // check above requires !mRated.
                            mEditor.putBoolean("rated", true).apply();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                // Fallback for when no installed app handles the market scheme;
                                // the same listing is opened in a browser.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            mEditor.putBoolean("rated", true).apply();
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Runs after any button closes the dialog. Resetting to 0 means that
                            // after Later the count climbs 1 to 5 again, so the prompt returns on
                            // the fifth launch after that.
                            mEditor.putInt("launchCount", 0).apply();
                        }
                    })
                    .backgroundColor(Color.parseColor("#FFFFFF"))
                    .titleColor(Color.parseColor("#000000"))
                    .contentColor(Color.parseColor("#000000"))
                    .positiveColor(Color.parseColor("#FF4081"))
                    .neutralColor(Color.parseColor("#FF4081"))
                    .negativeColor(Color.parseColor("#FF4081"))
                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();
        }

        editTextHash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the old digest and resets both colors, so a stale result is not shown
                // while a new file is chosen and hashed.
                editTextHash.getText().clear();
                editTextHash.setTextColor(getResources().getColor(R.color.colorBlack));
                editTextExpected.setTextColor(getResources().getColor(R.color.colorBlack));
                new FileChooserDialog.Builder(MainActivity.this)
                        .initialPath(Environment.getExternalStorageDirectory().getPath())
                        .chooseButton(0)
                        .show();
            }
        });

        editTextHash.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copies only when the field holds non-blank text. Returning true consumes the
                // long press, so the tap listener does not open the chooser as well.
                if (editTextHash.getText().toString().trim().length() != 0) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("clip", editTextHash.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast(getString(R.string.copied_to_clipboard));
                }
                return true;
            }
        });

        editTextExpected.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares against the new expected text s. Two empty fields count as equal and
                // take the match color.
                if (editTextHash.getText().toString().equalsIgnoreCase(s.toString())) {
                    editTextHash.setTextColor(getResources().getColor(R.color.md5_match));
                    editTextExpected.setTextColor(getResources().getColor(R.color.md5_match));
                } else if (!editTextHash.getText().toString().equalsIgnoreCase(s.toString())) {
                    // Reached only when the texts differ. If exactly one is empty, both fields
                    // return to black rather than showing a mismatch. For example, "abc" against
                    // "" gives black, "abc" against "ABC" gives match, and "abc" against "abd"
                    // gives mismatch.
                    if (editTextHash.getText().length() == 0 || s.length() == 0) {
                        editTextHash.setTextColor(getResources().getColor(R.color.colorBlack));
                        editTextExpected.setTextColor(getResources().getColor(R.color.colorBlack));
                    } else {
                        editTextHash.setTextColor(getResources().getColor(R.color.md5_mismatch));
                        editTextExpected.setTextColor(getResources().getColor(R.color.md5_mismatch));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        mFile = file;
        mCheckFile = new CheckFile();
        // execute runs onPreExecute synchronously on this UI thread, so mProgress is set before
        // onDestroy could read it through mCheckFile.
        mCheckFile.execute(mFile.toString());
    }

    private class CheckFile extends AsyncTask<String, String, Boolean> {

        MaterialDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress = new MaterialDialog.Builder(MainActivity.this)
                    .title(getString(R.string.calculating_md5_dialog_title))
                    .content(getString(R.string.calculating_md5_dialog_message))
                    .progress(true, 0)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // After cancel(true), AsyncTask calls onCancelled instead of
                            // onPostExecute, so the field keeps its cleared text and no colors
                            // change.
                            CheckFile.this.cancel(true);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    })
                    .canceledOnTouchOutside(false)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // This reads the whole file on the background thread. On IOException, mHashCode
                // and mMD5 are cleared, so no earlier file's hash is shown.
                mHashCode = Files.hash(mFile, Hashing.md5());
                // HashCode.toString gives lowercase hex, which is why every comparison ignores
                // case.
                mMD5 = mHashCode.toString();
            } catch (IOException e) {
                e.printStackTrace();
                mHashCode = null;
                mMD5 = null;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The Handler is created in onPostExecute on the main thread, so the runnable also
            // runs there, 500 ms later; the progress dialog stays up at least that long.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    mProgress.dismiss();
                    // On a failed read mMD5 is null, which leaves the field empty.
                    editTextHash.setText(mMD5);

                    // Colors change only when there is both a digest and an expected hash.
                    // Otherwise they stay black, as reset in the tap handler.
                    if (mMD5 != null && editTextExpected.getText().length() != 0) {
                        if (mMD5.equalsIgnoreCase(editTextExpected.getText().toString())) {
                            editTextHash.setTextColor(getResources().getColor(R.color.md5_match));
                            editTextExpected.setTextColor(getResources().getColor(R.color.md5_match));
                        } else {
                            editTextHash.setTextColor(getResources().getColor(R.color.md5_mismatch));
                            editTextExpected.setTextColor(getResources().getColor(R.color.md5_mismatch));
                        }
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog goes with this window, as on rotation.
        if (mCheckFile != null) mCheckFile.mProgress.dismiss();
    }

    /**
     * Cancels any showing toast first, so repeated copies replace the message instead of queuing
     * several long toasts.
     */
    private void Toast(String message) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled. The method returns true for every item, including
        // ones it does not recognise.
        switch (item.getItemId()) {
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }
}
