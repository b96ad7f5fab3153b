/*
 * Creates a payment order on the session server and shows the returned pay page in a WebView, then
 * hands any navigation from that page to an external viewer and closes. onCreate reads the order
 * fields from the intent, sets up the WebView, starts a ten-second watchdog and calls submitOrder.
 * The error callbacks dismiss loadingDialog and finish. A successful result only loads payurl, and
 * the watchdog still closes the screen if the dialog remains after ten seconds.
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

public class JDPayActivity extends Activity {
    private final String TAG = "JDPayActivity";
    private WebView webView;

    /**
     * Doubles as an in-progress flag: it is set to null whenever it is dismissed, and the watchdog
     * acts only while it is non-null.
     */
    private Dialog loadingDialog;

    private Intent payIntent;

    /**
     * Built while the activity is created, so the watchdog runs on the main thread; onDestroy
     * removes its pending callbacks.
     */
    private Handler handler = new Handler();

    public void initWebView(){
        webView = (WebView) findViewById(R.id.vpn_jdpay_webview);
        WebSettings settings = webView.getSettings();

        //打开支持5.0版本的https嵌入http连接
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //打开javascript支持
        settings.setJavaScriptEnabled(true);
        //是否支持文件访问
        settings.setAllowFileAccess(false);
        //是否启用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 使页面获得焦点
        webView.requestFocus();
        // 背景透明，不禁用滚动条
        webView.setBackgroundColor(0);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                finish();

                return true;
            }
        });
    }

    public void submitOrder(int plantype, int id, String name, String price, int adjust, String adjustedprice){
        // While the splash is showing no dialog is made, so the watchdog never fires and only the
        // callbacks can end the screen.
        if(!SessionUtils.isSplashShowing()) {
            loadingDialog = VpnDialog.createLoadingDialog(JDPayActivity.this, R.string.vpn_loading);
        }

        String url = SessionUtils.sessionUrl + "createJDOrder";

        AsyncHttpClient client;

        // When sessions are enabled, the client is built on the scheme registry from SessionUtils
        // instead of the default one.
        if(SessionUtils.isEnabled()){
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(this));
        } else {
            client = new AsyncHttpClient();
        }

        client.setTimeout(10000);
        client.setConnectTimeout(10000);
        client.setResponseTimeout(10000);
        // Up to two retries, five seconds apart, come on top of the ten-second timeouts, so
        // callbacks can arrive after the watchdog has already closed the screen.
        client.setMaxRetriesAndTimeout(2, 5000);

        JSONObject deviceInfo = SessionUtils.buildDeviceInfo(this);

        StringEntity entity = null;

        try{
            JSONObject order = new JSONObject();

            order.put("plantype", plantype);
            order.put("id", id);
            order.put("name", name);
            order.put("price", price);
            order.put("adjust", adjust);
            order.put("adjustedprice", adjustedprice);

            // The body takes the form {"order": {...}, "userdeviceinfo": {...}}, sent as UTF-8
            // JSON.
            JSONObject request = new JSONObject();
            request.put("order", order);
            request.put("userdeviceinfo", deviceInfo);

            entity = new StringEntity(request.toString(), "UTF-8");
        } catch (Exception ex){
            // If building the body throws, entity stays null and the post below still runs with
            // it.
            DialogHelper.showDialog(this, 153);
        }

        client.post(JDPayActivity.this, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statuscode, Header[] headers, JSONObject response) {
                // Only a 200 with result true loads a page. A 200 with result false leaves the
                // dialog up for the watchdog, while other codes dismiss it without finishing.
                switch (statuscode) {
                    case 200 :
                        boolean result = response.optBoolean("result");
                        if (result) {
                            String payUrl = response.optString("payurl");
                            if(payUrl != null){
                                // Escapes literal plus signs as %2B so they are not read as
                                // encoded spaces; for example, "a+b" becomes "a%2Bb".
                                payUrl = payUrl.replace("+", "%2B");
                            }

                            // A screen already closed has no page to load it into.
                            if (webView != null) {
                                webView.loadUrl(payUrl);
                            }
                        }
                        break;
                    default:
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        break;
                }
            }

            @Override
            public void onUserException(Throwable error) {
                // Each error callback dismisses the dialog and finishes, which returns the user to
                // the previous screen.
                super.onUserException(error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                JDPayActivity.this.finish();
            }

            @Override
            public void onFailure(int statuscode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statuscode, headers, throwable, errorResponse);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                JDPayActivity.this.finish();
            }

            @Override
            public void onFailure(int statuscode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statuscode, headers, responseString, throwable);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                JDPayActivity.this.finish();
            }

            @Override
            public void onFailure(int statuscode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statuscode, headers, throwable, errorResponse);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                JDPayActivity.this.finish();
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
        setContentView(R.layout.activity_jd_pay);

        payIntent = getIntent();

        // plantype comes from the "plantpe" key, so senders must use that exact key; missing
        // integers default to 0.
        int plantype = payIntent.getIntExtra("plantpe", 0);
        int id = payIntent.getIntExtra("id", 0);
        String name = payIntent.getStringExtra("name");
        String price = payIntent.getStringExtra("price");
        int adjust = payIntent.getIntExtra("adjust", 0);
        String adjustedprice = payIntent.getStringExtra("adjustedprice");

        webView = (WebView) findViewById(R.id.vpn_jdpay_webview);
        initWebView();

        // Ten seconds after creation, if the dialog is still showing, this shows the pending
        // notice and closes the screen; a pay page that loaded but never navigated away ends here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                    loadingDialog = null;

                    Toast.makeText(JDPayActivity.this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT).show();
                    JDPayActivity.this.finish();
                }
            }
        }, 10000);

        submitOrder(plantype, id, name, price, adjust, adjustedprice);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so the watchdog cannot toast or finish
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeAllViews();
            // destroy is wrapped so that a failure while tearing down the WebView does not escape
            // onDestroy; clearing the field makes late HTTP callbacks skip loadUrl.
            try {
                webView.destroy();
            } catch (Throwable ex) {
            }
            webView = null;
        }
    }
}
