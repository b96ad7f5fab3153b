/*
 * Shows the help page stored as help_url in the account preferences in a WebView, with a progress
 * bar and a tappable error hint that replaces the page on failure. The loadFailed flag ties the
 * callbacks together. onReceivedError sets it and loads a blank document, onPageFinished shows the
 * WebView again only while it is false, and tapping the hint clears it and reloads. SSL errors are
 * settled asynchronously by fetching the same URL with the app's OkHttp client.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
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
import cc.garmenix.yunfan.core.SslHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class QuestionActivity extends VpnBaseActivity {

    private WebView webView = null;
    private ProgressBar progressBar;
    private final String tag = "QuestionActivity";
    private TextView errorHint = null;
    private boolean loadFailed = false;

    /**
     * webView and progressBar must be assigned first. The hint's retry calls this again, which
     * installs fresh chrome and view clients before reloading.
     */
    private void initWebView() {

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置支持javascript
        settings.setJavaScriptEnabled(true);
        webView.requestFocus();

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100 and shown with the value for anything lower.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // The blank replacement page also reaches onPageFinished, and loadFailed keeps it
                // from bringing the WebView back.
                if (view.getVisibility() == View.GONE && !loadFailed) {
                    view.setVisibility(View.VISIBLE);
                    errorHint.setVisibility(View.GONE);
                }

                // A page that finishes at about:blank shows the hint whatever loadFailed holds.
                if (url.equals("about:blank")) {
                    webView.setVisibility(View.GONE);
                    errorHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Set before the blank page is loaded so that its own onPageFinished keeps the
                // WebView hidden.
                loadFailed = true;
                String str = "<!DOCTYPE html>\n" +
                             "<html>\n" +
                             "<head>\n" +
                             "</head>\n" +
                             "<body>\n" +
                             "</body>\n" +
                             "</html>\n";
                view.loadData(str, "text/html; charset=UTF-8", null);//避免出现默认的错误界面
                webView.setVisibility(View.GONE);
                errorHint.setVisibility(View.VISIBLE);
            }

            //处理自签名证书页面异常
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handleSslError(handler, view.getUrl());
            }
        });
    }

    // Proceeds only if the page can be fetched with the app's own HTTP client
    private void handleSslError(final SslErrorHandler handler, String url) {
        OkHttpClient.Builder builder;
        try {
            builder = SslHelper.getClient(this);
        } catch (Exception ex) {
            builder = new OkHttpClient.Builder();
        }
        Request request = new Request.Builder().url(url).get().build();
        builder.build().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        handler.proceed();
                    }

                    @Override
                    public void onFailure(Call call, IOException error) {
                        handler.cancel();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnquestion);
        SharedPreferences account =
                getSharedPreferences("account", Context.MODE_PRIVATE);
        // Defaults to an empty string. It is final because the retry listener captures it.
        final String help_url = account.getString("help_url", "");
        errorHint = (TextView)findViewById(R.id.question_web_error_hint);
        Drawable[] drawables = errorHint.getCompoundDrawables();
        int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
        drawables[1].setBounds(0, 0, size, size);
        errorHint.setCompoundDrawables(null, drawables[1], null, null);
        errorHint.setCompoundDrawablePadding(40);
        errorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the failure state before reloading so that the next successful
                // onPageFinished can show the page.
                loadFailed = false;
                webView.setVisibility(View.VISIBLE);
                errorHint.setVisibility(View.GONE);
                initWebView();
                webView.loadUrl(help_url);
            }
        });
        progressBar = (ProgressBar)findViewById(R.id.vpn_help_progressbar);
        webView = (WebView) findViewById(R.id.vpn_help_webview);

        initWebView();
        webView.loadUrl(help_url);

        // 设置标题
        ((ImageButton) findViewById(R.id.toolbar_title_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(R.id.toolbar_title_name))
                .setText(R.string.frequently_asked_question);
        // Runs after the back button and title text are set.
        initToolbar();
    }


    @Override
    public void onBackPressed() {
        // Steps back through the page history before closing the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        }else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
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
