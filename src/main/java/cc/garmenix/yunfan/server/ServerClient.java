/*
 * Sends JSON POST requests to endpoints under SessionUtils.sessionUrl and turns the replies into
 * stored preferences, static SessionUtils fields, listener callbacks or Handler messages. Each
 * request method builds its own AsyncHttpClient, using SessionUtils.buildSchemeRegistry when
 * SessionUtils.isEnabled() is true, and posts the device-info JSON from
 * SessionUtils.buildDeviceInfo; fetchGeneralConfig instead wraps that JSON with extra fields.
 * Apart from fetchGeneralConfig and setExpiredTimeListener, results reach the caller as a numeric
 * msg.what on the Handler it passes in, so callers must switch on those codes. One loadingDialog
 * field is shared by the spinner-showing requests, and expiry listeners live in a static list
 * shared by every instance.
 */
package cc.garmenix.yunfan.server;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.VpnConfig;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.core.ProfileManager;
import cc.garmenix.yunfan.view.connect.RechargeFragment;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no connection state between calls: every request method creates, configures and fires a
 * fresh client, so calls may overlap, but they then share the loadingDialog field.
 */
public class ServerClient {

    /**
     * Used for SharedPreferences access, building clients and device info, and creating dialogs,
     * so it must outlive any request still in flight.
     */
    private Context context;
    /**
     * Written by fetchConfig, fetchRechargeRecords and fetchSignResult and cleared to null after
     * dismissal; if two of these overlap on one instance, the later dialog replaces the reference
     * and the earlier one is no longer dismissed through this field.
     */
    private Dialog loadingDialog = null;
    /**
     * Static, so listeners registered through any ServerClient are notified by every later expiry
     * response; registration skips entries that are already present by equals.
     */
    private static List<ExpiredTimeListener> listeners = new ArrayList<>();

    /**
     * Receives the remaining-time text from timeDifference (or an empty string) plus the optional
     * "dialog" object from the expiry response, which may be null.
     */
    public interface ExpiredTimeListener {
        void onExpiredTime(String timeText, JSONObject dialogInfo);
    }

    public ServerClient(Context context) {
        this.context = context;
    }

    /**
     * Returns the time from nowDate to endDate as days, hours and minutes written one after
     * another with no separators, or an empty string when the end is not later than now or when
     * parsing fails.
     */
    public static String timeDifference(String endDate, String nowDate) {
        // Both arguments must match this pattern exactly; a null or malformed value makes parse
        // throw, which the catch absorbs, leaving the result empty.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = "";
        try {
            Date nowTime = format.parse(nowDate);//now
            Date endTime = format.parse(endDate);//expired

            //毫秒ms
            long diff = endTime.getTime() - nowTime.getTime();
            // Zero or negative differences, meaning already expired or expiring this instant, fall
            // through to the empty result.
            if (diff > 0) {
                long diffSeconds = diff / 1000;
                long diffDays = diffSeconds / (24 * 60 * 60);
                // Worked example: a difference of 93,780,000 ms is 93,780 s, giving 1 day, (93780
                // % 86400) / 3600 = 2 hours and (93780 % 3600) / 60 = 3 minutes, so the result is
                // "123"; the leading "" turns the expression into string concatenation so the
                // parts are not added together numerically.
                result = diffDays + "" + diffSeconds % (24 * 60 * 60) / (60 * 60) + "" + diffSeconds % (60 * 60) / 60 + "";
            } else {
                result = "";
            }

        } catch (Exception e) {
            // Only the stack trace is printed; the caller still receives the empty result.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Stores each of the three values encrypted under SessionUtils.secretKey, and writes a field
     * only when nothing was stored yet or the decrypted stored value differs, so identical values
     * are not re-encrypted on each call.
     */
    private void saveVersions(String versionInternal, String versionOuter, String versionCenter) {
        SharedPreferences accountSharedPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = accountSharedPreferences.edit();

        // An empty default marks a field that has never been saved, which is what the first half
        // of each condition below checks.
        String prevInternal = accountSharedPreferences.getString("version_internal", "");
        String prevOuter = accountSharedPreferences.getString("version_outer", "");
        String prevCenter = accountSharedPreferences.getString("version_center", "");

        try {
            // save version_internal
            if ("".equals(prevInternal) || !CryptoUtil.decrypt(SessionUtils.secretKey, prevInternal).equals(versionInternal)) {
                // apply() runs after each field, so a field written here stays saved even if a
                // later field's decrypt or encrypt throws.
                spEditor.putString("version_internal", CryptoUtil.encrypt(SessionUtils.secretKey, versionInternal));
                spEditor.apply();
            }

            // save version_outer
            if ("".equals(prevOuter) || !CryptoUtil.decrypt(SessionUtils.secretKey, prevOuter).equals(versionOuter)) {
                spEditor.putString("version_outer", CryptoUtil.encrypt(SessionUtils.secretKey, versionOuter));
                spEditor.apply();
            }

            // save version_center
            if ("".equals(prevCenter) || !CryptoUtil.decrypt(SessionUtils.secretKey, prevCenter).equals(versionCenter)) {
                spEditor.putString("version_center", CryptoUtil.encrypt(SessionUtils.secretKey, versionCenter));
                spEditor.apply();
            }
        } catch (Exception ex) {
            // Any crypto failure ends the method at once, so fields after the failing one are
            // neither compared nor written during this call.
            DialogHelper.showDialog(context, 153);
        }
    }

    /**
     * Concatenates the fixed VpnConfig options in this order and then the server-specific text
     * last; no separators are added here, so any line breaks must already be part of each piece.
     */
    public String buildConfig(String serverConfig) {
        String config = "";
        config += VpnConfig.clientMode;
        config += VpnConfig.devTun;
        config += VpnConfig.protoTcp;
        config += VpnConfig.resolvRetry;
        config += VpnConfig.noBind;
        config += VpnConfig.persistKey;
        config += VpnConfig.persistTun;
        config += VpnConfig.caCertOption;
        config += VpnConfig.nsCertTypeServer;
        config += VpnConfig.cipherOption;
        config += VpnConfig.authOption;
        config += VpnConfig.compLzo;
        config += VpnConfig.authUserPass;
        config += VpnConfig.verbLevel;
        config += serverConfig;
        return config;
    }

    /**
     * Posts device info plus stored identifiers to getGeneral and, on a 200 reply, copies server
     * settings into the "account" preferences and static SessionUtils fields; the request runs
     * asynchronously and the method returns before any of this is stored.
     */
    public void fetchGeneralConfig() {
        try {
            String url = SessionUtils.sessionUrl + "getGeneral";
            AsyncHttpClient client;
            if (SessionUtils.isEnabled()) {
                client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            // A 5 second timeout with up to 3 retries spaced 5 seconds apart, so a dead server can
            // hold this request for roughly 20 seconds or more before it gives up.
            client.setTimeout(5 * 1000);
            client.setMaxRetriesAndTimeout(3, 5 * 1000);
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);

            SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
            boolean isRegistered = prefs.getBoolean("user_registered", false);
            // Devices that have not registered send "unknown" as the username, overwriting
            // whatever buildDeviceInfo put there.
            if (!isRegistered) {
                deviceInfo.put("username", "unknown");
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userdeviceinfo", deviceInfo);

            try {
                // "unknown" is the default that marks a missing entry; such entries are left out
                // of the request rather than sent as that literal value.
                String storedServiceUrl = prefs.getString("user_id", "unknown");
                String storedFallbackUrl = prefs.getString("device_id", "unknown");
                String storedSessionUrl = prefs.getString("session_id", "unknown");

                // user_id
                if (!"unknown".equals(storedServiceUrl)) {
                    // The stored value is decrypted before sending, so the server receives plain
                    // text under the key nginx0.
                    jsonObject.put("nginx0", CryptoUtil.decrypt(SessionUtils.secretKey, storedServiceUrl));
                }

                // device_id
                if (!"unknown".equals(storedFallbackUrl)) {
                    jsonObject.put("nginx0_2", CryptoUtil.decrypt(SessionUtils.secretKey, storedFallbackUrl));
                }

                // session_id
                if (!"unknown".equals(storedSessionUrl)) {
                    jsonObject.put("nginx1", CryptoUtil.decrypt(SessionUtils.secretKey, storedSessionUrl));
                }
            } catch (Exception ex) {
                DialogHelper.showDialog(context, 153);
            }

            // The constructor can throw UnsupportedEncodingException, which the outer catch
            // handles without posting anything.
            StringEntity entity = new StringEntity(jsonObject.toString());
            client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Non-200 successes are ignored entirely, leaving all stored settings
                        // unchanged.
                        if (statusCode == 200) {
                            // getString throws if a key is missing, which jumps to the catch
                            // below; settings handled before the missing key stay stored while
                            // later ones keep their old values, so the order of these blocks
                            // matters.
                            String isUserValidated = response.getString("emailvalidate");
                            String userName = response.getString("emailusername");
                            SharedPreferences.Editor editor = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();

                            // Only the exact string "1" counts as bound; any other value,
                            // including "0" or an empty string, stores false.
                            if ("1".equals(isUserValidated)) {
                                editor.putBoolean("bindemail", true);
                            } else {
                                editor.putBoolean("bindemail", false);
                            }

                            // A reply of "unknown" keeps the previously stored username instead of
                            // overwriting it.
                            if (!"unknown".equals(userName)) {
                                editor.putString("username", userName);
                            }
                            editor.apply();

                            // share_url
                            SessionUtils.shareUrl = response.getString("share_url");

                            // version_internal / version_outer / version_center
                            String versionInternal = response.getString("pre_obscure_url");
                            String versionOuter = response.getString("post_obscure_url");
                            String versionCenter = response.getString("similar_vpn_url");
                            // The three URL-like fields are persisted encrypted through
                            // saveVersions, which compares them against the stored copies first.
                            saveVersions(versionInternal, versionOuter, versionCenter);

                            // recommend_content_web_format / recommend_content_web_format_address
                            String recommendFormat = response.getString("recommend_content_web_format");
                            String recommendHost = response.getString("recommend_content_web_format_address");
                            // Boolean.parseBoolean yields true only for "true" in any letter case;
                            // "1" or "yes" become false.
                            SessionUtils.recommendWebFormat = Boolean.parseBoolean(recommendFormat);
                            SessionUtils.recommendWebAddress = recommendHost;

                            // showqq
                            String isShowingQQ = response.getString("showqq");
                            String textQQ = response.getString("qq");
                            // Each value gets its own editor and apply() call, so each write is
                            // queued independently of the others.
                            context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("showqq", isShowingQQ).apply();
                            context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("qq", textQQ).apply();

                            // help_url
                            String helpUrl = response.getString("help_url");
                            context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("help_url", helpUrl).apply();

                            // serverinterval
                            String serverInterval = response.getString("pinginterval");
                            context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("serverinterval", serverInterval).apply();

                            // servicemail
                            String servicemail = response.getString("email");
                            // commit() writes synchronously on the calling thread, unlike the
                            // apply() calls above.
                            context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("servicemail", servicemail).commit();

                            // recommend_google_sku
                            String recommendGoogleSku = response.optString("recommend_google_sku");
                            // optString returns an empty string for a missing key, so an absent
                            // SKU stores "" instead of aborting through the catch.
                            context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("recommend_google_sku", recommendGoogleSku).commit();
                        }
                    } catch (Exception ex) {
                        DialogHelper.showDialog(context, 153);
                    }
                }
            });
        } catch (UnsupportedEncodingException | JSONException ex) {
            // Reached only when building the request failed, so no request was sent and no
            // callback will run.
            DialogHelper.showDialog(context, 153);
        }
    }


    // 获取服务器服务器列表
    public void fetchConfig(final Handler handler) {
        // The loading dialog is created before the request is posted, unlike the other methods,
        // which create theirs in onStart; it is skipped while the splash screen is showing.
        boolean splashShowing = SessionUtils.isSplashShowing();
        if (!splashShowing) {
            loadingDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
        }
        String url = SessionUtils.sessionUrl + "getconfig3";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        // Longer 20 second timeouts with 2 retries spaced 10 seconds apart give the server list
        // more time than the other endpoints.
        client.setTimeout(20 * 1000);
        client.setConnectTimeout(20 * 1000);
        client.setResponseTimeout(20 * 1000);
        client.setMaxRetriesAndTimeout(2, 10 * 1000);
        JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
        // If encoding fails the dialog is shown and entity stays null, yet the post below is still
        // made.
        StringEntity entity = null;
        try {
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        // Reports back with msg.what 2 on any handled failure and 3 carrying the JSONArray on a
        // 200 success.
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                super.onFailure(statusCode, headers, throwable, response);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                ProfileManager.getInstance(context).loadProfiles(context);
                if (statusCode == 200) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        });
    }

    // 获取充值记录
    public void fetchRechargeRecords(final Handler handler, final boolean showLoading) {
        String url = SessionUtils.sessionUrl + "getUserRechargeRecord";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10 * 1000);
        client.setMaxRetriesAndTimeout(2, 10 * 1000);
        StringEntity entity = null;
        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The spinner needs both showLoading and no splash screen; otherwise loadingDialog
                // keeps whatever value it had.
                if (!SessionUtils.isSplashShowing() && showLoading) {
                    loadingDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                super.onFailure(statusCode, headers, throwable, response);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Only a 200 reply dismisses the dialog and delivers the array as code 1; any
                // other status sends code 2.
                if (statusCode == 200) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = response;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        });
    }

    // 获取用户过期时间
    public void setExpiredTimeListener(ExpiredTimeListener listener) {
        // contains compares by equals, so registering the same listener again adds no duplicate
        // and it is still notified only once per response.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        String url = SessionUtils.sessionUrl + "getUserExpiredTime";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(5 * 1000);
        client.setMaxRetriesAndTimeout(2, 5 * 1000);
        StringEntity entity = null;
        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    // optJSONObject returns null when "dialog" is missing or not an object, and
                    // that null is passed straight to the listeners.
                    JSONObject dialogObject = response.optJSONObject("dialog");
                    String endDate = response.optString("expiredtime");
                    String nowDate = response.optString("now");

                    // Example: expiredtime "2020-01-02 03:04:00" with now "2020-01-01 01:01:00"
                    // differs by 1 day 2 hours 3 minutes, giving "123"; an already passed expiry
                    // gives "".
                    String remaining = timeDifference(endDate, nowDate);
                    String expiredDay = "";

                    SharedPreferences spAccount = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                    boolean userRegistered = spAccount.getBoolean("user_registered", false);
                    // A non-empty remaining time is passed on as is; in every other case
                    // expiredDay stays the empty string.
                    if (!remaining.equals("")) {
                        expiredDay = remaining;
                    } else if (userRegistered) {
                        expiredDay = "";
                    }

                    // listeners are fragments; only notify those still attached
                    for (ExpiredTimeListener listener : listeners) {
                        // Every registered listener must be a Fragment or this cast throws;
                        // listeners whose fragment is not currently added are skipped rather than
                        // removed.
                        if (((Fragment) listener).isAdded()) {
                            listener.onExpiredTime(expiredDay, dialogObject);
                        }
                    }
                }
            }
        });
    }


    // 获取服务器物理线路延时
    public void fetchPingConfig(final Handler handler) {
        String url = SessionUtils.sessionUrl + "getpingconfig";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10 * 1000);
        client.setConnectTimeout(10 * 1000);
        client.setResponseTimeout(10 * 1000);
        // 10 second timeouts with 2 retries spaced 5 seconds apart.
        client.setMaxRetriesAndTimeout(2, 5 * 1000);
        JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
        StringEntity entity = null;
        try {
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            // These overrides do not call super, unlike the failure handlers in the other methods;
            // each only sends code 2.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A non-200 success sends no message, so the caller receives nothing for that
                // case.
                if (statusCode == 200) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    // 获取充值时间列表对象
    public void fetchPlanTimeList(final Handler handler) {
        String url = SessionUtils.sessionUrl + "getPlanTimeYunfanList";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10 * 1000);
        // Only one retry, spaced 10 seconds apart.
        client.setMaxRetriesAndTimeout(1, 10 * 1000);
        StringEntity entity = null;
        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                if (!SessionUtils.isSplashShowing()) {
                    // The dialog is created only while the app is in the foreground and no splash
                    // is showing.
                    if (SessionUtils.isAppForeground(context)) {
                        RechargeFragment.hintDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
                        if (RechargeFragment.hintDialog != null) {
                            // When the recharge fragment is not visible, the dialog is created but
                            // hidden at once, so it still exists and can be dismissed later.
                            if (!RechargeFragment.visibleToUser) {
                                RechargeFragment.hintDialog.hide();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                // Dismissal requires the app to be in the foreground and the static fragment
                // instance to be added; otherwise hintDialog is left set, but code 34 is still
                // sent.
                if (RechargeFragment.hintDialog != null && SessionUtils.isAppForeground(context) && RechargeFragment.instance != null && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.hintDialog.dismiss();
                    RechargeFragment.hintDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 34;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                super.onFailure(statusCode, headers, throwable, response);
                if (RechargeFragment.hintDialog != null && SessionUtils.isAppForeground(context) && RechargeFragment.instance != null && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.hintDialog.dismiss();
                    RechargeFragment.hintDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 34;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // This overload alone checks handler for null, both before dismissing and before
                // sending code 34.
                if (RechargeFragment.hintDialog != null && SessionUtils.isAppForeground(context) && handler != null && RechargeFragment.instance != null && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.hintDialog.dismiss();
                    RechargeFragment.hintDialog = null;
                }
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 34;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a 200 reply dismisses the dialog and delivers the object as code 17; any
                // other status sends code 34 with the dialog left as it was.
                if (statusCode == 200) {
                    if (RechargeFragment.hintDialog != null && SessionUtils.isAppForeground(context) && RechargeFragment.instance != null && RechargeFragment.instance.isAdded()) {
                        RechargeFragment.hintDialog.dismiss();
                        RechargeFragment.hintDialog = null;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 17;
                    msg.obj = response;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 34;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);
                if (RechargeFragment.hintDialog != null && SessionUtils.isAppForeground(context) && RechargeFragment.instance != null && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.hintDialog.dismiss();
                    RechargeFragment.hintDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 34;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Uses the same endpoint as fetchRechargeRecords, but only reports whether the list is empty:
     * code 13 carries a Boolean, and code 14 is sent for the JSONArray failure overload, the only
     * failure handled here.
     */
    public void hasRechargeRecords(final Handler handler) {
        String url = SessionUtils.sessionUrl + "getUserRechargeRecord";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        // Shorter 5 second timeouts with 2 retries, since this is only a yes-or-no check.
        client.setTimeout(5 * 1000);
        client.setMaxRetriesAndTimeout(2, 5 * 1000);
        StringEntity entity = null;
        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                Message msg = handler.obtainMessage();
                msg.what = 14;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Message msg = handler.obtainMessage();
                msg.what = 13;
                if (statusCode == 200) {
                    // true when the user has no recharge records yet
                    msg.obj = response.length() <= 0;
                } else {
                    // A non-200 success is reported as false, the same value as a non-empty list,
                    // so the caller cannot tell the two cases apart.
                    msg.obj = false;
                }
                handler.sendMessage(msg);
            }
        });
    }


    // 获取签到结果
    public void fetchSignResult(final Handler handler) {
        final String url = SessionUtils.sessionUrl + "getSignResult";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(5 * 1000);
        client.setMaxRetriesAndTimeout(2, 5 * 1000);
        StringEntity entity = null;
        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The spinner is created on every start, even while the splash screen is showing,
                // unlike the other loading requests.
                loadingDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                super.onFailure(statusCode, headers, throwable, response);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a 200 reply dismisses the spinner and sends the object as code 1; any other
                // status sends code 2.
                if (statusCode == 200) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = response;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        });
    }

    // 用户签到提交
    public void submitUserSign(final Handler handler) {
        String url = SessionUtils.sessionUrl + "userSign";
        AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(5 * 1000);
        client.setMaxRetriesAndTimeout(2, 5 * 1000);
        StringEntity entity = null;
        try {
            JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
            entity = new StringEntity(deviceInfo.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                Message msg = handler.obtainMessage();
                msg.what = 19;// 签到
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Message msg = handler.obtainMessage();
                msg.what = 20;// 签到
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = handler.obtainMessage();
                if (statusCode == 200) {
                    // optBoolean defaults to false, so a missing or non-boolean sign_result counts
                    // as a failed sign-in (code 18).
                    boolean signResult = response.optBoolean("sign_result", false);

                    if (signResult) {
                        msg.obj = response;
                        msg.what = 17;// 签到成功
                    } else {
                        msg.what = 18;// 签到失败
                    }
                } else {
                    msg.what = 19;// 签到失败
                }
                // The single message built above is sent for every success, whichever code was
                // chosen.
                handler.sendMessage(msg);
            }
        });
    }
}
