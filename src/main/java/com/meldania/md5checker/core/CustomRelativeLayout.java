/*
 * Root layout that routes the back key to a stored activity before the input method can consume
 * it.
 */
package com.meldania.md5checker.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * The main screen's root. While the soft keyboard is up, the keyboard takes the back key before
 * the activity sees it, so this layout hands the key to the activity's onBackPressed first.
 */
public class CustomRelativeLayout extends RelativeLayout {

    /**
     * Static, so one activity serves every instance; the latest setActivity call wins.
     */
    private static Activity activity;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called before setContentView, so the layout knows whom to hand the back key to.
     */
    public static void setActivity(Activity activity) {
        CustomRelativeLayout.activity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Both the down and the up events are consumed so neither reaches the keyboard, but
        // onBackPressed runs once, on the up; with no activity set, the key takes the normal path.
        if (activity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) activity.onBackPressed();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
