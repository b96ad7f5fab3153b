/*
 * Declares the payment callbacks: start paying an order through a Handler, and pay from a JSON
 * object.
 */
package cc.garmenix.yunfan.pay2;

import android.os.Handler;

import cc.garmenix.yunfan.payment.model.OrderInfo;

import org.json.JSONObject;

public interface PayListener {
    void startPayment(final OrderInfo orderInfo, final Handler handler);
    void pay(final JSONObject object);
}
