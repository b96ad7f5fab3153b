/*
 * Requests a server-side WeChat order and hands the returned pay parameters to the installed
 * WeChat app. startPayment runs the same registration, network and price checks as the PayPal
 * provider. createOrder then registers the app id from SessionUtils.authToken, checks the WeChat
 * API level, and posts the order to createRoyalWechatOrder. On a true result without retcode, it
 * fills a PayReq from payparam and sends it. Nothing in this class receives the payment outcome or
 * calls notifySuccess, so the handler only hears about failures.
 */
package cc.garmenix.yunfan.pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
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
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPaymentProvider implements PayListener {

    /**
     * Used for every dialog, toast, preference read and request; startPayment reads preferences
     * from it directly, so it has to be non-null.
     */
    private Context context;

    /**
     * Set by onStart and cleared by each terminal callback, but only while SessionUtils reports
     * the app in the foreground.
     */
    private Dialog loadingDialog;

    public WeChatPaymentProvider(Context context) {
        this.context = context;
    }

    /**
     * Builds the same JSON body layout as the PayPal provider. It differs in the endpoint, the
     * retry policy and the API-level gate: an older WeChat app only gets a toast, and the handler
     * is not called.
     */
    private void createOrder(final Handler handler, String subject, String body, String totalFee, final OrderInfo order) {
        String requestUrl = SessionUtils.sessionUrl + "createRoyalWechatOrder";
        // Kept final so the response callback can send the PayReq through the same registered
        // instance. The app is registered under the same token used to create it.
        final IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, SessionUtils.authToken);
        iwxapi.registerApp(SessionUtils.authToken);
        // minimum WeChat API level that supports payment
        boolean isSupported = iwxapi.getWXAppSupportAPI() >= 570425345;
        if (isSupported) {
            // This toast appears before the request starts, in addition to the loading dialog that
            // onStart shows.
            Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();
            AsyncHttpClient client;
            if (SessionUtils.isEnabled()) {
                client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            // Each attempt waits up to 30 s, with up to three retries spaced 10000 ms apart.
            client.setTimeout(30000);
            client.setMaxRetriesAndTimeout(3, 10000);
            StringEntity entity = null;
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
                    // Replaces the shared field, so overlapping requests share one reference.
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
                    // Only status 200 continues; anything else is reported as a failure with no
                    // message.
                    if (statusCode == 200) {
                        boolean result;
                        try {
                            // optBoolean defaults to false, so a missing "result" takes the error
                            // branch.
                            result = response.optBoolean("result", false);
                            if (result) {
                                // A response that carries retcode only shows
                                // SessionUtils.pendingNotice, and WeChat is not opened.
                                if (response != null && !response.has("retcode")) {
                                    // Every payparam field is read with getString, so any missing
                                    // key throws into the catch below and is reported as a failure
                                    // with no message.
                                    JSONObject json = response.optJSONObject("payparam");
                                    PayReq req = new PayReq();
                                    req.appId = json.getString("appid");
                                    req.partnerId = json.getString("partnerid");
                                    req.prepayId = json.getString("prepayid");
                                    req.nonceStr = json.getString("noncestr");
                                    req.timeStamp = json.getString("timestamp");
                                    req.packageValue = json.getString("package");
                                    req.sign = json.getString("sign");
                                    // extData joins name and price with "#": name "Monthly" and
                                    // price "30" give "Monthly#30".
                                    req.extData = order.name + "#" + order.price;
                                    iwxapi.sendReq(req);
                                } else {
                                    Toast.makeText(context, SessionUtils.pendingNotice, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Without error_message only a toast appears, and the handler is
                                // not notified.
                                if (response.has("error_message")) {
                                    String errorMessage = response.getString("error_message");
                                    MessageSender.notifyFailure(handler, errorMessage);
                                } else {
                                    Toast.makeText(context, "创建订单失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            MessageSender.notifyFailure(handler, null);
                        }
                    } else {
                        MessageSender.notifyFailure(handler, null);
                    }
                }

                // This overload, the two that follow and onUserException all dismiss the dialog
                // under the foreground check and report a failure with no message.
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
        } else {
            Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Required by PayListener; nothing in this class calls it.
     */
    @Override
    public void pay(JSONObject json) {

    }

    /**
     * Applies the user_registered preference and network checks before ordering; failures show a
     * VpnDialog hint without notifying the handler. The order name is both subject and body, and
     * total_fee is adjustedPrice when adjust is 1, else price.
     */
    @Override
    public void startPayment(OrderInfo orderInfo, Handler handler) {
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
}
