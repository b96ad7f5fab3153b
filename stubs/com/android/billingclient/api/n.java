// Stand-in for Google Play Billing's SkuDetails (shrunk name n, not the real library).
package com.android.billingclient.api;

public class n {

    private final String sku;

    /**
     * Holds only the SKU, while the real SkuDetails is built from Play's JSON and also carries
     * price, title and type.
     */
    n(String sku) {
        this.sku = sku;
    }

    /** getSku */
    public String a() {
        return sku;
    }
}
