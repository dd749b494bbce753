/*
 * Adds a log tag, one app-wide billing helper, a long snackbar and the default locale's currency
 * symbol to the shared statics of Utils; every member is static, so callers never need an
 * instance.
 */
package com.meldania.md5checker;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.meldania.md5checker.core.billing.BillingHelper;

import java.util.Currency;
import java.util.Locale;

/**
 * The settings screen's name for the app's globals: activity, init() and showToast() are Utils'.
 */
public class AppGlobals extends Utils {

    public static final String TAG = "MD5Checker";

    public static BillingHelper billingHelper;

    public static void showSnackbar(Activity activity, int viewId, String message) {
        Snackbar.make(activity.findViewById(viewId), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The currency symbol of the device's locale, which follows each donation amount.
     */
    public static String getPrice() {
        // The symbol belongs to the currency of the default locale's country, not to any price
        // from the store.
        return Currency.getInstance(Locale.getDefault()).getSymbol();
    }
}
