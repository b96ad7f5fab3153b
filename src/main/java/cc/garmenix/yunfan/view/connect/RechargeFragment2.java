/*
 * Shows the purchasable plan list as a server page in a WebView and passes the page's payment
 * result on. onCreateView stores the static instance so other fragments can call loadRechargeList,
 * then builds the error hint and the WebView. The page is posted device info from SessionUtils
 * only when the "account" preferences hold a session id. The loadFailed flag links the WebView
 * callbacks to the error hint: a load error swaps in a blank page and shows the hint, and tapping
 * the hint clears the flag and posts again. A JsBridgeChromeClient exposes PayJsBridge to the page
 * as HostApp and drives the progress bar.
 */
package cc.garmenix.yunfan.view.connect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.JsBridgeChromeClient;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.SslHelper;
import cc.garmenix.yunfan.pay.PayPalPaymentProvider;
import cc.garmenix.yunfan.view.activity.helper.PayJsBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RechargeFragment2 extends Fragment {
    private WebView webView = null; //用于显示购买套餐列表
    private ProgressBar progressBar;
    private TextView errorHint = null;
    /**
     * Set by onReceivedError and cleared only by tapping the error hint, so it stays set while the
     * blank error page loads.
     */
    private boolean loadFailed = false;
    /**
     * Assigned in onCreateView and not cleared here; AccountFragment null-checks it before calling
     * loadRechargeList.
     */
    public static RechargeFragment2 instance = null;

    private void initWebView(View v) {
        webView = (WebView) v.findViewById(R.id.recharge_webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.scrollTo(1, 0);
        webView.scrollTo(0, 0);
        WebSettings webSettings = webView.getSettings();
        // No cache, so every load fetches the current list from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        progressBar = (ProgressBar) v.findViewById(R.id.recharge_progressbar);
        webView.setWebChromeClient(new JsBridgeChromeClient("HostApp",
                PayJsBridge.class, progressBar));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires for the blank error page; the loadFailed check keeps
                // that page hidden behind the hint.
                if (view.getVisibility() == View.GONE && !loadFailed) {
                    view.setVisibility(View.VISIBLE);
                    errorHint.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                loadFailed = true;
                String errorHtml = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "</body>\n" +
                        "</html>\n";
                // Replaces the WebView's own error page with an empty document before hiding the
                // view.
                view.loadData(errorHtml, "text/html; charset=UTF-8", null);
                webView.setVisibility(View.GONE);
                errorHint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handleSslError(handler, error.getUrl());
            }
        });

        loadRechargeList();
    }

    private void handleSslError(final SslErrorHandler handler, String url) {
        //手动检查证书
        OkHttpClient.Builder clientBuilder;
        try {
            clientBuilder = SslHelper.getClient(getActivity());
        } catch (Exception e) {
            handler.cancel();
            return;
        }
        String jsonStr = SessionUtils.buildDeviceInfo(getActivity()).toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), jsonStr);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = clientBuilder.build().newCall(request);
        call.enqueue(new Callback() {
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

    public void loadRechargeList() {
        SharedPreferences userSharedPreferences = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        String sessionId = userSharedPreferences.getString("session_id", "");
        // An empty session id means no login, so the hint is shown instead of posting.
        if (!"".equals(sessionId)) {
            webView.setVisibility(View.VISIBLE);
            errorHint.setVisibility(View.GONE);
            String url = SessionUtils.sessionUrl + "getRechargeList";
            String postData = SessionUtils.buildDeviceInfo(getActivity()).toString();
            try {
                // The device-info JSON is sent as the raw POST body, encoded as UTF-8 bytes.
                webView.postUrl(url, postData.getBytes("utf-8"));
            } catch (UnsupportedEncodingException ex) {
            }
        } else {
            webView.setVisibility(View.GONE);
            errorHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rechargeweb_layout, null);
        errorHint = (TextView) v.findViewById(R.id.vpnrecharge_web_error_hint);
        Drawable[] drawables = errorHint.getCompoundDrawables();
        int width = (int)getResources().getDimension(R.dimen.vpn_update_icon);
        // Index 1 of getCompoundDrawables is the top drawable. It is sized to a square of the icon
        // dimension and set back alone, so the layout must supply a top drawable.
        drawables[1].setBounds(0, 0, width, width);
        errorHint.setCompoundDrawables(null, drawables[1], null, null);
        errorHint.setCompoundDrawablePadding(40);
        // A tap on the hint is the retry path: clearing loadFailed first lets onPageFinished
        // reveal the view again after a good load.
        errorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailed = false;
                loadRechargeList();
            }
        });
        instance = this;
        initWebView(v);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 carries the PayPal result of the page's payment.
        if (requestCode == 1) {
            PayPalPaymentProvider.onResult(this, resultCode, data, PayJsBridge.mHandler);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Child views are removed before destroy, and the field is nulled so the destroyed
            // WebView is not reused.
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {
            }
            webView = null;
        }
    }
}
