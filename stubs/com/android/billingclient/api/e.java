// Stand-in for Google Play Billing's BillingFlowParams and its Builder (shrunk name e, not the real library).
package com.android.billingclient.api;

public class e {

    private n skuDetails;

    /** newBuilder */
    public static a_2 j() {
        return new a_2();
    }

    n skuDetails() {
        return skuDetails;
    }

    /** BillingFlowParams.Builder */
    public static class a_2 {

        private final e params = new e();

        /** setSkuDetails */
        public a_2 a(n skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** build */
        public e a() {
            return params;
        }
    }
}
