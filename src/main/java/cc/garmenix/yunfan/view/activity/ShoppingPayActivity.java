/*
 * Shows a payment QR code loaded from the URL in the launching intent, lets the user save it to
 * the gallery, and counts down three minutes before marking the code expired. The refresh icon is
 * visible only after expiry or a failed load, and it calls loadQrcode. loadQrcode posts the stored
 * order JSON, device info and the image's pixel size to the session server. On a reply with a true
 * result and a code URL, it loads the new image and restarts the countdown. showCountdown,
 * showExpired and showLoadFailed each set the same three views, so every path leaves one
 * consistent on-screen state.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingPayActivity extends BaseActivity {
    /**
     * 180000 ms is three minutes, which matches the title text set in showCountdown.
     */
    private final int timeoutMillis = 180000;
    private ImageView qrcodeImage;
    private TextView timeText;
    private TextView timeTitle;
    private ImageView updateButton;
    /**
     * Ticks once per second and shows whole seconds left by integer division, so 179500 ms
     * displays "179秒". onFinish switches to the expired state. The views it touches are assigned
     * in onCreate before the first start.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            timeText.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            showExpired();
        }
    };
    /**
     * Holds the first image URL from the intent. The success callback in loadQrcode uses a local
     * of the same name, so a refreshed URL is never stored here.
     */
    private String codeUrl;
    private Intent intent;
    /**
     * Order JSON as text, taken from the intent and parsed again on every refresh.
     */
    private String requestEntity;
    /**
     * Set only while a refresh request is pending. Every callback dismisses it and clears the
     * field, so no dialog is dismissed twice.
     */
    private Dialog loadingDialog;

    /**
     * Saves nothing while no code image is shown (not loaded yet, or its load failed). The image
     * goes into the shared gallery with an empty title and description; the toast tells only of a
     * save the gallery took.
     */
    private void saveQrcode() {
        // No bitmap is shown before the load finishes or after it fails; in those cases the method
        // returns without saving.
        if (!(qrcodeImage.getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) qrcodeImage.getDrawable()).getBitmap();
        if (MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "") != null) {
            Toast.makeText(ShoppingPayActivity.this, "已保存到相册", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the refresh icon and starts the full three-minute countdown again from the beginning.
     */
    private void showCountdown() {
        updateButton.setVisibility(View.GONE);
        timeTitle.setText("三分钟有效");
        timeText.setVisibility(View.VISIBLE);

        countDownTimer.start();
    }

    /**
     * Reached from onFinish; the refresh icon then becomes the only way to get a new code.
     */
    private void showExpired() {
        updateButton.setVisibility(View.VISIBLE);
        timeTitle.setText("二维码已失效，请刷新");
        timeText.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        timeTitle.setText("获取二维码失败");
        timeText.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
    }

    private void loadQrcode() {
        // The loading dialog is skipped while the splash screen is flagged as showing.
        // SplashActivity sets that flag in onCreate and clears it in onPause.
        if (!SessionUtils.isSplashShowing()) {
            loadingDialog = VpnDialog.createLoadingDialog(ShoppingPayActivity.this, R.string.vpn_loading);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        // getDimension returns pixels, and the cast truncates them, so the server receives the
        // image size in whole device pixels.
        int width = (int) (getResources().getDimension(R.dimen.wechat_scan_qrcode_width));
        int height = (int) (getResources().getDimension(R.dimen.wechat_scan_qrcode_heigh));

        String wsUrl = SessionUtils.sessionUrl + "createShoppingOrder";
        AsyncHttpClient client;
        // When SessionUtils reports enabled, the client is built on its scheme registry; otherwise
        // a default client is used.
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(this));
        } else {
            client = new AsyncHttpClient();
        }

        // Allows 20 s for connect and response, with up to two retries spaced 10 s apart.
        client.setTimeout(20000);
        client.setConnectTimeout(20000);
        client.setResponseTimeout(20000);
        client.setMaxRetriesAndTimeout(2, 10000);

        JSONObject deviceInfo = SessionUtils.buildDeviceInfo(this);
        StringEntity stringEntity;
        try {
            // The body has the shape {"order": ..., "userdeviceinfo": ..., "width": w, "height":
            // h}. If requestEntity is not valid JSON, the parse throws and the catch shows
            // DialogHelper dialog 153.
            JSONObject finalRequestEntity = new JSONObject();
            finalRequestEntity.put("order", new JSONObject(requestEntity));
            finalRequestEntity.put("userdeviceinfo", deviceInfo);
            finalRequestEntity.put("width", width);
            finalRequestEntity.put("height", height);
            stringEntity = new StringEntity(finalRequestEntity.toString(), "UTF-8");
        } catch (Exception e) {
            DialogHelper.showDialog(this, 153);
            stringEntity = null;
        }

        client.post(ShoppingPayActivity.this, wsUrl, stringEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Each failure path dismisses the dialog and shows the failure state, which leaves
                // the refresh icon available for another try.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                showLoadFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                showLoadFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                showLoadFailed();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Only a 200 reply is examined; any other success status just dismisses the dialog
                // and leaves the view as it was. optBoolean reads a missing "result" as false.
                if (statusCode == 200) {
                    boolean result = responseBody.optBoolean("result");
                    if (result) {
                        String codeUrl = responseBody.optString("codeurl");
                        // optString returns "" for a missing key, so the empty check also catches
                        // a reply without "codeurl".
                        if (codeUrl == null || "".equals(codeUrl) || codeUrl.length() < 1) {
                            showLoadFailed();
                        } else {
                            // SOURCE keeps the downloaded original on disk, and atMost lets Glide
                            // downsample the bitmap to fit the target view.
                            Glide.with(ShoppingPayActivity.this)
                                    .load(codeUrl)
                                    .asBitmap()
                                    .atMost()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(qrcodeImage);

                            showCountdown();
                        }
                    } else {
                        showLoadFailed();
                    }
                }

            }

            @Override
            public void onUserException(Throwable t) {
                // Ends in the failure state, like the failure callbacks.
                super.onUserException(t);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                showLoadFailed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_pay);
        initToolbar();

        intent = getIntent();
        codeUrl = intent.getStringExtra("codeurl");
        requestEntity = intent.getStringExtra("requestEntity");

        qrcodeImage = (ImageView) findViewById(R.id.shopping_qrcode_img);

        // Uses the same Glide settings as a refresh, so saveQrcode can act only once this bitmap
        // has been set.
        Glide.with(this)
                .load(codeUrl)
                .asBitmap()
                .atMost()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(qrcodeImage);


        Button btnSavePay = (Button) findViewById(R.id.scanpay_save_btn);

        TextView titleName = (TextView) findViewById(R.id.toolbar_title_name);
        titleName.setText(R.string.vpn_recharge_shoppingpay);
        ImageButton toolbarBack = (ImageButton) findViewById(R.id.toolbar_title_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingPayActivity.this.onBackPressed();
            }
        });

        // Both tapping the image and pressing the save button store the current bitmap.
        qrcodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrcode();
            }
        });
        btnSavePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrcode();
            }
        });

        timeTitle = (TextView) findViewById(R.id.scanpay_time_title);
        timeText = (TextView) findViewById(R.id.scanpay_time);
        updateButton = (ImageView) findViewById(R.id.scanpay_time_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQrcode();
            }
        });

        // The countdown starts straight away, whether or not the first image has finished loading.
        showCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from updating views after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
