// Stand-in for the Alipay SDK's PayTask (not the real SDK): no network, no Alipay app; answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * pay() returns at once with resultStatus 6001 (the user cancelled). Only a test that has called
 * setPaidForTest(true) gets 9000 (paid).
 */
public class PayTask {

    private static volatile boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** For tests only: true makes pay() answer paid; false (default) cancelled. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /**
     * Blocking in the real SDK, so callers run it on a worker thread. The answer is parsed by
     * com.alipay.sdk.g.b_2.
     */
    public String pay(String orderInfo, boolean showPayLoading) {
        if (paid) {
            return "resultStatus={9000};memo={};result={success=\"true\"}";
        }
        return "resultStatus={6001};memo={User cancelled};result={}";
    }

    public String getVersion() {
        // A fixed text here, where the real Alipay SDK's getVersion returns the SDK's own version
        // number.
        return "stand-in";
    }
}
