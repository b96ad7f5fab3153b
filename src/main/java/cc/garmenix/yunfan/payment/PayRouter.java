/*
 * Forwards each order and its result Handler to the one PayListener given at construction, such as
 * AlipayPayment or GooglePayment.
 */
package cc.garmenix.yunfan.payment;

import android.os.Handler;

import cc.garmenix.yunfan.pay2.PayListener;
import cc.garmenix.yunfan.payment.model.OrderInfo;

public class PayRouter {
    private PayListener channel;

    public PayRouter(PayListener channel) {
        this.channel = channel;
    }

    public void pay(OrderInfo order, Handler handler) {
        channel.startPayment(order, handler);
    }
}
