/*
 * Connects a billing client at construction and, once it reports code 0, replays existing "inapp"
 * and, where supported, "subs" purchases through handlePurchase. initSkuDetails fills the static
 * skuDetailsList asynchronously, and launchBillingFlow can only start a purchase for a sku already
 * in that list, so details must arrive before fetchOrder. Purchase updates reach a(f, List), go to
 * verifyPurchase, and end in report, which posts to the handler saved by the most recent
 * fetchOrder.
 */
package cc.garmenix.yunfan.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.pay2.PayListener;
import cc.garmenix.yunfan.payment.MessageSender;
import cc.garmenix.yunfan.payment.model.OrderInfo;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.i;
import com.android.billingclient.api.k;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Google Play Billing purchases. Sku details are cached, and each purchase is verified by
 * the session server and consumed only after the server agrees. Results of a purchase started
 * through fetchOrder reach that order's Handler.
 */
public class GooglePayment  implements PayListener, m {

    final String logTag="GooglePayV3";
    //记录所有已查询到的商品
    private static List<n> skuDetailsList;

    private Activity activity = null;
    /**
     * Created once in the constructor with this object registered on its builder; every query,
     * launch and consume call goes through it.
     */
    private b_2 billingClient;


    private Dialog progressDialog;

    /** The Handler of the last fetchOrder; null for purchases found at start-up. */
    private Handler handler;

    //查询sku为异步，所以要监听查询结果
    p skuDetailsListener = new p() {
        // Both sku queries share this listener, so every answer with code 0 and a non-null list is
        // appended to skuDetailsList, which initSkuDetails creates before querying; other answers
        // are only logged.
        @Override
        public void a(f billingResult, List<n> list) {
            Log.i(logTag, "onSkuDetailsResponse");
            if (billingResult.a() == 0 && list != null) {
                Log.i(logTag, "onSkuDetailsResponse->addList:" + list.toString());
                skuDetailsList.addAll(list);
            }else {
                Log.i(logTag, "billingResult getDebugMessage:" + billingResult.b());
            }
        }
    };


    public GooglePayment(final Activity activity) {
        Log.i(logTag, "GooglePayV3");
        this.activity = activity;
        billingClient = b_2.a(activity)
                .a()
                .a(this)
                .b();

        // run() is called directly, so connecting happens on the constructor's thread, not a new
        // one; exceptions thrown while starting are logged and dropped.
        new Runnable() {
            @Override
            public void run() {
                //有异常，用catch捕获
                try {
                    //开始连接
                    billingClient.a(new d_2() {
                        @Override
                        public void a(f billingResult) {
                            //计费客户端连接完成
                            if (billingResult.a() == 0) {
                                Log.i(logTag,"startConnection OK");
                                //查询是否有未被消费的订单
                                k.a_2 purchasesResult = billingClient.b("inapp");
                                // Subscription purchases are appended to the inapp result's list
                                // so one loop handles both; if the subs query returns a non-zero
                                // code only inapp purchases are handled.
                                if (areSubscriptionsSupported2()) {//是否支持 subscribe 商品
                                    k.a_2 result = billingClient.b("subs");
                                    if (result.b() == 0) {
                                        //list add list，把所有的查询到的订单都保存到一个列表中
                                        purchasesResult.c().addAll(result.c());
                                    } else {
                                        Log.e(logTag, "Got an error response trying to query subscription purchases");
                                    }
                                }
                                // 处理查询到的订单
                                for (k purchase : purchasesResult.c()) {
                                    // At start-up handler is still null unless a fetchOrder
                                    // already ran, so verification outcomes here post no message.
                                    handlePurchase(purchase);
                                }
                            }else{
                                Log.i(logTag,"billingResult "+billingResult.b());
                            }
                        }

                        @Override
                        public void a() {
                        }
                    });
                } catch (Exception e) {
                    Log.e(logTag, "Init GooglePay Error ", e);
                }
            }
        }.run();
    }


    /**
     * 查询商品详情
     */
    private void querySkuDetails(List<String> skus,String skuType) {
        // A null or empty sku list or type leaves that part unset on the builder; the answer
        // arrives later in skuDetailsListener.
        o.a_2 builder = o.c();
        if (null!=skus&&skus.size()>0){
            builder.a(skus);
        }
        if (null!=skuType&&skuType.length()>0){
            builder.a(skuType);
        }
        o params = builder.a();
        billingClient.a(params, skuDetailsListener);
    }


    /**
     * Same as fetchOrder; PayRouter reaches this class through this method.
     */
    @Override
    public void startPayment(OrderInfo paramOrderInfo, Handler mHandler) {
        // 发起充值
        fetchOrder(paramOrderInfo, mHandler);

    }

    @Override
    public void pay(JSONObject object) {

    }

    /**
     * 购买结果回调
     * @param billingResult 返回结果标识：code,message
     * @param purchases 多个商品的结果列表
     */
    @Override
    public void a(f billingResult, List<k> purchases) {
        // Purchases are never consumed here; each first goes to verifyPurchase. Any other result,
        // a() == 1 (cancelled) included, is reported as not paid.
        if (billingResult.a() == 0
                && purchases != null) {
            // Each purchase in the update is verified on its own, so an update with two purchases
            // can post two outcomes.
            for (k purchase : purchases) {
                verifyPurchase(purchase);
            }
        } else if (billingResult.a() == 1) {
            Log.i(logTag, "user_canceled");
            report(false);
        } else {
            Log.i(logTag, billingResult==null?"other error":billingResult.b());
            report(false);
        }
    }

    /**
     * Posts nothing when handler is null. Example: report(true) sends what 2, report(false) sends
     * what 1 with null text.
     */
    private void report(boolean paid) {
        if (handler != null) {
            if (paid) {
                MessageSender.notifySuccess(handler);
            } else {
                MessageSender.notifyFailure(handler, null);
            }
        }
    }

    //向服务器验证订单
    void verifyPurchase(k purchase){
        // Posts the purchase to verifyGooglePayOrder; only HTTP 200 with verifyResult true
        // consumes the purchase and reports success, every other outcome reports failure and
        // leaves it unconsumed.
        Log.i(logTag, "verifyDeveloperPayload");

        String url = SessionUtils.sessionUrl + "verifyGooglePayOrder";

        AsyncHttpClient httpClient;

        // Same client setup as the Alipay sign request: scheme registry when enabled, 10000 ms
        // timeout, two retries.
        if (SessionUtils.isEnabled()) {
            httpClient = new AsyncHttpClient(
                    SessionUtils.buildSchemeRegistry(activity));
        } else {
            httpClient = new AsyncHttpClient();
        }
        httpClient.setTimeout(10000);
        httpClient.setMaxRetriesAndTimeout(2, 10000);

        StringEntity ent = null;

        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(activity);
            JSONObject postObj = new JSONObject();
            postObj.put("userdeviceinfo", deviceInfo);
            postObj.put("gpPaytoken", purchase.d());
            postObj.put("gpPaypackageName", purchase.b());
            postObj.put("gpPayproductId", purchase.c());
            postObj.put("orderId",purchase.a());

            ent = new StringEntity(postObj.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(activity, 153);
        } catch (JSONException e) {
            DialogHelper.showDialog(activity, 153);
        }

        httpClient.post(activity, url, ent, "application/json",
                new JsonHttpResponseHandler() {
                    // Every failure callback and onUserException report false, so network errors
                    // reach handler the same way as server refusals.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                                      String response, Throwable error) {
                        super.onFailure(statusCode, headers, response, error);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(activity)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        report(false);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                               Throwable error, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(activity)){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        report(false);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                                 Throwable error, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(activity)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        report(false);
                    }

                    @Override
                    public void onUserException(Throwable error) {
                        super.onUserException(error);
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(activity)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        report(false);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                               JSONObject response) {
                        if (progressDialog != null
                                && SessionUtils.isAppForeground(activity)) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (statusCode == 200) {
                            boolean result = false;
                            try {
                                // A missing or non-boolean verifyResult shows a dialog and leaves
                                // result false, so nothing is consumed and failure is reported.
                                result = response.getBoolean("verifyResult");
                            } catch (JSONException e) {
                                DialogHelper.showDialog(activity, 153);
                            }
                            if (result) {
                                Log.i(logTag, "google pay verify success out_order_id:"+purchase.f());
                                // Consume the purchase asynchronously
                                Log.d(logTag, "We have gas. Consuming it.");
                                // Consumption only starts here and answers later in
                                // consumePurchase's listener, so success is reported whether or
                                // not consumption succeeds.
                                consumePurchase(purchase);
                            }
                            report(result);
                        } else {
                            // Any status other than 200 reaching onSuccess counts as failure.
                            Log.e(logTag,"statusCode is:"+statusCode);
                            report(false);
                        }
                    }
                });
    }

    /**
     * 根据 skuId 发起购买流程
     * @param skuId
     */
    public void launchBillingFlow(final String skuId) {
        // The runnable below is run synchronously on the caller's thread.
        Log.i(logTag, "launchBillingFlow skuId:"+skuId);
        new Runnable() {
            @Override
            public void run() {
                n skuDetails = null;
                // Linear scan for the first entry whose a() equals skuId; with skuDetailsList
                // still null, because initSkuDetails never ran or skipped its queries, nothing is
                // found.
                if(skuDetailsList!=null){
                    //通过 skuId 查询sku列表中能找到对应 skuId 的 skuDetails
                    for (n details : skuDetailsList) {
                        if (details.a().equals(skuId)) {
                            skuDetails = details;
                            break;
                        }
                    }
                }
                // 发起购买
                if (null != skuDetails) {
                    e flowParams = e.j()
                            .a(skuDetails)
                            .a();
                    f billingResult = billingClient
                            .a(activity, flowParams);
                    // A non-zero code is only logged and nothing is reported, so handler gets no
                    // message when the flow fails to start.
                    if (billingResult.a() == 0) {
                        Log.i(logTag, "launchBillingFlow: Success. getDebugMessage:"+billingResult.b());
                    }else{
                        Log.i(logTag, "ResponseCode:"+billingResult.a()+" getDebugMessage:"+billingResult.b());
                    }
                }else{
                    // An unknown sku also sends no message to handler, only a toast and a log
                    // line.
                    Toast.makeText(activity, R.string.vpn_recharge_failed, Toast.LENGTH_SHORT).show();
                    Log.e(logTag,"p_skuDetails is null...");
                }
            }
        }.run();
    }


    /**
     * 批量查询要用的sku
     */
    public void initSkuDetails(List<String> inAppSkus,List<String> subSkus) {
        Log.i(logTag, "initGetskuDetail");
        // Runs only when billingClient.a() returns true; otherwise the list stays as before,
        // possibly null. Each run replaces the static list shared by all instances and issues two
        // async queries whose answers both land in it.
        if (billingClient!=null && billingClient.a()==true) {
            skuDetailsList = new ArrayList<n>();
            querySkuDetails(inAppSkus,"inapp");
            querySkuDetails(subSkus,"subs");
        }
    }


    /**
     * 是否支持订阅
     * @return True if subscriptions are supported.
     */
    public boolean areSubscriptionsSupported2() {
        // Any non-zero code for "subscriptions" logs a warning and returns false.
        f billingResult = billingClient
                .a("subscriptions");
        if (billingResult.a() != 0) {
            Log.w(logTag, "areSubscriptionsSupported() got an error response: " +
                    billingResult.a());
        }
        return billingResult.a() == 0;
    }

    /**
     * Outcomes arrive through a(f, List) and go to handler. Exceptions from starting the flow are
     * logged and dropped.
     */
    public void fetchOrder(OrderInfo order, Handler handler) {
        // Saved before launching because the outcome arrives later through a(f, List); a later
        // call replaces it, so pending results then go to the newer handler.
        this.handler = handler;
        Toast.makeText(activity, "获取订单中...", Toast.LENGTH_SHORT).show();
        try {
            // order.googleSku must match a sku already loaded by initSkuDetails.
            launchBillingFlow(order.googleSku);
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
    }

    /**
     * 消耗掉购买成功的商品
     * @param purchase
     */
    void consumePurchase(k purchase) {
        // Consumption is keyed by purchase.d(), the same value sent to the server as gpPaytoken.
        com.android.billingclient.api.h consumeParams =
                com.android.billingclient.api.h
                        .c()
                        .a(purchase.d())
                        .a();

        // Logs the same line whatever billingResult holds.
        i listener = new i() {
            @Override
            public void a(f billingResult, String purchaseToken) {
                Log.i(logTag, "充值成功..");
            }
        };

        billingClient.a(consumeParams, listener);
    }

    void handlePurchase(k purchase) {
        // Only purchases whose e() equals 1 are verified; others are skipped without a message.
        if (purchase.e() == 1) {
            verifyPurchase(purchase);
        }
    }



}
