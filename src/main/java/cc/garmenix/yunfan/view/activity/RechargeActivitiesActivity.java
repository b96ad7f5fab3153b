/*
 * Shows the server's recharge list page in a WebView, with a JavaScript bridge exposed to the page
 * under the name HostApp through JsBridgeChromeClient and PayJsBridge. Results that return to this
 * activity are passed to PayPalPaymentProvider together with PayJsBridge.mHandler. Back navigates
 * the page history before closing.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.JsBridgeChromeClient;
import cc.garmenix.yunfan.pay.PayPalPaymentProvider;
import cc.garmenix.yunfan.view.activity.helper.PayJsBridge;
import cc.garmenix.yunfan.view.swipeback.ToolbarSwipeActivity;

public class RechargeActivitiesActivity extends ToolbarSwipeActivity {

    WebView webView;
    private final String tag = "RechargeActivities";

    /**
     * Must run before loadRechargeList, which uses webView.
     */
    public void initWebView() {
        webView = (WebView) findViewById(R.id.vpn_recharge_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
    }

    public void initTitleBar() {
        ((ImageButton) findViewById(R.id.toolbar_title_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        TextView titleName = (TextView) findViewById(R.id.toolbar_title_name);
        titleName.setText(R.string.recharge_activities_title);
        initToolbar();
    }

    /**
     * The URL is the getRechargeList config path appended to SessionUtils.sessionUrl. Each call
     * installs a new bridge chrome client before loading.
     */
    public void loadRechargeList() {
        //WebView加载web资源
        String rechargeUrl = SessionUtils.sessionUrl + "configservice/services/vpnconfig/getRechargeList";
        webView.setWebChromeClient(new JsBridgeChromeClient("HostApp", PayJsBridge.class, null));
        webView.loadUrl(rechargeUrl);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recharge_activities);

        initWebView();
        initTitleBar();
        loadRechargeList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 carries the PayPal result of the page's payment.
        if (requestCode == 1) {
            PayPalPaymentProvider.onResult(this, resultCode, data, PayJsBridge.mHandler);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Same teardown as the other pay screens: child views are removed, errors from destroy are
        // ignored, and the field is cleared.
        super.onDestroy();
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
