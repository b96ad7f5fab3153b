// Stand-in for Google Play Billing's BillingClientStateListener (shrunk name d_2, not the real library).
package com.android.billingclient.api;

/**
 * The client in this stub never calls the disconnect method, whereas Play Billing calls it when
 * its service connection drops.
 */
public interface d_2 {

    /** onBillingSetupFinished */
    void a(f billingResult);

    /** onBillingServiceDisconnected */
    void a();
}
