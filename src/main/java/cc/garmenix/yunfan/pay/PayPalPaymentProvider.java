/*
 * Starts a PayPal checkout for an OrderInfo in three hops. startPayment checks the stored
 * registration flag and the network, then createOrder posts the order to the session server's
 * createPayPalOrder endpoint. On a true result, pay converts the price with the returned rate and
 * opens the PayPal PaymentActivity with request code 1. The host passes the activity result to the
 * static onResult, which builds a fresh provider and calls verifyPayment against payPalVerify; the
 * outcome reaches the caller's Handler through MessageSender. Every request callback shares the
 * loadingDialog field, and the PayPalService started by the constructor is stopped in onResult.
 */
package cc.garmenix.yunfan.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.payment.MessageSender;
import cc.garmenix.yunfan.pay2.PayListener;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPaymentProvider implements PayListener {

    /**
     * The hosting Fragment when the constructor received one, else null; pay prefers it so the
     * payment result is delivered to the fragment rather than to its activity.
     */
    private Fragment fragment;

    /**
     * Used for dialogs, HTTP requests and the service. When built from a Fragment it is
     * getActivity(), so it can be null for a detached fragment; the constructor then skips
     * starting the service.
     */
    private Context context;

    /**
     * Shared by the createOrder and verifyPayment callbacks: onStart stores the newest loading
     * dialog here, and each terminal callback dismisses and clears it, but only while SessionUtils
     * reports the app in the foreground; otherwise the reference is kept.
     */
    private Dialog loadingDialog = null;

    /**
     * Built from SessionUtils values for every instance and handed to PayPalService as an intent
     * extra in the constructor.
     */
    PayPalConfiguration payPalConfig = new PayPalConfiguration()
            .a(SessionUtils.environment)
            .b(SessionUtils.fallbackHost);

    /**
     * Accepts a Fragment, an Activity or any other Context. Fragment is tested first, and any
     * other type fails the final cast with ClassCastException. Every instance issues a service
     * start, including the one onResult creates.
     */
    public PayPalPaymentProvider(Object object) {
        if (object instanceof Fragment) {
            fragment = (Fragment) object;
            context = fragment.getActivity();
        } else if (object instanceof Activity) {
            context = (Activity) object;
            fragment = null;
        } else {
            context = (Context) object;
            fragment = null;
        }
        payPalConfig.a(false);
        if (context != null) {
            // The configuration travels under the PayPal SDK's extra key so the service can read
            // it; calling startService on a service that is already running delivers another start
            // to it.
            Intent intent = new Intent(context, PayPalService.class);
            intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPalConfig);
            context.startService(intent);
        }
    }

    /**
     * Posts a JSON body with userdeviceinfo, subject, body, total_fee and a nested order object of
     * plan fields. totalFee is chosen by startPayment. order is captured as final so the success
     * callback can write currency and paypalRate onto it before pay reads them.
     */
    private void createOrder(final android.os.Handler handler, String subject, String body, String totalFee, final OrderInfo order) {
        String requestUrl = SessionUtils.sessionUrl + "createPayPalOrder";
        AsyncHttpClient client;
        // When SessionUtils.isEnabled() the client uses the scheme registry from
        // SessionUtils.buildSchemeRegistry; otherwise it uses the library defaults.
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        // Each attempt waits up to 30 s, and the request may be retried twice, 1000 ms apart.
        client.setTimeout(30000);
        client.setMaxRetriesAndTimeout(2, 1000);
        StringEntity entity = null;
        // A JSON or encoding error shows a DialogHelper dialog instead of throwing out of this
        // method.
        try {
            JSONObject userDeviceInfo = SessionUtils.buildDeviceInfo(context);
            JSONObject body_obj = new JSONObject();
            body_obj.put("userdeviceinfo", userDeviceInfo);
            body_obj.put("subject", subject);
            body_obj.put("body", body);
            body_obj.put("total_fee", totalFee);
            JSONObject order_obj = new JSONObject();
            order_obj.put("plantype", order.planType);
            order_obj.put("id", order.id);
            order_obj.put("name", order.name);
            order_obj.put("price", order.price);
            order_obj.put("adjustedprice", order.adjustedPrice);
            order_obj.put("adjust", order.adjust);
            body_obj.put("order", order_obj);
            entity = new StringEntity(body_obj.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        } catch (JSONException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, requestUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Overwrites the shared field, so an overlapping request replaces the reference
                // the other request's callbacks would dismiss.
                loadingDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
            }

            /**
             * Called when the request succeeds with a JSON object response from the server.
             *
             * @param statusCode the status code of the response
             * @param headers    the headers of the HTTP response
             * @param response   the response received from the server
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Only 200 counts as success; any other status reaches the failure report with no
                // message.
                if (statusCode == 200) {
                    boolean result = false;
                    // The keys are read in order inside one try. For example,
                    // {"result":true,"currency":"USD","paypal_rate":"6.5"} sets order.currency to
                    // "USD" and paypalRate to 6.5f. A missing key throws, shows the DialogHelper
                    // dialog and leaves the later fields unset.
                    try {
                        result = response.getBoolean("result");
                        String currency = response.getString("currency");
                        String paypal_rate = response.getString("paypal_rate");
                        order.currency = currency;
                        order.paypalRate = Float.parseFloat(paypal_rate);
                    } catch (JSONException e1) {
                        DialogHelper.showDialog(context, 153);
                    }
                    if (result) {
                        try {
                            // The OrderInfo object itself is stored in the response, not
                            // serialized, so pay can take it back with opt("order"). Any exception
                            // thrown by pay becomes a failure report with no message.
                            response.put("order", order);
                            pay(response);
                        } catch (Exception e) {
                            MessageSender.notifyFailure(handler, null);
                        }
                    } else {
                        // The server's error_message is optional; without it the handler receives
                        // null.
                        String errorMessage = null;
                        try {
                            errorMessage = response.getString("error_message");
                        } catch (JSONException e1) {
                            errorMessage = null;
                        }
                        MessageSender.notifyFailure(handler, errorMessage);
                    }
                } else {
                    MessageSender.notifyFailure(handler, null);
                }
            }

            // This overload, the two that follow and onUserException all behave the same way: they
            // dismiss the dialog under the foreground check and report a failure with no message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }

            @Override
            public void onUserException(Throwable throwable) {
                super.onUserException(throwable);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }
        });
    }

    /**
     * Works only when the "account" preferences hold user_registered true (the default is false)
     * and a network connection exists; otherwise a VpnDialog hint is shown and the handler is not
     * told. The order name serves as both subject and body. total_fee is adjustedPrice when adjust
     * is 1, else price: for example, price "30" and adjustedPrice "25" with adjust 1 send "25".
     */
    @Override
    public void startPayment(OrderInfo orderInfo, android.os.Handler handler) {
        boolean isRegistered = context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false);
        if (isRegistered) {
            if (SessionUtils.hasNetworkConnection(context)) {
                if (orderInfo.adjust == 1) {
                    createOrder(handler, orderInfo.name, orderInfo.name, orderInfo.adjustedPrice, orderInfo);
                } else {
                    createOrder(handler, orderInfo.name, orderInfo.name, orderInfo.price, orderInfo);
                }
            } else {
                VpnDialog.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
            }
        } else {
            VpnDialog.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_first);
        }
    }

    /**
     * Adds outtradeno to the passed JSONObject, which changes the caller's object, and posts the
     * whole object to payPalVerify. It uses a shorter 10 s timeout and a single retry.
     */
    public void verifyPayment(JSONObject response, final android.os.Handler handler, String outTradeNo) {
        String requestUrl = SessionUtils.sessionUrl + "payPalVerify";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10000);
        client.setMaxRetriesAndTimeout(1, 1000);
        StringEntity entity = null;
        // Encoding and JSON errors are silently dropped here.
        try {
            response.put("outtradeno", outTradeNo);
            entity = new StringEntity(response.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
        } catch (JSONException e) {
        }
        client.post(context, requestUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                loadingDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }

            /**
             * Called when the request succeeds with a JSON object response from the server.
             *
             * @param statusCode the status code of the response
             * @param headers    the headers of the HTTP response
             * @param response   the response received from the server
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Success needs both status 200 and a true "result". The success path shows
                // SessionUtils.successText before notifying the handler.
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            Toast.makeText(context, SessionUtils.successText, Toast.LENGTH_SHORT).show();
                            MessageSender.notifySuccess(handler);
                        } else {
                            // Forwards the server's error_message when present; a missing or
                            // unreadable result falls through to a failure with no message.
                            if (response.has("error_message")) {
                                String errorMessage = response.getString("error_message");
                                MessageSender.notifyFailure(handler, errorMessage);
                            } else {
                                MessageSender.notifyFailure(handler, null);
                            }
                        }
                    } catch (JSONException e) {
                        MessageSender.notifyFailure(handler, null);
                    }
                } else {
                    MessageSender.notifyFailure(handler, null);
                }
            }

            // Any exception thrown inside the response handling is reported as a plain failure
            // after the dialog is handled.
            @Override
            public void onUserException(Throwable throwable) {
                super.onUserException(throwable);
                if (loadingDialog != null && SessionUtils.isAppForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageSender.notifyFailure(handler, null);
            }
        });

    }

    /**
     * Takes the result of the payment screen (request code 1) for host, the Fragment or Activity
     * that started it: a confirmation is verified with the server and reported to handler; a
     * cancel shows pendingNotice. The PayPal service is stopped whatever the result code.
     */
    public static void onResult(Object host, int resultCode, Intent data, android.os.Handler handler) {
        // The context is the fragment's activity or the host cast directly, so the host must be a
        // Fragment or a Context.
        Context context = host instanceof Fragment ? ((Fragment) host).getActivity() : (Context) host;
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = (PaymentConfirmation) data
                    .getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
            if (confirm != null) {
                // If the lookup throws JSONException, bnCode stays null; org.json's put with a
                // null value removes the key, so verifyPayment then sends no outtradeno.
                String bnCode = null;
                try {
                    bnCode = (String) confirm.a().p().get("bn_code");
                } catch (JSONException e) {
                }
                // onResult is static, so it builds a new provider for the host to gain a context
                // and client. verifyPayment only queues the request, so the stopService below runs
                // before the reply arrives.
                new PayPalPaymentProvider(host).verifyPayment(confirm.b(), handler, bnCode);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // 支付过程中没有点击确定
            Toast.makeText(context, SessionUtils.pendingNotice, Toast.LENGTH_SHORT).show();
        } else if (resultCode == 2) {
            // Result code 2 gets the same pendingNotice toast as a cancel.
            Toast.makeText(context, SessionUtils.pendingNotice, Toast.LENGTH_SHORT).show();
        }
        // Runs for every result code, including ones no branch above matches.
        context.stopService(new Intent(context, PayPalService.class));
    }

    /**
     * Reads the order that createOrder stored in the response and turns order.price into the
     * PayPal amount by dividing it by paypalRate, writing the result back to the order. For
     * example, "65" with rate 6.5 becomes "10.0". If parsing throws, the price is left unchanged.
     */
    @Override
    public void pay(JSONObject response) {
        String outTradeNo = response.optString("outtradeno");
        OrderInfo order = (OrderInfo) response.opt("order");
        try {
            order.price = Float.toString(Float.parseFloat(order.price) / order.paypalRate);
        } catch (Exception e) {
            //just ignore
        }
        // The amount is built as a BigDecimal from the converted string, in the currency the
        // server returned, with the order name as the description.
        PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(order.price), order.currency, order.name, "sale");
        thingToBuy.a(outTradeNo);
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.payment", thingToBuy);
        // Request code 1 is the code onResult's doc describes. Without a fragment, the context
        // must be an Activity for the cast to succeed.
        if (fragment != null) {
            fragment.startActivityForResult(intent, 1);
        } else if (context != null) {
            ((Activity) context).startActivityForResult(intent, 1);
        }
    }
}
