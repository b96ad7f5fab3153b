// Stand-in for the PayPal SDK's PaymentActivity (not the real SDK): no network; answers unpaid.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Finishes at once with RESULT_CANCELED. Only a test that has called setPaidForTest(true) gets
 * RESULT_OK with a PaymentConfirmation of the payment it was given.
 */
public class PaymentActivity extends Activity {

    private static volatile boolean paid = false;

    /** For tests only: true makes the payment screen answer paid; false (default) cancelled. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra("com.paypal.android.sdk.payment");
        // A missing payment gives RESULT_CANCELED here, whereas the real PaymentActivity answers
        // RESULT_EXTRAS_INVALID for missing or invalid extras.
        if (paid && payment != null) {
            Intent data = new Intent();
            data.putExtra("com.paypal.android.sdk.paymentConfirmation",
                    new PaymentConfirmation(payment, "PAY-" + UUID.randomUUID()));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
