/*
 * Drives the settings screen under Robolectric: each test builds the activity, clicks a preference
 * by its key, runs the main looper so the resulting bottom sheet is shown, then taps a row and
 * checks the intent, toast or snackbar that follows. The helpers share the activity, its
 * preference fragment and the application's shadow, from which started intents are read one at a
 * time in the order they were started. The billing tests depend on the static paid flag of
 * InAppBillingService, which tearDown clears so a passing purchase cannot leak into the next test.
 */
package com.meldania.md5checker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.design.widget.BottomSheetDialog;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.meldania.md5checker.AppGlobals;
import com.meldania.md5checker.R;
import com.meldania.md5checker.core.billing.BillingHelper;
import com.meldania.md5checker.core.billing.IabResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Every helper that finds preferences relies on the fragment sitting in R.id.frame_layout
        // once setup() has run.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @After
    public void tearDown() {
        InAppBillingService.setPaid(false);
    }

    private BottomSheetDialog open(String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        // Idling runs the posted work so the sheet is shown before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    private void tap(BottomSheetDialog sheet, int row) {
        sheet.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Each call takes the oldest started intent not yet read, so right after a tap it returns
        // that tap's intent, or null if nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private String snackbar() {
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void buildNumberIsShown() {
        assertEquals("3.4", fragment.findPreference("build_number").getSummary());
    }

    @Test
    public void developerRowsOpenTheProfiles() {
        BottomSheetDialog sheet = open("developer");
        assertEquals(activity.getString(R.string.follow_me), ((TextView) sheet.findViewById(R.id.layout_title)).getText().toString());
        tap(sheet, R.id.firstLayout);
        assertEquals(activity.getString(R.string.googleplus_profile_link), started().getDataString());
        tap(open("developer"), R.id.secondLayout);
        assertEquals(activity.getString(R.string.twitter_profile_link), started().getDataString());
    }

    @Test
    public void bugReportOpensAMailChooser() {
        tap(open("report"), R.id.firstLayout);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.report_bug_intent_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Report a bug: MD5 Checker", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void featureRequestWithNoMailAppShowsAToast() {
        // With checkActivities(true), startActivity throws when nothing resolves the intent, which
        // stands in for a device with no mail app and sends the code down its toast branch.
        shadowOf(app).checkActivities(true);
        tap(open("report"), R.id.secondLayout);
        assertEquals(activity.getString(R.string.no_email_client_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidDonationFails() {
        BottomSheetDialog sheet = open("donate");
        // The fourth row's label is the amount 10 followed by whatever AppGlobals.getPrice()
        // returns.
        assertEquals("10" + AppGlobals.getPrice(), ((TextView) sheet.findViewById(R.id.billing_fourthLayoutTextView)).getText().toString());
        tap(sheet, R.id.billing_firstLayout);
        // While paid is false, the store answers with a user-canceled code, so no purchase screen
        // starts and the failure snackbar is shown.
        assertEquals(activity.getString(R.string.purchase_is_failure), snackbar());
    }

    @Test
    public void paidDonationIsBoughtAndConsumed() {
        InAppBillingService.setPaid(true);
        tap(open("donate"), R.id.billing_thirdLayout);
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase screen must be started with request code 10003, or the result below would
        // not be routed back to the purchase flow.
        assertEquals(10003, purchase.requestCode);
        // The buy intent already carries RESPONSE_CODE and the purchase data, so it is handed back
        // as its own result data, as if the store screen had returned.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, purchase.intent);
        // Idling lets the helper finish handling the result before the snackbar text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.purchase_is_success), snackbar());
    }

    @Test
    public void billingHelperIgnoresOtherRequestsAndRefusesCallsAfterDispose() {
        BillingHelper helper = new BillingHelper(activity, "key");
        // A one-slot array lets the lambda store the result, because a captured local variable
        // must be effectively final.
        IabResult[] setup = new IabResult[1];
        helper.startSetup(result -> setup[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(setup[0].isFailure());
        // Request code 10001 does not match the purchase flow's 10003, so the helper leaves the
        // result alone and returns false.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
        helper.dispose();
        // After dispose, the helper throws BillingException for new asynchronous queries instead
        // of calling the listener.
        assertThrows(BillingHelper.BillingException.class, () -> helper.queryInventoryAsync((result, inv) -> { }));
    }

    @Test
    public void reviewAndOtherAppsOpenTheStore() {
        // These preferences start the store intent straight away, so the dialog that open returns
        // is not used.
        open("review");
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        open("apps");
        assertEquals("market://search?q=pub:Example Developer", started().getDataString());
    }

    @Test
    public void reviewAndOtherAppsOpenTheWebWithoutAStoreApp() {
        // With the store app missing, the market: URIs cannot resolve and the code falls back to
        // web addresses: https for the review page and http for the search.
        MainActivityTest.missingStore(app);
        open("review");
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), started().getDataString());
        open("apps");
        assertEquals("http://play.google.com/store/search?q=pub:Example Developer", started().getDataString());
    }
}
