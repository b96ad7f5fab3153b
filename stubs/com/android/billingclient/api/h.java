// Stand-in for Google Play Billing's ConsumeParams and its Builder (shrunk name h, not the real library).
package com.android.billingclient.api;

public class h {

    private String purchaseToken;

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    String purchaseToken() {
        return purchaseToken;
    }

    /** ConsumeParams.Builder */
    public static class a_2 {

        private final h params = new h();

        /** setPurchaseToken */
        public a_2 a(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /** build */
        public h a() {
            return params;
        }
    }
}
