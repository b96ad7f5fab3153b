/*
 * Creates a payment order on the server and completes it in a WebView that hands the payment link
 * to the Alipay app. onCreate reads the plan details from the intent, prepares the WebView, starts
 * a 10 second watchdog and calls createOrder, which posts the order as JSON. A successful reply's
 * payurl is loaded into the WebView, whose client catches any alipays:/alipay URL, opens it as an
 * external intent and finishes the activity. The loading dialog is shared by the response handler,
 * the WebView client and the watchdog; each dismisses it and sets it to null, and the watchdog
 * acts only if it is still set.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class RoyalAliPayActivity extends Activity {

    private final String TAG = "RoyalAliPayActivity";
    private WebView webView;
    private Intent intent;
    /**
     * Loading dialog for the order request. It is null when none was shown (splash visible) or
     * once any path has dismissed it, and that is how the watchdog tells whether loading is still
     * pending.
     */
    private Dialog dialog;
    /**
     * Main-thread handler for the 10 second watchdog; its callbacks are removed in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * 初始化支付用的 WebView，拦截支付宝链接并拉起支付宝 App
     */
    public void initWebView() {
        webView = (WebView)findViewById(R.id.vpn_royalalipay_webview);
        WebSettings settings = webView.getSettings();
        // setMixedContentMode exists only from API 21, so older versions keep the WebView default.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // 先启用 JS
        settings.setJavaScriptEnabled(true);
        // 根据内容缩放
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // 默认编码 UTF-8
        settings.setDefaultTextEncodingName("UTF-8");
        // 允许访问 content 资源
        settings.setAllowContentAccess(true);
        //  先关闭缓存
        settings.setAppCacheEnabled(false);
        // 禁用内置缩放
        settings.setBuiltInZoomControls(false);
        // 将图片调整到适应 webview 的大小
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 不加载缓存内容
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 自动加载图片
        settings.setLoadsImagesAutomatically(true);
        // 允许访问文件
        settings.setAllowFileAccess(true);
        // 启用本地存储
        settings.setDomStorageEnabled(true);
        webView.requestFocus();
        // Color 0 is fully transparent, so the layout behind the WebView shows through.
        webView.setBackgroundColor(0);
        // 会出现滚动条，一般在滚动的时候会出现
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // 处理网页内部的交互事件
        // 拦截支付宝协议链接并交给支付宝 App 处理
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handle = false;
                // Returning true keeps the WebView from loading the Alipay scheme itself; the URL
                // goes to whichever app handles it and this screen closes. All other URLs return
                // false, so the WebView loads them normally, including redirects on the way to the
                // Alipay link.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    handle = true;
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    finish();
                } else {
                    handle = false;
                }
                return handle;
            }
        });
    }

    public void createOrder(final int plantype, final int id, final String name, final String price, final int adjust, final String adjustedprice) {
        // No loading dialog is shown while the splash is up, which leaves dialog null and so also
        // makes the watchdog do nothing.
        if (!SessionUtils.isSplashShowing()) {
            // show loading dialog
            dialog = VpnDialog.createLoadingDialog(this, R.string.vpn_loading);
        }
        String url = SessionUtils.sessionUrl + "createRoyalAliOrder";
        AsyncHttpClient client;
        // When SessionUtils.isEnabled() is true, the client uses the scheme registry built by
        // SessionUtils instead of the library default.
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(this));
        } else {
            client = new AsyncHttpClient();
        }
        // Connect and response timeouts are 10 s each, the same span as the watchdog posted in
        // onCreate.
        client.setTimeout(10000);
        client.setConnectTimeout(10000);
        client.setResponseTimeout(10000);
        // retry twice, 5 s apart
        client.setMaxRetriesAndTimeout(2, 5000);

        JSONObject userDeviceInfo = SessionUtils.buildDeviceInfo(this);
        StringEntity entity = null;
        // The request body is {"order": {plantype, id, name, price, adjust, adjustedprice},
        // "userdeviceinfo": device info}. If building it throws, dialog 153 is shown and entity
        // stays null.
        try {
            JSONObject paramObject = new JSONObject();
            JSONObject order = new JSONObject();
            order.put("plantype", plantype);
            order.put("id", id);
            order.put("name", name);
            order.put("price", price);
            order.put("adjust", adjust);
            order.put("adjustedprice", adjustedprice);
            paramObject.put("order", order);
            paramObject.put("userdeviceinfo", userDeviceInfo);
            entity = new StringEntity(paramObject.toString(), "UTF-8");
        } catch (Exception ex) {
            DialogHelper.showDialog(RoyalAliPayActivity.this, 153);
        }
        client.post(RoyalAliPayActivity.this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // On a 200 reply with a true "result", the dialog is left open; it closes when the
                // WebView client intercepts the Alipay link, or through the watchdog. A 200 reply
                // without a true result also leaves the dialog for the watchdog.
                if (statusCode == 200) {
                    if (response.optBoolean("result")) {
                        String payurl = response.optString("payurl");
                        if (payurl != null) {
                            // A literal '+' is percent-encoded so it is not read as a space in the
                            // query: "a+b" becomes "a%2Bb".
                            payurl = payurl.replace("+", "%2B");
                        }
                        if (webView != null) {
                            webView.loadUrl(payurl);
                        }
                    }
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Every failure variant, and an exception thrown inside a callback, closes the
                // dialog and finishes the activity, returning the user to the previous screen.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                finish();
            }

            @Override
            public void onUserException(Throwable e) {
                super.onUserException(e);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                finish();
            }

            @Override
            public void onStart() {
                super.onStart();
            }

        });
    }

    /**
     * Back finishes immediately, even while the order request is still in flight.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_royal_ali_pay);
        this.intent = getIntent();

        try {
            //当前操作界面所需的信息
            int plantype = intent.getIntExtra("plantpe", 0);
            int id = intent.getIntExtra("id", 0);
            String name = intent.getStringExtra("name");
            String price = intent.getStringExtra("price");
            int adjust = intent.getIntExtra("adjust", 0);
            String adjustedprice = intent.getStringExtra("adjustedprice");

            // 初始化WebView
            webView = (WebView)findViewById(R.id.vpn_royalalipay_webview);
            this.initWebView();

            // 10 秒后若仍在加载，则提示并关闭页面
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /*
                     * 当网络比较差的时候，如果轮询中 dialog 已经被销毁(顾RoyalAliPayActivity 已经被finish)， 这里不做销毁处理，避免由于dialog为空而导致程序crash
					 */
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                        Toast.makeText(RoyalAliPayActivity.this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }, 10000);

            // Called after the watchdog is posted, so the timeout covers the whole request.
            this.createOrder(plantype, id, name, price, adjust, adjustedprice);
        } catch (Exception e) {
            // Any exception in setup is only logged; the activity stays on screen.
            Log.e(TAG, "RoyPay支付宝SDK支付异常", e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending watchdog so it cannot touch the dialog or call finish after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeAllViews();
            try {
                // Errors from destroy are ignored; the field is cleared either way.
                webView.destroy();
            } catch (Throwable e) {
            }
            webView = null;
        }
    }

}
