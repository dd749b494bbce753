/*
 * Parses the store's JSON purchase data for productId and purchaseToken; missing keys or bad JSON
 * throw JSONException, and the token stays package-private for consuming.
 */
package com.meldania.md5checker.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought in the store, read from the store's purchase data.
 */
public class Purchase {

    private final String sku;
    private final String token;

    Purchase(String purchaseData) throws JSONException {
        JSONObject data = new JSONObject(purchaseData);
        sku = data.getString("productId");
        token = data.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }
}
