// Stand-in for the PayPal SDK's PayPalPayment (shrunk member names, not the real SDK).
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPayment implements Parcelable {

    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String intent;
    private String bnCode;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription,
            String intent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.intent = intent;
    }

    /** bnCode */
    public PayPalPayment a(String bnCode) {
        this.bnCode = bnCode;
        return this;
    }

    /** toJSONObject; a null value leaves its key out. */
    public JSONObject p() {
        JSONObject json = new JSONObject();
        try {
            json.put("amount", amount.toPlainString());
            json.put("currency_code", currencyCode);
            json.put("short_description", shortDescription);
            json.put("intent", intent);
            json.put("bn_code", bnCode);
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
        dest.writeString(amount.toPlainString());
        dest.writeString(currencyCode);
        dest.writeString(shortDescription);
        dest.writeString(intent);
        dest.writeString(bnCode);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            return new PayPalPayment(new BigDecimal(in.readString()), in.readString(),
                    in.readString(), in.readString()).a(in.readString());
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}
