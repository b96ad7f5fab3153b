// Stand-in for Google Play Billing's BillingClient (shrunk name b_2, not the real library); answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Connects at once and lists every asked SKU. A billing flow ends with USER_CANCELED and no
 * purchase. Only a test that has called setPaidForTest(true) gets a flow that ends OK with one
 * purchased item, which stays owned (listed as in-app) until it is consumed, as on Google Play.
 * Callbacks arrive on the main looper.
 */
public class b_2 {

    private static volatile boolean paid = false;
    private static final List<k> owned = Collections.synchronizedList(new ArrayList<k>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final m purchasesListener;
    private boolean ready = false;

    private b_2(Context context, m purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    /**
     * For tests only: true makes a billing flow answer paid; false (default) user cancelled, and
     * forgets the owned purchases.
     */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
        if (!paidForTest) {
            owned.clear();
        }
    }

    /** newBuilder */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** isReady */
    public boolean a() {
        return ready;
    }

    /** startConnection */
    public void a(final d_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.a(new f(0, ""));
            }
        });
    }

    /** isFeatureSupported */
    public f a(String feature) {
        // Always OK, whatever the feature; the real Play Billing library answers
        // FEATURE_NOT_SUPPORTED for a feature the device's Play Store lacks.
        return new f(0, "");
    }

    /** queryPurchases: the purchases not yet consumed */
    public k.a_2 b(String skuType) {
        return new k.a_2(0, new ArrayList<k>("inapp".equals(skuType) ? owned : new ArrayList<k>()));
    }

    /** querySkuDetailsAsync */
    public void a(o params, final p listener) {
        // Makes details for every asked SKU and never reads the SKU type, while the real library
        // returns only products set up for the app in the Play Console.
        final List<n> details = new ArrayList<n>();
        List<String> skus = params.skus();
        if (skus != null) {
            for (String sku : skus) {
                details.add(new n(sku));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new f(0, ""), details);
            }
        });
    }

    /** launchBillingFlow */
    public f a(Activity activity, e params) {
        final boolean paidNow = paid;
        final String sku = params.skuDetails().a();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paidNow) {
                    String token = UUID.randomUUID().toString();
                    k purchase = new k("GPA." + token, context.getPackageName(), sku, token);
                    owned.add(purchase);
                    purchasesListener.a(new f(0, ""), new ArrayList<k>(Collections.singletonList(purchase)));
                } else {
                    purchasesListener.a(new f(1, "User canceled"), null);
                }
            }
        });
        // Always OK, even for a SKU still owned and not yet consumed; the real library answers
        // ITEM_ALREADY_OWNED there instead of starting a flow.
        return new f(0, "");
    }

    /** consumeAsync */
    public void a(final h params, final i listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (k purchase : new ArrayList<k>(owned)) {
                    if (purchase.d().equals(params.purchaseToken())) {
                        owned.remove(purchase);
                    }
                }
                listener.a(new f(0, ""), params.purchaseToken());
            }
        });
    }

    /** BillingClient.Builder */
    public static class a_2 {

        private final Context context;
        private m listener;

        a_2(Context context) {
            this.context = context;
        }

        /** enablePendingPurchases */
        public a_2 a() {
            return this;
        }

        /** setListener */
        public a_2 a(m listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public b_2 b() {
            return new b_2(context, listener);
        }
    }
}
