/*
 * Shows a payment web page in a WebView beside a transfer amount worked out from the "price" and
 * "discount" extras. onCreate parses both extras into fields before initViews runs, because
 * initViews reads them to fill the two price labels. When the page raises an SSL error, the
 * WebView is held until the app's own OkHttp client requests the same URL, and the outcome of that
 * request decides whether the page proceeds or is cancelled. Back steps through the WebView
 * history before finishing, and onDestroy tears the WebView down.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.SslHelper;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UnionPayActivity extends VpnBaseActivity {
    WebView webView;
    Intent intent;
    double price;
    double discount;

    private final String tag = "UnionPayActivity";
    private ProgressBar progressBar;
    private TextView priceText;
    private TextView discountPriceText;

    /**
     * Requests the page with the app's own HTTP client; the SSL error is only
     * ignored if that request gets through.
     */
    private void checkSslCertificate(final SslErrorHandler handler, String sslUrl) {
        // If SslHelper.getClient throws, a plain OkHttpClient.Builder is used instead, so the
        // check falls back to OkHttp's default trust settings.
        OkHttpClient.Builder httpClient;
        try {
            httpClient = SslHelper.getClient(this);
        } catch (Exception e) {
            httpClient = new OkHttpClient.Builder();
        }
        Request request = new Request.Builder().url(sslUrl).build();

        // The call runs asynchronously, so the WebView keeps waiting on the error until one of
        // these callbacks calls proceed or cancel.
        httpClient.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                handler.proceed();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.cancel();
            }
        });
    }

    public void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.vpn_unionpay_progressbar);
        webView = (WebView) findViewById(R.id.vpn_unionpay_webview);
        priceText = (TextView) findViewById(R.id.vpn_union_price);
        discountPriceText = (TextView) findViewById(R.id.vpn_union_discount_price);
        WebSettings webSettings = webView.getSettings();
        // setMixedContentMode only exists from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // error.getUrl() is the address whose certificate failed, so the check hits that
                // exact URL.
                checkSslCertificate(handler, error.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with an empty HTML document so the WebView's built-in
                // error page is not shown.
                String data = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "</body>\n" +
                        "</html>\n";
                view.loadData(data, "text/html; charset=UTF-8", null);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again and moves it.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // The page address is whatever string SessionUtils.pendingSessionId holds when the views
        // are built.
        webView.loadUrl(SessionUtils.pendingSessionId);

        double basePrice = price;
        double discountRate = discount;
        // For example, price 3.0 and discount 0.5 gives the label "汇款金额：3.0*0.5=".
        priceText.setText("汇款金额：" + basePrice + "*" + discountRate + "=");

        // The "#.00" pattern keeps exactly two decimals with HALF_UP rounding and no forced
        // leading zero: 3.0 * 0.5 = 1.5 shows as "1.50", and 0.4 * 1.0 shows as ".40".
        DecimalFormat df = new DecimalFormat("#.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        discountPriceText.setText(df.format(price * discount));
    }

    public void initTitleBar() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.toolbar_title_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView btnName = (TextView) findViewById(R.id.toolbar_title_name);
        btnName.setText(R.string.unionpay_title);
        initToolbar();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_union_pay);

        intent = getIntent();

        // Both extras must be numeric strings; Double.parseDouble throws on a missing (null) or
        // non-numeric value.
        price = Double.parseDouble(intent.getStringExtra("price"));
        discount = Double.parseDouble(intent.getStringExtra("discount"));
        webView = (WebView) findViewById(R.id.vpn_unionpay_webview);

        initViews();
        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.removeAllViews();

            try {
                // Errors raised while destroying are swallowed so teardown always continues, and
                // the field is cleared afterwards.
                webView.destroy();
            } catch (Throwable e) {
            }

            webView = null;
        }
    }

}
