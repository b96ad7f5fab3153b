// Stand-in for Google Play Billing's PurchasesUpdatedListener (shrunk name m, not the real library).
package com.android.billingclient.api;

import java.util.List;

public interface m {

    /** onPurchasesUpdated */
    void a(f billingResult, List<k> purchases);
}
