/*
 * Plain mutable holder: public fields, an empty constructor and no checks, so callers set each
 * field themselves, and any field left unset stays zero or null.
 */
package cc.garmenix.yunfan.payment.model;

/**
 * One order as the recharge screens fill it and the payment methods send it.
 */
public class OrderInfo {
    public int planType;
    public int id;
    public String name;
    /** A decimal number as text. */
    public String price;
    /** Charged instead of price when adjust is 1. */
    public String adjustedPrice;
    public int adjust;
    public String currency;
    public float paypalRate;
    public String googleSku;

    public OrderInfo() {
    }
}
