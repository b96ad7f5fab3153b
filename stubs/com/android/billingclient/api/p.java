// Stand-in for Google Play Billing's SkuDetailsResponseListener (shrunk name p, not the real library).
package com.android.billingclient.api;

import java.util.List;

public interface p {

    /** onSkuDetailsResponse */
    void a(f billingResult, List<n> skuDetailsList);
}
