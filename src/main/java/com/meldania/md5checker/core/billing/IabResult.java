/*
 * Holds a response code and a label. Only RESULT_OK counts as success, so a user cancel is a
 * failure; toString gives the label followed by the code in brackets.
 */
package com.meldania.md5checker.core.billing;

import com.android.vending.billing.InAppBillingService;

/**
 * The outcome of a billing call: the store's response code and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == InAppBillingService.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
