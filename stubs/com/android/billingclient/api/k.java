// Stand-in for Google Play Billing's Purchase and Purchase.PurchasesResult (shrunk name k, not the real library).
package com.android.billingclient.api;

import java.util.List;

public class k {

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String purchaseToken;

    k(String orderId, String packageName, String sku, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /** getOrderId */
    public String a() {
        return orderId;
    }

    /** getPackageName */
    public String b() {
        return packageName;
    }

    /** getSku */
    public String c() {
        return sku;
    }

    /** getPurchaseToken */
    public String d() {
        return purchaseToken;
    }

    /** getPurchaseState: 1 PURCHASED */
    public int e() {
        // Always 1 here; the real Purchase also gives 2 (PENDING) for a purchase still awaiting
        // payment.
        return 1;
    }

    /** getDeveloperPayload */
    public String f() {
        return "";
    }

    /** Purchase.PurchasesResult */
    public static class a_2 {

        private final int responseCode;
        private final List<k> purchasesList;

        a_2(int responseCode, List<k> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        /** getResponseCode */
        public int b() {
            return responseCode;
        }

        /** getPurchasesList */
        public List<k> c() {
            return purchasesList;
        }
    }
}
