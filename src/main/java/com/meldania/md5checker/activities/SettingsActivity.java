/*
 * Builds a settings screen whose preference rows open links, email drafts, a store page or a
 * donation sheet that runs an in-app purchase. SettingsFragment loads the preference XML and
 * attaches one click handler per row. Most handlers fill a shared bottom-sheet layout with two
 * labelled, icon-bearing rows and act on the row tapped. The donate handler derives a key and
 * passes it to showDonateDialog, which drives the billing chain: setup, purchase, inventory query,
 * then consume. The static billingHelper field is shared by that chain, onActivityResult and
 * onDestroy, and AppGlobals.activity must point at this activity before any donation dialog is
 * built.
 */
package com.meldania.md5checker.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crypto.util.Obfuscator;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.foundation_icons_typeface_library.FoundationIcons;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.ionicons_typeface_library.Ionicons;
import com.meldania.md5checker.AppGlobals;
import com.meldania.md5checker.R;
import com.meldania.md5checker.core.billing.BillingHelper;
import com.meldania.md5checker.core.billing.IabResult;
import com.meldania.md5checker.core.billing.Inventory;
import com.meldania.md5checker.core.billing.Purchase;

import java.security.GeneralSecurityException;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Static so the static showDonateDialog and its anonymous listeners can reach it; null means
     * no billing session, and every billing callback returns early on null so results arriving
     * after onDestroy are dropped.
     */
    private static @SuppressLint("StaticFieldLeak")
    BillingHelper billingHelper = null;

    /**
     * Each row handler returns false, so the click is not reported as consumed and the
     * preference's default click handling can still run.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preference);
            // Keys must match those in R.xml.settings_preference; findPreference returns null for
            // an unknown key, and the setter calls below would then throw.
            final Preference buildNumberPref = findPreference("build_number");
            final Preference developerPref = findPreference("developer");
            final Preference reportPref = findPreference("report");
            final Preference donatePref = findPreference("donate");
            final Preference reviewPref = findPreference("review");
            final Preference appsPref = findPreference("apps");

            buildNumberPref.setSummary("3.4");
            developerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Releases and clears the helper held in AppGlobals, a separate field from
                    // this activity's own billingHelper.
                    if (AppGlobals.billingHelper != null) {
                        AppGlobals.billingHelper.dispose();
                        AppGlobals.billingHelper = null;
                    }

                    // Inflated with a null parent because the BottomSheetDialog supplies the
                    // container when setContentView is called.
                    View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout, null);

                    final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
                    dialog.setContentView(view);

                    view.findViewById(R.id.firstLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.googleplus_profile_link))));
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.secondLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_profile_link))));
                            dialog.dismiss();
                        }
                    });

                    // Each icon is rendered as a 40dp black drawable and used as the image view's
                    // background.
                    view.findViewById(R.id.firstLayoutImageView).setBackground(new IconicsDrawable(getActivity()).icon(CommunityMaterial.Icon.cmd_google_plus).sizeDpX(40).sizeDpY(40).sizeDp(40).color(Color.BLACK));
                    view.findViewById(R.id.secondLayoutImageView).setBackground(new IconicsDrawable(getActivity()).icon(CommunityMaterial.Icon.cmd_twitter).sizeDpX(40).sizeDpY(40).sizeDp(40).color(Color.BLACK));

                    TextView title = view.findViewById(R.id.layout_title);
                    title.setText(getActivity().getString(R.string.follow_me));
                    title.setVisibility(View.VISIBLE);

                    ((TextView) view.findViewById(R.id.firstLayoutTextView)).setText(getActivity().getString(R.string.googleplus_profile));
                    ((TextView) view.findViewById(R.id.secondLayoutTextView)).setText(getActivity().getString(R.string.twitter_profile));

                    dialog.show();
                    return false;
                }
            });

            reportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (AppGlobals.billingHelper != null) {
                        AppGlobals.billingHelper.dispose();
                        AppGlobals.billingHelper = null;
                    }

                    // Single-element arrays act as mutable holders, since the anonymous listeners
                    // below may only capture effectively final locals.
                    final Boolean[] subjectCompiled = {false};
                    final String[] chooserTitle = new String[1];

                    // The recipient is fixed here; the subject is only added once the user picks
                    // one of the two rows.
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO)
                            .setType("message/rfc822")
                            .setData(Uri.parse("mailto:"))
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

                    View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout, null);

                    final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
                    dialog.setContentView(view);

                    view.findViewById(R.id.firstLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The subject joins two strings, so with a label of "Report bug" and
                            // an app name of "MD5 Checker" it reads "Report bug: MD5 Checker".
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug) + ": " + getString(R.string.app_name));
                            chooserTitle[0] = getString(R.string.report_bug_intent_chooser_title);
                            subjectCompiled[0] = true;
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.secondLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_request) + ": " + getString(R.string.app_name));
                            chooserTitle[0] = getString(R.string.feature_request_intent_chooser_title);
                            subjectCompiled[0] = true;
                            dialog.dismiss();
                        }
                    });


                    TextView title = view.findViewById(R.id.layout_title);
                    title.setText(getActivity().getString(R.string.contactAndSupport));
                    title.setVisibility(View.VISIBLE);

                    view.findViewById(R.id.firstLayoutImageView).setBackground(new IconicsDrawable(getActivity()).icon(Ionicons.Icon.ion_bug).sizeDpX(40).sizeDpY(40).sizeDp(40).color(Color.BLACK));
                    view.findViewById(R.id.secondLayoutImageView).setBackground(new IconicsDrawable(getActivity()).icon(CommunityMaterial.Icon.cmd_rocket).sizeDpX(40).sizeDpY(40).sizeDp(40).color(Color.BLACK));

                    ((TextView) view.findViewById(R.id.firstLayoutTextView)).setText(getActivity().getString(R.string.report_bug));
                    ((TextView) view.findViewById(R.id.secondLayoutTextView)).setText(getActivity().getString(R.string.feature_request));

                    // The dismiss listener fires for every dismissal, including back presses and
                    // taps outside the sheet; the flag ensures the chooser opens only after a row
                    // was tapped.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (subjectCompiled[0]) {
                                try {
                                    // Wrapping the intent in a chooser lets the user pick a mail
                                    // app; if none can handle it, ActivityNotFoundException is
                                    // caught and a toast is shown instead.
                                    startActivity(Intent.createChooser(emailIntent, chooserTitle[0]));
                                } catch (ActivityNotFoundException ex) {
                                    AppGlobals.showToast(getActivity(), getString(R.string.no_email_client_found));
                                }
                                subjectCompiled[0] = false;
                            }
                        }
                    });

                    dialog.show();

                    return false;
                }
            });

            donatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @SuppressLint("SetTextI18n")
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    if (AppGlobals.billingHelper != null) {
                        AppGlobals.billingHelper.dispose();
                        AppGlobals.billingHelper = null;
                    }

                    // Encoded key material; it is unusable as written and is only turned into the
                    // billing key by the loop below.
                    String key = "6f1+9HKeRCWL/ULvua3RD/75e9qLRBBo/1RSqE7bDs4BZqoVRSK/6PBexUiE6zowsJTjNmXl19N2VAAZCzPXck0y3jqWLyDtUE3zPkVR9xj7qY+ezeHwr/zIEyLX6j/MQWbiYLmi5IptRi2Ucb5l8vNC0lQ3WaQhj2r/gmb6CLPAULAquydeevDX4goE6S6qN1AQpnXWpUO7J/xy0KW4iD0g1xYKotn5WMX1YaDwKowKV44MPgtXz68ramBV5/bZgLJMz9kFZr0FEJb4bPzXSccbVYpw7dh47kmDjXCtUgGWfRLtrbHjcl5GpKzYE4ySowfE95PV9Dfo0IR6Y1QGD+xD1cQ4Bdd17cTox6PcQGCtYGOXtmJFNK8NFQ4GHEPUrMNjcIROCkwwtlh8Ipxa32Bp+5dp/vJhlBdH/EpRg7uRf9vv9DT0MY98GhfJ2KX+V4ykDssvyFeXrUUc/acGin0Ytq257PUDVNsm/rWSJ2l56bd1WXlSqXdOFtLGOh/x3xxHCifGMAmanFp+kv5PqqQfxihQFwChCOHMt58r0ussc+m5ukhfF95aqkjJ/x+pHgHD1BStvabVbHJH4qpQv0k4Q1Mwwmb+K12ea6iprhNneRI1FMvAOROOWXaImbwOHu15eqohblfIzimlgUWP1/FY0lpADAIPxoevwYJ1M427RF1vWYEEyl1LYgDVziyq4a8sIR+VDo3eqK3lAaHREg==";

                    // Two passes, each applying the same transformation to the previous pass's
                    // output with the value from a.a as the first argument; if a pass throws, the
                    // stack trace is printed and key keeps its value from before that pass.
                    for(int i=0;i<2;i++){
                        switch (i){
                            case 0:
                                try {
                                    key = Obfuscator.deobfuscateCrypto(com.github.javiersantos.piracychecker.a.a(getActivity()), key);
                                } catch (GeneralSecurityException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                try {
                                    key = Obfuscator.deobfuscateCrypto(com.github.javiersantos.piracychecker.a.a(getActivity()), key);
                                } catch (GeneralSecurityException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                    // The resulting string becomes the key given to BillingHelper's constructor.
                    showDonateDialog(key);
                    return false;
                }
            });

            reviewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                    return false;
                }
            });
            appsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Same fallback pattern as the review row, but a publisher search rather
                        // than a single app page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Developer")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example Developer")));
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before the fragment can run showDonateDialog, which builds its views, dialog
        // and helper from AppGlobals.activity.
        AppGlobals.activity = this;
        AppGlobals.init();

        setContentView(R.layout.activity_settings);
        // replace rather than add, so a recreated activity ends up with one settings fragment in
        // the frame rather than a stacked copy.
        getFragmentManager().beginTransaction().replace(R.id.frame_layout, new SettingsFragment()).commit();
    }

    @SuppressLint("SetTextI18n")
    private static void showDonateDialog(final String key) {
        // Every call creates a fresh helper and overwrites the static field.
        billingHelper = new BillingHelper(AppGlobals.activity, key);

        // Holders written by the row click handler and read later by the consume listener to check
        // which product finished.
        final String[] SKU = {""};
        final Integer[] requestCode = {0};
        // Parallel arrays indexed by row: row i buys SKUs[i] with request code requests[i], so the
        // third row (index 2) launches the amount5 product with code 10003.
        Integer[] layout = new Integer[]{R.id.billing_firstLayout, R.id.billing_secondLayout, R.id.billing_thirdLayout, R.id.billing_fourthLayout};
        Integer[] imageViews = new Integer[]{R.id.billing_firstLayoutImageView, R.id.billing_secondLayoutImageView, R.id.billing_thirdLayoutImageView, R.id.billing_fourthLayoutImageView};
        Integer[] textViews = new Integer[]{R.id.billing_firstLayoutTextView, R.id.billing_secondLayoutTextView, R.id.billing_thirdLayoutTextView, R.id.billing_fourthLayoutTextView};
        String[] SKUs = new String[]{"com.example.md5checker.amount1", "com.example.md5checker.amount2", "com.example.md5checker.amount5", "com.example.md5checker.amount10"};
        Integer[] requests = new Integer[]{10001, 10002, 10003, 10004};

        View view = AppGlobals.activity.getLayoutInflater().inflate(R.layout.billing_bottom_sheet_dialog_layout, null);
        TextView title = view.findViewById(R.id.billing_layout_title);
        title.setText(AppGlobals.activity.getString(R.string.donate_project_title));
        title.setVisibility(View.VISIBLE);

        IconicsDrawable icon = new IconicsDrawable(AppGlobals.activity).icon(FoundationIcons.Icon.fou_dollar).sizeDpX(40).sizeDpY(40).sizeDp(40).color(Color.BLACK);
        for (int i = 0; i < imageViews.length; i++) {
            view.findViewById(imageViews[i]).setBackground(icon);
            TextView tv = view.findViewById(textViews[i]);
            // Appends the price to whatever label text the layout already gives each row.
            tv.setText(tv.getText() + AppGlobals.getPrice());
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(AppGlobals.activity);
        dialog.setContentView(view);

        // Last link in the chain; a success snackbar appears only when the consumed purchase's SKU
        // matches the chosen one, compared case-insensitively.
        final BillingHelper.OnConsumeFinishedListener consumeFinishedListener = new BillingHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (billingHelper == null) return;

                if (result.isFailure())
                    AppGlobals.showSnackbar(AppGlobals.activity, R.id.coordinatorLayout, AppGlobals.activity.getString(R.string.purchase_is_failure));
                else {
                    if (purchase.getSku().equalsIgnoreCase(SKU[0]))
                        AppGlobals.showSnackbar(AppGlobals.activity, R.id.coordinatorLayout, AppGlobals.activity.getString(R.string.purchase_is_success));
                }
            }
        };
        // Runs after a successful purchase; it looks up the purchase for the chosen SKU in the
        // returned inventory and consumes it, which lets the same donation product be bought
        // again.
        final BillingHelper.OnQueryInventoryListener queryInventoryListener = new BillingHelper.OnQueryInventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (billingHelper == null) return;

                if (result.isFailure())
                    AppGlobals.showSnackbar(AppGlobals.activity, R.id.coordinatorLayout, AppGlobals.activity.getString(R.string.purchase_is_failure));
                else {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase(SKU[0]), consumeFinishedListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // First callback after the purchase screen returns; on success it starts the inventory
        // query instead of consuming directly, so the purchase record comes from the inventory.
        final BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                if (billingHelper == null) return;

                if (result.isFailure())
                    AppGlobals.showSnackbar(AppGlobals.activity, R.id.coordinatorLayout, AppGlobals.activity.getString(R.string.purchase_is_failure));
                else {
                    try {
                        billingHelper.queryInventoryAsync(queryInventoryListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Setup is asynchronous and the dialog is shown before it finishes, so the rows have no
        // click listeners until this callback attaches them.
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (billingHelper == null) return;
                if (result.isSuccess()) {
                    for (int i = 0; i < layout.length; i++) {
                        final Integer index = i;
                        view.findViewById(layout[i]).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SKU[0] = SKUs[index];
                                requestCode[0] = requests[index];
                                try {
                                    // The purchase result comes back through onActivityResult,
                                    // which forwards it to handleActivityResult with the same
                                    // request code; an empty developer payload is passed.
                                    billingHelper.launchPurchaseFlow(AppGlobals.activity, SKU[0], requestCode[0], purchaseFinishedListener, "");
                                } catch (BillingHelper.BillingException e) {
                                    e.printStackTrace();
                                }
                                // The sheet closes whether or not the purchase flow could be
                                // launched.
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    // When setup fails, every row is still clickable but only reports failure and
                    // closes the sheet.
                    for (Integer layoutId : layout) {
                        view.findViewById(layoutId).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppGlobals.showSnackbar(AppGlobals.activity, R.id.coordinatorLayout, AppGlobals.activity.getString(R.string.purchase_is_failure));
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose may throw BillingException, which is printed; the field is cleared afterwards
        // either way so late callbacks see null and stop.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
            }
        }
        billingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(AppGlobals.TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // With no active helper the method returns here, before super.onActivityResult is reached.
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(AppGlobals.TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onResume() {
        // Resetting the globals on each resume keeps AppGlobals.activity pointing at this activity
        // after another one has replaced it.
        super.onResume();
        AppGlobals.activity = this;
        AppGlobals.init();
    }
}
