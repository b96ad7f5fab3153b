/*
 * Passes a plan purchase to an outside handler. onCreate reads the plan extras and builds a URL
 * query from them plus the username and channel taken from the device info. loadPayPage then opens
 * SessionUtils.pendingCode followed by that query with an ACTION_VIEW intent and finishes. When no
 * session_id is stored, the WebView is hidden and an error hint is shown instead, and tapping the
 * hint runs loadPayPage again.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherPayActivity extends VpnBaseActivity {

    private WebView webView;
    private Intent intent;
    JSONObject accountInfo;
    String payParams;
    private final String logTag = "OtherPayActivity";
    private TextView errorHint = null;
    private boolean loading = false;

    /**
     * All lookups and encodings run before the first append, so a missing username or channel key
     * returns an empty string. Example: plantype 2, id 5, name "VIP", price "9.9", adjust 0 and a
     * null adjustedprice give
     * ?plantype=2&id=5&name=VIP&price=9.9&adjust=0&adjustedprice=&username=…&channel=…. name,
     * adjustedprice, username and channel are UTF-8 URL-encoded, while price and the ints go in as
     * given. accountInfo must be set and name must not be null before calling.
     */
    public String buildQueryString(int plantype, int id, String name, String price, int adjust, String adjustedprice) {
        StringBuffer sb = new StringBuffer();
        try {
            String encoded_name = URLEncoder.encode(name, "utf-8");
            // A null adjustedprice becomes empty, so the parameter appears as "adjustedprice="
            // instead of failing in the encoder.
            adjustedprice = adjustedprice == null ? "" : adjustedprice;
            String encoded_adjustedprice = URLEncoder.encode(adjustedprice, "utf-8");
            String username = accountInfo.getString("username");
            String encoded_username = URLEncoder.encode(username, "utf-8");
            String channel = accountInfo.getString("channel");
            String encoded_channel = URLEncoder.encode(channel, "utf-8");
            sb.append("?");
            sb.append("plantype=" + plantype);
            sb.append("&id="+id);
            sb.append("&name="+encoded_name);
            sb.append("&price=" + price);
            sb.append("&adjust=" + adjust);
            sb.append("&adjustedprice=" + encoded_adjustedprice);
            sb.append("&username=" + encoded_username);
            sb.append("&channel=" + encoded_channel);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Turns off caching and turns on JavaScript, then goes straight to loadPayPage. onCreate must
     * assign errorHint first, because loadPayPage toggles it.
     */
    public void initWebView() {
        webView = (WebView) findViewById(R.id.other_webview);
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        loadPayPage();
    }

    public void initTitleBar() {
        ImageButton backButton = (ImageButton)findViewById(R.id.toolbar_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView titleText = (TextView)findViewById(R.id.toolbar_title_name);
        titleText.setText(R.string.vpn_recharge_otherpay);
    }

    /**
     * An empty or missing session_id shows the error hint and keeps the activity open. Otherwise
     * the URI is pendingCode with payParams appended. If starting the intent throws, for example
     * when no activity can handle the URI, the exception is caught and the screen stays with the
     * WebView visible.
     */
    public void loadPayPage() {
        String session_id = getSharedPreferences("account", Context.MODE_PRIVATE).getString("session_id", "");
        if (!"".equals(session_id)) {
            webView.setVisibility(View.VISIBLE);
            errorHint.setVisibility(View.GONE);

            String pendingCode = SessionUtils.pendingCode;

            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(pendingCode + payParams);
                intent.setData(uri);
                startActivity(intent);
                // Finishing right after the hand-off keeps this screen out of the back stack.
                finish();
            } catch (Exception e) {

            }
        } else {
            webView.setVisibility(View.GONE);
            errorHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_pay);
        initToolbar();

        intent = getIntent();

        // The extra key is read as "plantpe", so the sender must use that exact name. Missing int
        // extras default to 0, and missing strings are null.
        int plantpe = intent.getIntExtra("plantpe", 0);
        int id = intent.getIntExtra("id", 0);
        String name = intent.getStringExtra("name");
        String price = intent.getStringExtra("price");
        int adjust = intent.getIntExtra("adjust", 0);
        String adjusted_price = intent.getStringExtra("adjustedprice");

        accountInfo = SessionUtils.buildDeviceInfo(this);
        payParams = buildQueryString(plantpe, id, name, price, adjust, adjusted_price);

        errorHint = (TextView)findViewById(R.id.other_error_hint);
        Drawable[] drawables = errorHint.getCompoundDrawables();
        int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
        // Index 1 is the hint's top drawable, sized to vpn_update_icon and placed 40 pixels above
        // the text.
        drawables[1].setBounds(0, 0, size, size);
        errorHint.setCompoundDrawables(null, drawables[1], null, null);
        errorHint.setCompoundDrawablePadding(40);
        errorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the hint retries the whole hand-off, so a session stored since the last
                // try now takes the intent path.
                loading = false;
                loadPayPage();
            }
        });
        initWebView();
        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeAllViews runs before destroy. Any Throwable from destroy is ignored, and the field
        // is cleared so no later code touches the destroyed view.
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
