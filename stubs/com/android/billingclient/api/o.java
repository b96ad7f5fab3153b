// Stand-in for Google Play Billing's SkuDetailsParams and its Builder (shrunk name o, not the real library).
package com.android.billingclient.api;

import java.util.List;

public class o {

    private List<String> skusList;
    private String skuType;

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    List<String> skus() {
        return skusList;
    }

    /** SkuDetailsParams.Builder */
    public static class a_2 {

        private final o params = new o();

        /** setSkusList */
        public a_2 a(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        /** setType */
        public a_2 a(String skuType) {
            params.skuType = skuType;
            return this;
        }

        /** build */
        public o a() {
            return params;
        }
    }
}
