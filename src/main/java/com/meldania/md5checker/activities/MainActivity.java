/*
 * Computes the MD5 digest of a file the user picks and compares it with a hash the user types.
 * Tapping the top field opens a FileBrowser chooser. Its onFileSelected callback starts Md5Task,
 * which hashes the file off the main thread, writes the hex into the top field and colours both
 * fields by the comparison. Touching the expected-hash field narrows it to make room for a clear
 * button, and emptying it widens it back; panelState, expandedWidth, widthSaved and
 * keyboardVisible are shared by the touch, Back, editor, layout and clear handlers. Startup counts
 * launches in shared preferences to decide whether to show the rate and new-app dialogs.
 */
package com.meldania.md5checker.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.assent.Assent;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.ionicons_typeface_library.Ionicons;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.meldania.md5checker.R;
import com.meldania.md5checker.Utils;
import com.meldania.md5checker.Utils.Dimension;
import com.meldania.md5checker.Utils.PanelState;
import com.meldania.md5checker.core.CustomRelativeLayout;
import com.meldania.md5checker.core.FileBrowser;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.io.IOException;

/**
 * Receives chosen files through FileBrowser.FileListener. The two edit fields are static, and each
 * onCreate reassigns them to the views of the layout it just inflated.
 */
public class MainActivity extends AppCompatActivity implements FileBrowser.FileListener{

    /**
     * Starts true and is set false in onCreate only on API 23 and later when write-storage
     * permission is missing. While it is false, tapping the hash field shows the permission dialog
     * instead of the chooser.
     */
    public static Boolean storagePermissionGranted = true;
    InputMethodManager inputMethodManager;
    /**
     * EXPANDED means the expected field has its full width and the clear button is hidden. The
     * value changes only when a resize animation ends, so during the 500 ms animation it still
     * holds the old state.
     */
    PanelState panelState = PanelState.EXPANDED;
    /**
     * Full width of the expected field, captured on the first touch-down before any shrink;
     * collapsing targets this width minus computeButtonWidth().
     */
    Integer expandedWidth = 0;
    /**
     * Set by the global layout listener. Back and the clear button read it to decide between
     * hiding the keyboard, widening the field or leaving.
     */
    Boolean keyboardVisible = false;
    Boolean widthSaved = false;
    Integer launchCountThreshold = 5; //rate dialog is shown at this startup count if the app has not been rated yet
    Integer launchCount, mismatchColor, matchColor;
    File selectedFile;
    HashCode hashResult;
    Md5Task md5Task;
    public static MaterialEditText editTextHash, editTextExpected;
    ImageButton clearButton;
    String fileHash;
    Boolean firstTime, rated, newApp;
    View rootLayout;

    /**
     * Grows the field by one button width from its current measured width. For example, with
     * expandedWidth 960 and a 113 px button, the collapsed field at 847 animates back to 960.
     */
    private void expandEditText() {
        animateSize(editTextExpected, Dimension.WIDTH, editTextExpected.getMeasuredWidth() + computeButtonWidth(), PanelState.EXPANDED);
        clearButton.setVisibility(View.GONE);
    }

    /**
     * Animates one layout dimension from the view's measured size to finalValue over 500 ms by
     * rewriting its LayoutParams on every frame. panelState takes the new state only in
     * onAnimationEnd.
     */
    private void animateSize(final View view, final Dimension dimension, Integer finalValue, final PanelState state) {
        ValueAnimator animator = ValueAnimator.ofInt((dimension == Dimension.HEIGHT ? view.getMeasuredHeight() : view.getMeasuredWidth()), finalValue);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (dimension == Dimension.HEIGHT)
                    layoutParams.height = value;
                else
                    layoutParams.width = value;
                // Reassigning the params makes the view request a new layout; changing the shared
                // params object alone would not resize it on screen.
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after a cancel, so the state is still
                // recorded if the animation is stopped.
                panelState = state;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Clear button width as 10.5% of the display width in pixels, rounded: a 1080 px wide display
     * gives round(113.4) = 113.
     */
    private Integer computeButtonWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) Math.round(metrics.widthPixels * 0.105);
    }

    /***************** FILE CHOOSER *************************************/

    @Override
    public void onFileSelected(FileBrowser chooser, File file) {
        // Md5Task hashes the file read from this field, so it must be set before execute is
        // called.
        selectedFile = file;
        // Each selection replaces the task reference, so onDestroy can only reach the dialog of
        // the latest task.
        md5Task = new Md5Task();
        md5Task.execute(selectedFile.toString());
    }

    /**
     * Hashes in the background and shows the outcome on the main thread. The digest travels
     * through the activity fields hashResult and fileHash.
     */
    private class Md5Task extends AsyncTask<String, Integer, Boolean> {
        /**
         * Created in onPreExecute and dismissed either by showResult's delayed runnable or by
         * onDestroy.
         */
        MaterialDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            return calculateHash(params);
        }

        /**
         * Runs on the worker thread and reads the whole file through Guava's Files.hash with the
         * MD5 function.
         */
        protected Boolean calculateHash(String... params) {
            try {
                // The HashCode and its lowercase hex text are stored in fields that showResult
                // reads on the main thread; a file that can't be read clears them.
                hashResult = Files.hash(selectedFile, Hashing.md5());
                fileHash = hashResult.toString();
            } catch (IOException e) {
                e.printStackTrace();
                hashResult = null;
                fileHash = null;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indeterminate dialog can be cancelled with Back but not by a touch outside it.
            // cancel(true) marks the task cancelled, so AsyncTask calls onCancelled instead of
            // onPostExecute and no result is written.
            progressDialog = new MaterialDialog.Builder(MainActivity.this)
                    .title(getString(R.string.calculating_md5_dialog_title))
                    .content(getString(R.string.calculating_md5_dialog_message))
                    .progress(true, 0)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Md5Task.this.cancel(true);
                            dialogInterface.dismiss();
                        }
                    })
                    .canceledOnTouchOutside(false)
                    .show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Called by AsyncTask on the main thread once doInBackground returns.
            showResult(result);
        }

        protected void showResult(Boolean result) {
            super.onPostExecute(result);
            // The Handler is created on the main thread and posts to its looper. The 500 ms delay
            // keeps the progress dialog on screen that long after hashing ends.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    // A null fileHash from a failed read leaves the field empty.
                    editTextHash.setText(fileHash);
                    // An empty expected field leaves the colours unchanged; a missing hash
                    // shows as a mismatch.
                    if (editTextExpected.getText().length() != 0) {
                        // equalsIgnoreCase lets an uppercase expected hash match Guava's lowercase
                        // hex output.
                        if (editTextExpected.getText().toString().equalsIgnoreCase(fileHash)) {

                            editTextHash.setTextColor(matchColor);
                            editTextExpected.setTextColor(matchColor);
                        } else {
                            editTextHash.setTextColor(mismatchColor);
                            editTextExpected.setTextColor(mismatchColor);
                        }
                    }
                }
            }, 500);
        }

    }

    @Override
    public void onBackPressed() {
        // With the keyboard up, Back only hides it, and also widens the field if the field is
        // empty; otherwise Back goes to the activity as usual.
        if (keyboardVisible) {
            if (editTextExpected.getText().toString().equals("")) {
                inputMethodManager.hideSoftInputFromWindow(editTextExpected.getWindowToken(), 0);
                expandEditText();
            }
            else {
                inputMethodManager.hideSoftInputFromWindow(editTextExpected.getWindowToken(), 0);
            }
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before init and again on every resume, so the static reference follows the activity
        // that is currently showing.
        Utils.activity = this;
        Utils.init();

        Assent.setActivity(this,this);

        CustomRelativeLayout.setActivity(this);

        setContentView(R.layout.activity_main);

        // On the first run the flags are written and launchCount is reset to 0, so this launch is
        // counted as 1 below. firstTime=false is saved by the apply() on the next line because
        // both go through the same Utils.editor.
        firstTime = Utils.prefs.getBoolean("firstTime", true);
        if (firstTime) {
            Utils.editor.putBoolean("firstTime", false);
            Utils.editor.putBoolean("rated", false).apply();
            Utils.editor.putInt("launchCount", 0).apply();
        }
        rated = Utils.prefs.getBoolean("rated", false);
        newApp = Utils.prefs.getBoolean("new_app", true);

        // The count is incremented and saved before the dialog checks. The rate dialog appears on
        // exactly the fifth launch, and only if rated is still false.
        launchCount = Utils.prefs.getInt("launchCount", 0) + 1;
        Utils.editor.putInt("launchCount", launchCount).apply();

        rootLayout = findViewById(R.id.rootLayout);
        editTextHash = findViewById(R.id.edit_Text);
        // Not focusable in touch mode, so taps arrive as clicks that open the chooser instead of
        // raising the keyboard.
        editTextHash.setFocusableInTouchMode(false);
        editTextExpected = findViewById(R.id.edit_Text2);
        // The filter rejects a whole insert if it has any character that is not a letter or digit,
        // so pasting a hash that contains a space or a dash inserts nothing.
        editTextExpected.setFilters(new InputFilter[]{digitsFilter});
        clearButton = findViewById(R.id.clear_button);
        IconicsDrawable clearIcon = new IconicsDrawable(this).icon(Ionicons.Icon.ion_android_cancel).actionBar().color(Color.BLACK).sizeDp(30);
        clearButton.setBackground(clearIcon);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runtime permissions exist only from API 23; older devices keep the default true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Assent.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                storagePermissionGranted = false;
                editTextHash.setHint(getString(R.string.permission_needed));
            }
        }

        matchColor = ContextCompat.getColor(MainActivity.this, R.color.md5_match);

        mismatchColor = ContextCompat.getColor(MainActivity.this, R.color.md5_mismatch);

        if (launchCount.equals(launchCountThreshold) && !rated)
            Utils.showRateDialog();

        // Shown on exactly the third launch, and only while the new_app preference is still true.
        if (launchCount.equals(3) && newApp) {
            Utils.showNewAppDialog();
        }

        editTextHash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the previous hash before browsing. Afterwards an empty, collapsed
                // expected field is widened back, so the half-finished edit closes.
                if (MainActivity.storagePermissionGranted) {
                    editTextHash.getText().clear();
                    new FileBrowser.FileChooser(MainActivity.this)
                            .setStartPath(Environment.getExternalStorageDirectory().getPath()).show();
                }
                else Utils.showPermissionDialog();
                if (editTextExpected.getText().toString().equals("") && panelState == PanelState.COLLAPSED) {
                    expandEditText();
                }
            }
        });

        editTextHash.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copies only when a hash is present. The listener returns true either way, so a
                // long press never falls through to the click listener.
                if (editTextHash.getText().toString().length() != 0) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("clip", editTextHash.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Utils.showToast(MainActivity.this, getString(R.string.copied_to_clipboard));
                }
                return true;
            }
        });

        // Returns false so the EditText still handles the touch and takes focus. Collapse starts
        // on any touch-down while not COLLAPSED, including during an expand animation, because
        // panelState changes only when an animation ends.
        editTextExpected.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The width is captured once per instance, on the first touch, while the field
                    // is still full width; onDestroy clears the flag.
                    if (!widthSaved) {
                        expandedWidth = editTextExpected.getMeasuredWidth();
                        widthSaved = true;
                    }
                    if (panelState != PanelState.COLLAPSED) {
                        animateSize(editTextExpected, Dimension.WIDTH, expandedWidth - computeButtonWidth(), PanelState.COLLAPSED);
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });

        editTextExpected.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Handles both a hardware Enter key event and the IME Done action. Returning false
                // keeps the default handling, such as hiding the keyboard.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (editTextExpected.getText().toString().equals("")) {
                        expandEditText();
                    }
                }
                return false;
            }
        });

        editTextExpected.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // When the text becomes empty, by typing or by the clear button, this runs the
                // clear button's click, which widens the field unless the keyboard is up, and
                // resets both colours to black.
                if (charSequence.length() == 0) {
                    clearButton.performClick();
                    editTextHash.setTextColor(Color.BLACK);
                    editTextExpected.setTextColor(Color.BLACK);
                }
                else {
                    // Compared on every keystroke, so a partial entry shows the mismatch colour
                    // until the full hash matches.
                    if (editTextHash.getText().toString().equalsIgnoreCase(charSequence.toString())) {
                        editTextHash.setTextColor(matchColor);
                        editTextExpected.setTextColor(matchColor);
                    }
                    else {
                        editTextHash.setTextColor(mismatchColor);
                        editTextExpected.setTextColor(mismatchColor);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keyboard counts as visible when it covers more than 15% of the screen while the field is collapsed
                Rect r = new Rect();
                // r.bottom is the lower edge of the visible window area, and the gap below it is
                // taken as the keyboard height. For example, a 1920 px root with r.bottom 1100
                // gives 820 px, above the 288 px threshold.
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                keyboardVisible = keypadHeight > screenHeight * 0.15 && panelState == PanelState.COLLAPSED;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextExpected.getText().clear();
                // While the keyboard is up the field stays narrow so typing can go on; Back or
                // Done widens it later if it is empty.
                if (!keyboardVisible) expandEditText();
            }
        });

    }

    // only letters and digits are accepted
    private InputFilter digitsFilter = new InputFilter() {
        // Returning "" drops the whole inserted range, and returning null accepts it unchanged.
        // dest is not checked, so only new input is filtered.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Replaces the settings item's icon with a white 35 dp icon-font drawable.
        IconicsDrawable optionIcon = new IconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_settings).actionBar().color(Color.WHITE).sizeDp(35);
        menu.findItem(R.id.settings).setIcon(optionIcon);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog goes with this window, as on rotation; the hash still shows in the
        // new one.
        if (md5Task != null) md5Task.progressDialog.dismiss();
        // Puts the panel back in its starting state: full width, with the width not yet captured.
        panelState = PanelState.EXPANDED;
        widthSaved = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Only the settings item is handled, and every item is reported as consumed by returning
        // true.
        switch (item.getItemId()) {
            case R.id.settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            break ;

        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Assent's activity is released only when the activity is finishing, not when it is paused
        // for other reasons; onResume sets it again.
        if (isFinishing()) Assent.setActivity(this, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to Assent so its permission callbacks can run.
        Assent.handleResult(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.activity = this;
        Utils.init();
        Assent.setActivity(this, this);
    }
}
