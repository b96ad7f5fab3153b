// Stand-in for Google Play Billing's BillingResult (shrunk name f, not the real library).
package com.android.billingclient.api;

/** Response codes: 0 OK, 1 USER_CANCELED. */
public class f {

    private final int responseCode;
    private final String debugMessage;

    f(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** getResponseCode */
    public int a() {
        return responseCode;
    }

    /** getDebugMessage */
    public String b() {
        return debugMessage;
    }
}
