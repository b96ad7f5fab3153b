// Stand-in for the PayPal SDK's PaymentConfirmation (shrunk member names, not the real SDK).
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

    private final PayPalPayment payment;
    private final String paymentId;

    PaymentConfirmation(PayPalPayment payment, String paymentId) {
        this.payment = payment;
        this.paymentId = paymentId;
    }

    /** getPayment */
    public PayPalPayment a() {
        return payment;
    }

    /** toJSONObject: the approved payment's id and state. */
    public JSONObject b() {
        JSONObject json = new JSONObject();
        try {
            json.put("response_type", "payment");
            // In this stub the state is always "approved" and only the id is given; the PayPal SDK
            // builds this from the server's reply and adds a client block.
            json.put("response", new JSONObject().put("id", paymentId).put("state", "approved"));
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(payment, flags);
        dest.writeString(paymentId);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(
                    in.<PayPalPayment>readParcelable(PayPalPayment.class.getClassLoader()),
                    in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
