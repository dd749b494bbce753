/*
 * Maps SKU to Purchase; a later purchase of the same SKU replaces the earlier one, and getPurchase
 * gives null for an SKU not owned.
 */
package com.meldania.md5checker.core.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that the store says are owned, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
