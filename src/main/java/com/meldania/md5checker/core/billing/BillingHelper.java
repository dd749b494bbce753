/*
 * Wraps InAppBillingService behind listener callbacks. startSetup binds the service that every
 * later call uses, so setup must run first. Setup, inventory and consume results are posted to the
 * main looper, so their listeners run after the call returns. A purchase is split in two:
 * launchPurchaseFlow stores the listener and request code, and handleActivityResult reports once
 * the activity forwards its result. After dispose every method throws BillingException.
 */
package com.meldania.md5checker.core.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

/**
 * The app's in-app billing helper: it talks to the store's billing service and calls each
 * listener on the main thread.
 */
public class BillingHelper {

    /** Thrown by a call after dispose(). */
    public static class BillingException extends RuntimeException {
        BillingException(String message) {
            super(message);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnQueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    /**
     * Bound to the main looper, so posted listeners run on the UI thread whichever thread made the
     * call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InAppBillingService service;
    private boolean disposed = false;
    /**
     * These two hold the one purchase in flight; a second launchPurchaseFlow before the first
     * result replaces the first listener.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * @param key the app's public key in the store; the store's answers carry no signature here,
     *            so nothing is checked against it.
     */
    public BillingHelper(Context context, String key) {
        this.context = context;
    }

    private void checkNotDisposed() {
        if (disposed) throw new BillingException("The billing helper was disposed");
    }

    /** Connects to the store and asks whether it sells in-app items. */
    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        service = InAppBillingService.bind(context);
        // The response is read now, so the posted listener reports it without touching the service
        // again.
        final int response = service.isBillingSupported("inapp");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(response, "In-app billing setup"));
            }
        });
    }

    /** Asks the store for the purchase; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnPurchaseFinishedListener listener, String payload) {
        checkNotDisposed();
        Bundle answer = service.getBuyIntent(context.getPackageName(), sku, payload);
        final int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
        // A refused buy intent is reported through the handler and leaves no purchase pending, and
        // no activity is started.
        if (response != InAppBillingService.RESULT_OK) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                }
            });
            return;
        }
        // Stored before the store activity starts, so the result can be matched when it comes
        // back.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult((Intent) answer.getParcelable(InAppBillingService.BUY_INTENT), requestCode);
    }

    /**
     * Reads the store's answer to the purchase in flight and reports it; false for a request that
     * this helper did not start.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        checkNotDisposed();
        // Returning false lets the activity handle results it started itself; clearing the
        // listener below makes a repeated result with the same code return false too.
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Example: the user backs out, so resultCode is RESULT_CANCELED and the data lacks a
        // response code. The default RESULT_OK then becomes RESULT_USER_CANCELED, and the listener
        // gets a failure and a null purchase. No data at all gives RESULT_ERROR.
        int response = data == null ? InAppBillingService.RESULT_ERROR
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK);
        if (resultCode != Activity.RESULT_OK && response == InAppBillingService.RESULT_OK)
            response = InAppBillingService.RESULT_USER_CANCELED;
        Purchase purchase = null;
        if (response == InAppBillingService.RESULT_OK) {
            // Purchase data that can't be read into a Purchase turns a success into RESULT_ERROR
            // with a null purchase.
            try {
                purchase = new Purchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
            } catch (JSONException | NullPointerException e) {
                response = InAppBillingService.RESULT_ERROR;
            }
        }
        // This listener is called directly, unlike the other listeners, which are posted.
        listener.onPurchaseFinished(new IabResult(response, "Purchase finished"), purchase);
        return true;
    }

    /** Reads the items that the store says are owned. */
    public void queryInventoryAsync(final OnQueryInventoryListener listener) {
        checkNotDisposed();
        final Inventory inventory = new Inventory();
        int response = InAppBillingService.RESULT_OK;
        try {
            // A purchase that fails to parse ends the loop: the result is an error, yet the
            // purchases read before it stay in the inventory.
            for (String purchaseData : service.getPurchases()) inventory.addPurchase(new Purchase(purchaseData));
        } catch (JSONException e) {
            response = InAppBillingService.RESULT_ERROR;
        }
        final IabResult result = new IabResult(response, "Inventory query");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /** Consumes an owned item, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        // A null purchase is reported as not owned without calling the service.
        final int response = purchase == null ? InAppBillingService.RESULT_ITEM_NOT_OWNED
                : service.consumePurchase(purchase.getToken());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(response, "Consume"));
            }
        });
    }

    /** Lets go of the store; every call after this one throws BillingException. */
    public void dispose() {
        // dispose also goes through the check, so a second dispose throws.
        checkNotDisposed();
        disposed = true;
        service = null;
        purchaseListener = null;
    }
}
