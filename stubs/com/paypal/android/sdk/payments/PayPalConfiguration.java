// Stand-in for the PayPal SDK's PayPalConfiguration (shrunk member names, not the real SDK).
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPalConfiguration implements Parcelable {

    private String environment;
    private String clientId;
    private boolean acceptCreditCards = true;

    public PayPalConfiguration() {
    }

    /** environment */
    public PayPalConfiguration a(String environment) {
        this.environment = environment;
        return this;
    }

    /** clientId */
    public PayPalConfiguration b(String clientId) {
        this.clientId = clientId;
        return this;
    }

    /** acceptCreditCards */
    public PayPalConfiguration a(boolean acceptCreditCards) {
        this.acceptCreditCards = acceptCreditCards;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeString(clientId);
        dest.writeInt(acceptCreditCards ? 1 : 0);
    }

    public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
        @Override
        public PayPalConfiguration createFromParcel(Parcel in) {
            return new PayPalConfiguration().a(in.readString()).b(in.readString())
                    .a(in.readInt() != 0);
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };
}
