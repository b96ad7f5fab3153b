/*
 * Creates a QQ payment order on the server, shows the returned pay URL in a WebView, and hands off
 * once the page navigates to a non-http scheme. onCreate reads the plan extras, prepares the
 * WebView, arms a 10-second watchdog on the handler and then posts the order. loadingDialog is the
 * shared signal. Every failure path dismisses and clears it, as does the first navigation the
 * WebView reports. The watchdog acts only while it is still set. If the splash is showing, no
 * dialog is created, so the watchdog never fires.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

public class QQPayActivity extends Activity {

    private WebView webView;
    private Intent intent;
    private Dialog loadingDialog;
    private final String tag = "QQPayActivity";

    private Handler handler = new Handler();

    /**
     * Allows mixed content on API 21 and later. JavaScript is on, file access is off and the cache
     * is bypassed.
     */
    public void initWebView() {
        webView = (WebView) findViewById(R.id.vpn_qqpay_webview);
        WebSettings settings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= 21)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.requestFocus();

        webView.setBackgroundColor(0);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (!url.startsWith("http")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    // Intent.setSelector exists only from API 15.
                    if (Build.VERSION.SDK_INT >= 15)
                        intent.setSelector(null);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    startActivity(intent);
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Uses the registry from SessionUtils.buildSchemeRegistry only while SessionUtils.isEnabled is
     * true. Requests time out after 10 s and are retried up to 2 times, 5 s apart.
     */
    public void createOrder(int plantype, int id, String name, String price, int adjust, String adjustedprice) {
        if (!SessionUtils.isSplashShowing())
            loadingDialog = VpnDialog.createLoadingDialog(this, R.string.vpn_loading);

        String url = SessionUtils.sessionUrl + "createQQOrder";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled())
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(this));
        else
            client = new AsyncHttpClient();

        client.setTimeout(10000);
        client.setConnectTimeout(10000);
        client.setResponseTimeout(10000);
        client.setMaxRetriesAndTimeout(2, 5000);

        JSONObject accountInfo = SessionUtils.buildDeviceInfo(this);
        StringEntity entity = null;
        try {
            // The body has the form
            // {"order":{plantype,id,name,price,adjust,adjustedprice},"userdeviceinfo":{…}}.
            // JSONObject.put with a null value removes the key, so a missing name, price or
            // adjustedprice is left out of the order.
            JSONObject jsonParams = new JSONObject();

            JSONObject order = new JSONObject();
            order.put("plantype", plantype);
            order.put("id", id);
            order.put("name", name);
            order.put("price", price);
            order.put("adjust", adjust);
            order.put("adjustedprice", adjustedprice);

            jsonParams.put("order", order);
            jsonParams.put("userdeviceinfo", accountInfo);

            String params = jsonParams.toString();
            entity = new StringEntity(params, "UTF-8");
        } catch (Exception e) {
            DialogHelper.showDialog(this, 153);
        }

        // All three onFailure overloads and onUserException dismiss the dialog and finish. On a
        // 200 response with result true, the pay URL is loaded and the dialog is left open, so the
        // watchdog still guards the page. A 200 with result false does nothing, and the watchdog
        // closes the screen after 10 s.
        client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseText, Throwable error) {
                super.onFailure(statusCode, headers, responseText, error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray response) {
                super.onFailure(statusCode, headers, error, response);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    if (response.optBoolean("result")) {
                        String payUrl = response.optString("payurl");
                        // Turns every '+' into %2B so that it reaches the server as a literal plus
                        // and is not decoded as a space.
                        if (payUrl != null) payUrl = payUrl.replace("+", "%2B");
                        if (webView != null) webView.loadUrl(payUrl);
                    }
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qq_pay);

        intent = getIntent();

        // The extra key is "plantpe", the same as in OtherPayActivity.
        int plantype = intent.getIntExtra("plantpe", 0);
        int id = intent.getIntExtra("id", 0);
        String name = intent.getStringExtra("name");
        String price = intent.getStringExtra("price");
        int adjust = intent.getIntExtra("adjust", 0);
        String adjusted_price = intent.getStringExtra("adjustedprice");

        webView = (WebView)findViewById(R.id.vpn_jdpay_webview);
        initWebView();

        // Fires 10 s after onCreate. If the dialog is still set, it dismisses it, toasts
        // SessionUtils.pendingNotice and finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    Toast.makeText(QQPayActivity.this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, 10000);

        // Called after the watchdog is armed, so a dialog created here is always covered by it.
        createOrder(plantype, id, name, price, adjust, adjusted_price);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending watchdog so it cannot toast or finish after destruction.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {

            }
            webView = null;
        }
    }

}
