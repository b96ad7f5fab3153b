/*
 * Pays an order through the Alipay SDK in two steps. startPayment checks a stored registration
 * flag and network access, then requestPaymentSign posts the order and device details as JSON to
 * the session server, which answers with signed order content. The private pay builds the pay
 * string from that answer, runs PayTask on a new thread and maps the returned status to messages
 * on the caller's Handler through MessageSender. The context from the constructor is cast to
 * Activity for PayTask and runOnUiThread, so it must be an Activity.
 */
package cc.garmenix.yunfan.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.payment.MessageSender;
import cc.garmenix.yunfan.pay2.PayListener;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.g.b_2;
import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPayment implements PayListener {
    /**
     * Loading dialog for the sign request: set in onStart and cleared by the first callback that
     * finds the app in the foreground; if the app is in the background it is not dismissed and the
     * field keeps it.
     */
    private Dialog progressDialog;
    /**
     * Used for HTTP, dialogs and preferences, and cast to Activity for PayTask, so passing a
     * non-Activity context throws ClassCastException when a payment starts.
     */
    private Context context;

    public AlipayPayment(Context context) {
        this.context = context;
    }

    /**
     * Every network or server failure ends in notifyFailure on mHandler. A positive answer that
     * lacks sign, sign_type or content only shows a dialog and sends no message, so the caller
     * then hears nothing.
     */
    private void requestPaymentSign(String alisdkversion,
                                    final Handler mHandler, String subject, String body,
                                    String total_fee, OrderInfo orderInfo) {

        String url = SessionUtils.sessionUrl + "getAliSign";

        AsyncHttpClient httpClient;

        // With SessionUtils enabled the client is built from its scheme registry; otherwise the
        // default client is used.
        if (SessionUtils.isEnabled()) {
            httpClient = new AsyncHttpClient(
                    SessionUtils.buildSchemeRegistry(context));
        } else {
            httpClient = new AsyncHttpClient();
        }
        httpClient.setTimeout(10000);
        // A failed request is retried up to twice before a failure callback runs.
        httpClient.setMaxRetriesAndTimeout(2, 10000);

        StringEntity ent = null;

        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
            JSONObject dataObj = new JSONObject();
            dataObj.put("alisdkversion", alisdkversion);
            dataObj.put("userdeviceinfo", deviceInfo);
            dataObj.put("subject", subject);
            dataObj.put("body", body);
            dataObj.put("total_fee", total_fee);

            JSONObject orderJSON = new JSONObject();
            orderJSON.put("plantype", orderInfo.planType);
            orderJSON.put("id", orderInfo.id);
            orderJSON.put("name", orderInfo.name);
            orderJSON.put("price", orderInfo.price);
            orderJSON.put("adjustedprice", orderInfo.adjustedPrice);
            orderJSON.put("adjust", orderInfo.adjust);

            dataObj.put("order", orderJSON);

            ent = new StringEntity(dataObj.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        } catch (JSONException e) {
            DialogHelper.showDialog(context, 153);
        }

        httpClient.post(context, url, ent, "application/json",
                new JsonHttpResponseHandler() {

                    // The three onFailure overloads and onUserException behave the same: dismiss
                    // the dialog when the app is in the foreground, then report failure with no
                    // message text.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                                      String response, Throwable error) {
                        super.onFailure(statusCode, headers, response, error);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(context)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        MessageSender.notifyFailure(mHandler, null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                               Throwable error, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(context)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        MessageSender.notifyFailure(mHandler, null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                                 Throwable error, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(context)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        MessageSender.notifyFailure(mHandler, null);
                    }

                    @Override
                    public void onUserException(Throwable error) {
                        super.onUserException(error);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(context)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        MessageSender.notifyFailure(mHandler, null);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog = VpnDialog.createLoadingDialog(
                                context, R.string.vpn_loading);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                               JSONObject response) {

                        if (progressDialog != null
                                && SessionUtils.isAppForeground(context)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Only HTTP 200 is accepted; any other status reaching onSuccess is
                        // reported as a failure without text.
                        if (statusCode == 200) {

                            boolean result = false;

                            try {
                                // A missing or non-boolean result shows a dialog and leaves result
                                // false, so the failure branch below also sends a message.
                                result = response.getBoolean("result");
                            } catch (JSONException e) {
                                DialogHelper.showDialog(context, 153);
                            }

                            if (result) {
                                try {
                                    String sign = response.getString("sign");

                                    String signType = response
                                            .getString("sign_type");
                                    // Only the sign is URL-encoded; content and sign_type go into
                                    // the pay string unchanged.
                                    String encodedSign = URLEncoder.encode(
                                            sign, "UTF-8");

                                    String content = response
                                            .getString("content");

                                    pay(content, encodedSign, signType, mHandler);
                                } catch (UnsupportedEncodingException e) {
                                    DialogHelper.showDialog(context, 153);
                                } catch (JSONException e) {
                                    DialogHelper.showDialog(context, 153);
                                }
                            } else {
                                // error_message is optional; when absent the failure message
                                // carries null.
                                String errorMessage = null;
                                try {
                                    errorMessage = response
                                            .getString("error_message");
                                } catch (JSONException e) {
                                }
                                MessageSender.notifyFailure(mHandler,
                                        errorMessage);
                            }
                        } else {
                            MessageSender.notifyFailure(mHandler, null);
                        }
                    }
                });
    }

    /**
     * Example: content a=1, encoded sign S and sign type T give a=1&sign="S"&sign_type="T".
     * PayTask.pay returns its result string directly, so the call is made on a new thread.
     */
    private void pay(String content, String encodeSign, String signType,
                     final Handler mHandler) {

        final String payInfo = content + "&sign=\"" + encodeSign
                + "\"&sign_type=\"" + signType + "\"";

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask((Activity) context);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                b_2 payResult = new b_2(result);
                // 对支付结果进行解析
                payResult.b();
                // The status is compared as a string: "9000" sends success, "8000" only shows a
                // toast and sends no message, and any other value, null included, sends failure.
                String resultStatus = payResult.a();

                if (TextUtils.equals(resultStatus, "9000")) {
                    MessageSender.notifySuccess(mHandler);
                } else {
                    // "8000"：支付结果确认中
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // Toast 只能在主线程显示
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });

                    } else {
                        // 其他值按支付失败处理
                        MessageSender.notifyFailure(mHandler, null);
                    }
                }
            }
        };

        // 在后台线程中调用支付接口
        Thread payThread = new Thread(payRunnable);
        // pay returns at once; mHandler gets the outcome later from the worker thread.
        payThread.start();
    }

    /**
     * This PayListener entry point does nothing; Alipay payments start only through startPayment.
     */
    @Override
    public void pay(JSONObject object) {


    }

    /**
     * Checks run in order: registration, network, then the sign request; a failed check shows a
     * hint dialog and sends nothing to mHandler. Example: adjust 1 with price "30" and
     * adjustedPrice "25" sends a fee of "25"; any other adjust value sends "30".
     */
    @Override
    public void startPayment(OrderInfo order, Handler mHandler) {
        // Reads the "account" preferences in mode 0; a missing user_registered key counts as not
        // registered.
        SharedPreferences settings=context.getSharedPreferences("account", 0);
        boolean registered = settings.getBoolean("user_registered", false);
        if (registered) {
            // 检测网络是否可用，提示
            if (SessionUtils.hasNetworkConnection(context)) {
                // 向后台服务器获取支付签名
                if(order.adjust==1){
                    requestPaymentSign(getSdkVersion(), mHandler, order.name,
                            order.name, order.adjustedPrice, order);
                }else{
                    requestPaymentSign(getSdkVersion(), mHandler, order.name,
                            order.name, order.price, order);
                }
            } else {
                VpnDialog.createCustomDialog(context, R.string.vpn_hint,
                        R.string.vpn_check_network);
            }
        } else {
            VpnDialog.createCustomDialog(context, R.string.vpn_hint,
                    R.string.vpn_register_first);
        }
    }

    /**
     * 获取支付宝 SDK 版本号
     */
    public String getSdkVersion() {
        // A fresh PayTask is built on each call only to read its version.
        PayTask payTask = new PayTask((Activity) context);
        String version = payTask.getVersion();
        return version;
    }
}
