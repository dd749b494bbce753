/*
 * One shared object is returned by every bind call, and its owned map, keyed by purchase token,
 * keeps each item bought while paid is set until consumePurchase removes that token.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's in-app billing service, which is not on this host. It answers as
 * the store does for a user who does not pay: in-app items are supported, nothing is owned, and a
 * purchase does not go through. Only a test's own call to setPaid(true) lets purchases go through;
 * an item bought is then owned until it is consumed.
 */
public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private static final InAppBillingService STORE = new InAppBillingService();
    private static boolean paid = false;

    /** Purchase data of the owned items, by purchase token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();

    public static void setPaid(boolean paid) {
        InAppBillingService.paid = paid;
    }

    /** Stands for binding to the store's service. */
    public static InAppBillingService bind(Context context) {
        return STORE;
    }

    public int isBillingSupported(String itemType) {
        return "inapp".equals(itemType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * The intent under BUY_INTENT stands for the store's purchase screen: it carries the answer
     * that the screen gives back once the user has paid, and the host hands it to the activity's
     * onActivityResult.
     */
    public synchronized Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
        Bundle answer = new Bundle();
        if (!paid) {
            answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
            return answer;
        }
        for (JSONObject data : owned.values()) {
            if (data.optString("productId").equals(sku)) {
                answer.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject(Map.of("packageName", packageName, "productId", sku,
                "purchaseToken", token, "developerPayload", developerPayload));
        owned.put(token, data);
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        // Unlike Play billing, where BUY_INTENT is a PendingIntent for the store's screen, this is
        // a plain Intent that already holds the result.
        answer.putParcelable(BUY_INTENT, new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra(RESPONSE_CODE, RESULT_OK)
                .putExtra(INAPP_PURCHASE_DATA, data.toString()));
        return answer;
    }

    public synchronized ArrayList<String> getPurchases() {
        ArrayList<String> purchases = new ArrayList<>();
        for (JSONObject data : owned.values()) purchases.add(data.toString());
        return purchases;
    }

    public synchronized int consumePurchase(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
