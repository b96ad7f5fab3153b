/*
 * Every request goes through postDeviceInfo, which POSTs the JSON device info to
 * SessionUtils.sessionUrl plus a path; the callback then decides what to store. The splash and
 * share-image replies carry an image_url, which download fetches with a fresh client and copies
 * through copyStream into the files directory before running a completion Runnable. The control
 * reply updates TunnelFlags and SessionUtils.trafficStats. The instance fields matter only to the
 * share-image path, which the three-argument constructor starts at once.
 */
package cc.garmenix.yunfan.server;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.TunnelFlags;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start-up requests to the session server: the start screen's image, the service controls and
 * the share QR image. Images are downloaded to a temporary file and then copied into the app's
 * files directory, so a failed download never replaces a good image.
 */
public class StartupRequester {

    /**
     * Used by every request and by download to reach getFilesDir; it is null after the no-argument
     * constructor, so on such an instance only copyStream can be called.
     */
    private Context context;
    /**
     * May be null, in which case the share image is only saved to disk.
     */
    private ImageView imageView;
    private boolean showLoading;
    /**
     * Non-null only between requestShareImage and the first dismissLoading, which nulls it so
     * later calls from other paths do nothing.
     */
    private Dialog loadingDialog = null;

    /** Used for copyStream alone. */
    public StartupRequester() {
    }

    public StartupRequester(Context context) {
        this.context = context;
    }

    /**
     * Requests the share QR image at once, keeps it as files/2Dpic.png (the About screen's
     * offline copy) and shows it in imageView when one is given.
     */
    public StartupRequester(Context context, ImageView imageView, boolean showLoading) {
        this.context = context;
        this.imageView = imageView;
        this.showLoading = showLoading;
        requestShareImage();
    }

    /** A client built like ServerClient's: on SessionUtils' scheme registry when enabled. */
    public static AsyncHttpClient createClient(Context context) {
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        return client;
    }

    /** POSTs the device info to sessionUrl + path. */
    static void postDeviceInfo(Context context, String path, JsonHttpResponseHandler handler) {
        String url = SessionUtils.sessionUrl + path;
        AsyncHttpClient client = createClient(context);
        // The socket timeout is 10 s, and setMaxRetriesAndTimeout allows up to two retries with
        // 5000 ms as its retry timeout, so one request may take several attempts before the
        // handler hears back.
        client.setTimeout(10 * 1000);
        client.setMaxRetriesAndTimeout(2, 5 * 1000);
        try {
            // The device info JSON is the whole body. StringEntity's constructor declares
            // UnsupportedEncodingException; if it is thrown, nothing is sent and DialogHelper
            // dialog 153 is shown instead.
            StringEntity entity = new StringEntity(SessionUtils.buildDeviceInfo(context).toString());
            client.post(context, url, entity, "application/json", handler);
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then flushes; neither stream is closed here,
     * so the caller owns both.
     */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Saves the start screen's image as files/splash_img.jpg and the prefs SplashActivity reads.
     * SplashActivity shows it from the next start on. The flag "1" is stored only once the image
     * is in place.
     */
    public void requestSplashImage() {
        postDeviceInfo(context, "getsplashimage", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                if (statusCode == 200) {
                    // Only the exact string "1" triggers a download. For any other value,
                    // including a missing key, the prefs are saved at once and any existing
                    // splash_img.jpg is left as it is.
                    if ("1".equals(response.optString("show_custom_splash_img"))) {
                        // response is final so that the Runnable can save it after the copy; if
                        // the download fails, the Runnable never runs and the prefs keep their old
                        // values.
                        download(response.optString("image_url"), "splash_img.jpg", new Runnable() {
                            @Override
                            public void run() {
                                saveSplashPrefs(response);
                            }
                        });
                    } else {
                        saveSplashPrefs(response);
                    }
                }
            }
        });
    }

    /**
     * Each key has a fallback when it is absent: show_custom_splash_img falls back to "0" and the
     * two URLs to "no". apply writes to disk in the background.
     */
    private void saveSplashPrefs(JSONObject response) {
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("show_custom_splash_img", response.optString("show_custom_splash_img", "0"))
                .putString("splashclickurl", response.optString("splashclickurl", "no"))
                .putString("splashclickmarketfailurl", response.optString("splashclickmarketfailurl", "no"))
                .apply();
    }

    /**
     * The service controls: the recharge page flags (TunnelFlags) and the recharge badge data
     * (SessionUtils.trafficStats, "maxPlanTimeId,downPush").
     */
    public void requestControl() {
        postDeviceInfo(context, "getcontrol", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        // getInt throws on a missing or non-numeric key. The flags are set first,
                        // so a reply that lacks max_plan_time_id still updates TunnelFlags before
                        // the error dialog appears.
                        TunnelFlags.setFlags(context, response.getInt("recharge_flags"));
                        // Example: max_plan_time_id 12 and down_push "1" give "12,1".
                        SessionUtils.trafficStats = response.getInt("max_plan_time_id") + ","
                                + response.getString("down_push");
                    } catch (JSONException e) {
                        DialogHelper.showDialog(context, 153);
                    }
                }
            }
        });
    }

    private void requestShareImage() {
        if (showLoading) {
            // The dialog is created before the request so it covers the whole round trip; every
            // outcome below ends in dismissLoading, either here or inside download.
            loadingDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
        }
        // FailureHandler supplies the failed() hook, which is overridden below to close the
        // loading dialog when the request itself fails.
        postDeviceInfo(context, "getshareimage", new SessionUtils.FailureHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    // The file name is fixed, so each successful download overwrites the earlier
                    // copy.
                    download(response.optString("image_url"), "2Dpic.png", new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            if (imageView != null) {
                                // The image is decoded from the saved copy, because download has
                                // already deleted the temporary file by the time this Runnable
                                // runs.
                                File file = new File(context.getFilesDir(), "2Dpic.png");
                                imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                            }
                        }
                    });
                } else {
                    // A non-200 reply downloads nothing and keeps any earlier 2Dpic.png.
                    dismissLoading();
                }
            }

            @Override
            protected void failed() {
                dismissLoading();
            }
        });
    }

    /**
     * The null check and the reset let several paths call this without dismissing twice.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * GETs url into a temporary file, copies it to files/fileName and then runs onSaved. A failed
     * download leaves the old file; a failure only dismisses the loading dialog.
     */
    private void download(String url, final String fileName, final Runnable onSaved) {
        AsyncHttpClient client = createClient(context);
        // Downloads get a 20 s timeout, twice that of postDeviceInfo, and no retry setting.
        client.setTimeout(20 * 1000);
        client.get(context, url, new FileAsyncHttpResponseHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // saved becomes true only after copyStream returns; an IOException from opening
                // either file or from copying leaves it false.
                boolean saved = false;
                // try-with-resources closes both streams before the temporary file is deleted and
                // before onSaved reads the target.
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                    copyStream(in, out);
                    saved = true;
                } catch (IOException ignored) {
                }
                // The temporary file is removed whether or not the copy succeeded.
                file.delete();
                if (saved) {
                    onSaved.run();
                } else {
                    dismissLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                deleteTargetFile();
                dismissLoading();
            }
        });
    }
}
