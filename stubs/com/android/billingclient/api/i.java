// Stand-in for Google Play Billing's ConsumeResponseListener (shrunk name i, not the real library).
package com.android.billingclient.api;

public interface i {

    /** onConsumeResponse */
    void a(f billingResult, String purchaseToken);
}
