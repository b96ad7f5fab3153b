package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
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

public class YohntlPayActivity extends Activity {
    private final String tag = "YohntlPayActivity";
    private WebView webView;
    private Intent intent;
    private Dialog loadingDialog;
    private Handler handler = new Handler();

    public void initWebView() {
        webView = (WebView) findViewById(R.id.vpn_yohntlpay_webview);
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.requestFocus();
        // Makes the WebView background fully transparent.
        webView.setBackgroundColor(0x00000000);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WeChat pay links are handed to the WeChat app
                if (url.startsWith("weixin://wap/pay?")) {
                    // Clearing the dialog here also stops the 10-second check from firing after
                    // the hand-off.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    startActivity(intent);
                    finish();
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;  //Allow WebView to load url;
            }
        });
    }

    public void createPayOrder(int plantype, int id, String name, String price, int adjust,
                               String adjustedprice) {
        // No dialog is created while the splash is showing, so loadingDialog stays null and the
        // 10-second check does nothing in that case.
        if (!SessionUtils.isSplashShowing()) {
            loadingDialog = VpnDialog.createLoadingDialog(YohntlPayActivity.this
                    , R.string.vpn_loading);
        }
        String url = SessionUtils.sessionUrl + "createYohntlOrder";
        AsyncHttpClient httpClient;
        // With SessionUtils enabled, the client uses the scheme registry that SessionUtils builds;
        // otherwise it uses the library defaults.
        if (SessionUtils.isEnabled()) {
            httpClient = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(this));
        } else {
            httpClient = new AsyncHttpClient();
        }
        // Each timeout is 10000 ms, and a failed request is retried at most twice, 5000 ms apart.
        httpClient.setTimeout(10000);
        httpClient.setConnectTimeout(10000);
        httpClient.setResponseTimeout(10000);
        httpClient.setMaxRetriesAndTimeout(2, 5000);
        JSONObject deviceInfo = SessionUtils.buildDeviceInfo(this);

        StringEntity entity = null;
        try {
            // The body has the shape {"order": {plantype, id, name, price, adjust, adjustedprice},
            // "userdeviceinfo": {...}}.
            JSONObject infoObj = new JSONObject();
            JSONObject orderObj = new JSONObject();
            orderObj.put("plantype", plantype);
            orderObj.put("id", id);
            orderObj.put("name", name);
            orderObj.put("price", price);
            orderObj.put("adjust", adjust);
            orderObj.put("adjustedprice", adjustedprice);
            infoObj.put("order", orderObj);
            infoObj.put("userdeviceinfo", deviceInfo);
            entity = new StringEntity(infoObj.toString(), "UTF-8");
        } catch (Exception e) {
            // If building the JSON fails, a dialog is shown with code 0x99, entity stays null, and
            // the post below still goes out.
            DialogHelper.showDialog(this, 0x99);
        }

        httpClient.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            // The three onFailure overloads cover failures with a text, JSON array or JSON object
            // body, and each does the same cleanup and finish.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                    throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                YohntlPayActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                YohntlPayActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                YohntlPayActivity.this.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The page loads only for status 200 with a true "result". If "result" is false,
                // nothing happens here, the dialog stays up, and the 10-second check closes the
                // screen.
                if (statusCode == 200) {
                    boolean result = response.optBoolean("result");
                    if (result) {
                        String payurl = response.optString("payurl");
                        // optString returns an empty string rather than null when "payurl" is
                        // absent.
                        if (payurl != null) {
                            // Encodes a literal plus so it is not read as a space in the query;
                            // "a+b" becomes "a%2Bb".
                            payurl = payurl.replace("+", "%2B");
                        }
                        if (webView != null) {
                            webView.loadUrl(payurl);
                        }
                    }
                } else {
                    // On a non-200 success status only the dialog is cleared; the activity stays
                    // open with nothing loaded.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }

            @Override
            public void onUserException(Throwable throwable) {
                // Same cleanup and finish as the failure callbacks.
                super.onUserException(throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                YohntlPayActivity.this.finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen at once and never steps back through the WebView history.
        YohntlPayActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_yohntl_pay);

        intent = getIntent();

        // The plan type is read from the key "plantpe", and every int extra defaults to 0 when
        // absent.
        int plantype = intent.getIntExtra("plantpe", 0);
        int paymentId = intent.getIntExtra("id", 0);
        String paymentName = intent.getStringExtra("name");
        String paymentOriginPrice = intent.getStringExtra("price");
        int adjust = intent.getIntExtra("adjust", 0);
        String paymentAdjustedPrice = intent.getStringExtra("adjustedprice");

        webView = (WebView) findViewById(R.id.vpn_yohntlpay_webview);
        initWebView();


        // Ten-second check: it only acts if the order request has not yet cleared loadingDialog,
        // then shows SessionUtils.pendingNotice and finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    Toast.makeText(YohntlPayActivity.this, SessionUtils.pendingNotice, Toast
                            .LENGTH_SHORT).show();
                    YohntlPayActivity.this.finish();
                }
            }
        }, 10000);
        // The order request is sent after the WebView is set up, because onSuccess loads the
        // returned URL into it.
        createPayOrder(plantype, paymentId, paymentName, paymentOriginPrice, adjust,
                paymentAdjustedPrice);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending 10-second check so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);

        if (webView != null) {
            webView.removeAllViews();

            try {
                webView.destroy();
            } catch (Throwable e) {
            }

            webView = null;
        }
    }
}
