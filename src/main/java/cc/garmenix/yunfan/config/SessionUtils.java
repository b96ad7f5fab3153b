/*
 * Holds process-wide static state that server replies fill and the rest of the app reads, and runs
 * the start-up session exchange. requestSession posts the device info to the service address and
 * falls back once to the fallback address. On success it stores the encrypted session address and
 * port, starts InitClient and signals the caller's handler. Every request is built by newClient
 * and uses FailureHandler, which sends all failures to one failed() callback. The remaining
 * helpers are checks on the device, the network, packages and text, and they depend only on their
 * arguments and system services.
 */
package cc.garmenix.yunfan.config;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.core.VpnStatus;
import cc.garmenix.yunfan.net.InitClient;
import cc.garmenix.yunfan.server.AccountManager;
import cc.garmenix.yunfan.server.StartupRequester;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared state and helpers: the session with the backend, the device info sent with
 * every request, the payment settings the server hands out, and small checks.
 */
public class SessionUtils {
    private static final String TAG = "SessionUtils";

    /** The addresses the app starts from; settings that default to this machine. */
    public static String serviceUrl = System.getProperty("yunfan.service.url", "http://127.0.0.1:8090/");
    /**
     * Both addresses are read once, from system properties, when the class loads; they are not
     * final and can be reassigned at run time.
     */
    public static String fallbackServiceUrl = System.getProperty("yunfan.fallback.url", "http://127.0.0.1:8090/");
    /** Key of the at-rest encryption of the stored addresses. */
    public static final String secretKey = "cc.garmenix.yunfan.account";
    /** "0": trust every server certificate and use the HTTP library's own registry. */
    public static final String sslMode = "0";
    public static final String packageName = "cc.garmenix.yunfan";

    /** Base URL of the session's API server, ending in "/". */
    public static String sessionUrl;
    /** The session's file-server port. */
    public static String fileServerPort;
    public static boolean recommendWebFormat;
    public static String recommendWebAddress;
    /** The share link. */
    public static String shareUrl;
    /** MD5 of the tunnel program the server expects. */
    public static String obfsMethodMd5;
    public static int ssServerPort = 443;
    public static boolean vpnStopRequested;

    // Payment settings from the plan list or the recharge page: "0" turns a pay method off.
    public static String statusOne;
    public static String statusTwo;
    public static String statusThree;
    public static String statusFour;
    public static String statusFive;
    public static String statusSix;
    public static String statusSeven;
    public static String statusEight;
    public static String statusNine;
    public static String statusTen;
    public static String statusEleven;
    public static String statusTwelve;
    public static String statusThirteen;
    public static String successText;
    public static String pendingNotice;
    public static String failureText;
    /** Union-pay page URL. */
    public static String pendingSessionId;
    /** Union-pay row, "title,discount". */
    public static String pendingUserId;
    /** Other-pay page URL. */
    public static String pendingCode;
    /** PayPal client id. */
    public static String fallbackHost;
    /** WeChat app id for builds outside the "googleplay" channel. */
    public static String sessionKey;
    /** WeChat app id for the "googleplay" channel. */
    public static String hostKey;
    /** WeChat app id of RoyalPay WeChat orders; no value is known. */
    public static final String authToken = "";
    /** PayPal environment: production. */
    public static final String environment = "live";

    /** Shown by checkUpdate; the main screen dismisses it when it pauses. */
    public static Dialog loadingDialog;
    /** "maxPlanTimeId,downPush" from the start-up control request. */
    public static String trafficStats = "0,0";
    /**
     * One pool shared by the whole process: threads are created on demand and reused, and nothing
     * in this class shuts it down.
     */
    public static ExecutorService cachedPool = Executors.newCachedThreadPool();
    /** The server group last expanded in the server list; -1 for none. */
    public static int selectedGroupPosition = -1;
    /**
     * Starts at -1, like selectedGroupPosition.
     */
    public static int selectedIndex = -1;

    /** True while the splash screen is in front. */
    private static boolean splashShowing = false;

    /** Country calling code and region, for getCountryName. */
    private static final String CALLING_CODES = " 1=US 7=RU 20=EG 27=ZA 30=GR 31=NL 32=BE 33=FR 34=ES 36=HU"
            + " 39=IT 40=RO 41=CH 43=AT 44=GB 45=DK 46=SE 47=NO 48=PL 49=DE 51=PE 52=MX 53=CU 54=AR"
            + " 55=BR 56=CL 57=CO 58=VE 60=MY 61=AU 62=ID 63=PH 64=NZ 65=SG 66=TH 81=JP 82=KR 84=VN"
            + " 86=CN 90=TR 91=IN 92=PK 93=AF 94=LK 95=MM 98=IR 211=SS 212=MA 213=DZ 216=TN 218=LY"
            + " 220=GM 221=SN 222=MR 223=ML 224=GN 225=CI 226=BF 227=NE 228=TG 229=BJ 230=MU 231=LR"
            + " 232=SL 233=GH 234=NG 235=TD 236=CF 237=CM 238=CV 239=ST 240=GQ 241=GA 242=CG 243=CD"
            + " 244=AO 245=GW 248=SC 249=SD 250=RW 251=ET 252=SO 253=DJ 254=KE 255=TZ 256=UG 257=BI"
            + " 258=MZ 260=ZM 261=MG 262=RE 263=ZW 264=NA 265=MW 266=LS 267=BW 268=SZ 269=KM 290=SH"
            + " 291=ER 297=AW 298=FO 299=GL 350=GI 351=PT 352=LU 353=IE 354=IS 355=AL 356=MT 357=CY"
            + " 358=FI 359=BG 370=LT 371=LV 372=EE 373=MD 374=AM 375=BY 376=AD 377=MC 378=SM 380=UA"
            + " 381=RS 382=ME 383=XK 385=HR 386=SI 387=BA 389=MK 420=CZ 421=SK 423=LI 500=FK 501=BZ"
            + " 502=GT 503=SV 504=HN 505=NI 506=CR 507=PA 508=PM 509=HT 590=GP 591=BO 592=GY 593=EC"
            + " 594=GF 595=PY 596=MQ 597=SR 598=UY 599=CW 670=TL 672=NF 673=BN 674=NR 675=PG 676=TO"
            + " 677=SB 678=VU 679=FJ 680=PW 681=WF 682=CK 683=NU 685=WS 686=KI 687=NC 688=TV 689=PF"
            + " 690=TK 691=FM 692=MH 850=KP 852=HK 853=MO 855=KH 856=LA 880=BD 886=TW 960=MV 961=LB"
            + " 962=JO 963=SY 964=IQ 965=KW 966=SA 967=YE 968=OM 970=PS 971=AE 972=IL 973=BH 974=QA"
            + " 975=BT 976=MN 977=NP 992=TJ 993=TM 994=AZ 995=GE 996=KG 998=UZ";

    public static boolean isSplashShowing() {
        return splashShowing;
    }

    /**
     * checkUpdate reads this to skip its loading dialog while the splash screen is up.
     */
    public static void setSplashShowing(boolean showing) {
        splashShowing = showing;
    }

    /** The custom certificate registry is used only when certificates are checked. */
    public static boolean isEnabled() {
        // With sslMode fixed at "0", this returns false.
        return !"0".equals(sslMode);
    }

    /** http and https, the latter with the client certificate store from the assets. */
    public static SchemeRegistry buildSchemeRegistry(Context context) {
        SSLSocketFactory sslFactory;
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = context.getAssets().open("nginx1.bks");
            try {
                // The store is read from the assets with its password. The stream is closed even
                // when loading fails.
                keyStore.load(in, "nginx2".toCharArray());
            } finally {
                in.close();
            }
            // The same store is passed as both the client key store and the trust store.
            sslFactory = new SSLSocketFactory(keyStore, "nginx2", keyStore);
        } catch (Exception e) {
            Log.w(TAG, "Client certificate store not loaded", e);
            // If the asset is missing or unreadable, https uses the library's default factory
            // instead, so a registry is still built.
            sslFactory = SSLSocketFactory.getSocketFactory();
        }
        SchemeRegistry registry = new SchemeRegistry();
        // The standard ports apply when a URL gives none: 80 for http and 443 for https.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslFactory, 443));
        return registry;
    }

    /** A new object on every call: the account and the distribution channel. */
    public static JSONObject buildDeviceInfo(Context context) {
        // Every helper here shares the "account" preferences. A device that has not registered
        // reports "unknown" as its user name.
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        JSONObject info = new JSONObject();
        try {
            info.put("username", prefs.getString("username", "unknown"));
            info.put("channel", getChannel(context));
        } catch (JSONException e) {
            // put only fails for a null key or a non-finite number
        }
        return info;
    }

    /** The "channel" meta-data of the application, or "" when it has none. */
    public static String getChannel(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Any meta-data type is turned into text, so a numeric channel such as 100 yields
            // "100".
            if (metaData != null && metaData.get("channel") != null) {
                return String.valueOf(metaData.get("channel"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** True only while the app's main process shows an activity in front. */
    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly like the package counts, so a separate process
                // with a suffixed name is never matched.
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // A null process list, or no entry for this package, counts as background.
        return false;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 means the version could not be read.
            return 0;
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            // Only whether the lookup succeeds matters; the returned info is discarded.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isVpnConnected() {
        return VpnStatus.getLastLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
    }

    /** Whether a TCP connection to host:port opens within 3 s. Blocks; never throws. */
    public static boolean isHostReachable(String host, String port) {
        Socket socket = new Socket();
        try {
            // The port is trimmed first, so " 443" works. A port that is not a number, an unknown
            // host, a refusal or the 3000 ms timeout all reach the catch and give false.
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), 3000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // The socket is closed on both paths, and a failure to close does not change the
                // result.
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Whether the text is an e-mail address; false for null. */
    public static boolean isEmailAddress(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** The name of the country with this calling code (86, 7 ...) in the user's language. */
    public static String getCountryName(int country) {
        // Example: 86 builds " 86=", which is found in the table. The two characters after it,
        // "CN", make a Locale whose display name is in the default language. Every region in the
        // table must therefore be exactly two letters.
        String key = " " + country + "=";
        int at = CALLING_CODES.indexOf(key);
        if (at < 0) {
            // A calling code that is not in the table gives an empty name.
            return "";
        }
        String region = CALLING_CODES.substring(at + key.length(), at + key.length() + 2);
        return new Locale("", region).getDisplayCountry();
    }

    /** Gets a session from the service address, or else the fallback one, for the splash screen. */
    public static void requestSession(Context context, Handler handler) {
        // With tryFallback true, a failure here makes one more attempt at the fallback address,
        // and that attempt does not fall back again.
        fetchSession(context, serviceUrl, handler, true);
    }

    /** Gets a new session from the fallback address; handler may be null. */
    public static void requestSessionFallback(Handler handler, Context context) {
        // The arguments come in the order handler, context, unlike requestSession.
        fetchSession(context, fallbackServiceUrl, handler, false);
    }

    /** Renews the session after the server stopped answering. */
    public static void refreshSession(Context context) {
        // With no handler, the result shows only in sessionUrl and fileServerPort.
        requestSessionFallback(null, context);
    }

    /**
     * POSTs the device info to base + "getsession" and stores the session as a register reply is
     * stored. The handler gets 8192 for a new session and 12288 when none could be had.
     */
    private static void fetchSession(final Context context, String base, final Handler handler,
                                     final boolean tryFallback) {
        try {
            AsyncHttpClient client = newClient(context);
            // The device info is sent as the JSON body of the POST.
            StringEntity entity = new StringEntity(buildDeviceInfo(context).toString());
            client.post(context, base + "getsession", entity, "application/json", new FailureHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A status other than 200 skips straight to failed(). A 200 reply that lacks
                    // session_url or fileserver_port, or whose values cannot be stored, shows
                    // error 153 and then also reaches failed(), so the fallback is still tried.
                    if (statusCode == 200) {
                        try {
                            saveSession(context, response.getString("session_url"), response.getString("fileserver_port"));
                            // InitClient starts only after saveSession has set sessionUrl and
                            // fileServerPort.
                            new InitClient(context).start();
                            // The return keeps the success path from reaching failed().
                            send(handler, 8192);
                            return;
                        } catch (Exception e) {
                            DialogHelper.showDialog(context, 153);
                        }
                    }
                    failed();
                }

                @Override
                protected void failed() {
                    // The fallback request runs with tryFallback false, so at most two addresses
                    // are tried before the handler gets 12288.
                    if (tryFallback) {
                        requestSessionFallback(handler, context);
                    } else {
                        send(handler, 12288);
                    }
                }
            });
        } catch (Exception e) {
            // Building the client or the body failed before any request was sent. The caller still
            // gets 12288, but no fallback is tried.
            DialogHelper.showDialog(context, 153);
            send(handler, 12288);
        }
    }

    /** Sends every failure (no answer, an error status, a reply that is not JSON) to failed(). */
    public abstract static class FailureHandler extends JsonHttpResponseHandler {
        /**
         * Each onFailure overload calls this after the library's own handling.
         */
        protected abstract void failed();

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            super.onFailure(statusCode, headers, response, throwable);
            failed();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
            super.onFailure(statusCode, headers, throwable, response);
            failed();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            super.onFailure(statusCode, headers, throwable, response);
            failed();
        }
    }

    private static void saveSession(Context context, String url, String fileserverPort) throws Exception {
        SharedPreferences.Editor editor = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
        // Both values are encrypted with secretKey before being written; the plain values are kept
        // in the static fields for this process.
        editor.putString("session_id", CryptoUtil.encrypt(secretKey, url));
        editor.putString("session_id2", CryptoUtil.encrypt(secretKey, fileserverPort));
        // commit writes synchronously, so the values are stored before the handler hears about the
        // session.
        editor.commit();
        sessionUrl = url;
        fileServerPort = fileserverPort;
    }

    private static void send(Handler handler, int what) {
        // A null handler means the caller does not want a result.
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    private static AsyncHttpClient newClient(Context context) {
        AsyncHttpClient client = StartupRequester.createClient(context);
        client.setTimeout(5 * 1000);
        // Each attempt times out after 5000 ms, with up to 3 retries 5000 ms apart. A server that
        // never answers can therefore take several timeouts before failed() runs.
        client.setMaxRetriesAndTimeout(3, 5 * 1000);
        return client;
    }

    /** Registers the not yet registered user; the handler gets 8 when done, 2 when not. */
    public static void registerAccount(Context context, boolean showLoading, Handler handler) {
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // If no user name or password is stored, empty strings are passed on as they are.
        new AccountManager(context).register(prefs.getString("username", ""), prefs.getString("password", ""),
                showLoading, handler);
    }

    /** Asks sessionUrl + "checkupdate" whether a newer version exists and offers it. */
    public static void checkUpdate(final Context context) {
        try {
            AsyncHttpClient client = newClient(context);
            StringEntity entity = new StringEntity(buildDeviceInfo(context).toString());
            // Needs sessionUrl from an earlier session request. The URL ends in "/", so the path
            // is appended directly.
            client.post(context, sessionUrl + "checkupdate", entity, "application/json", new FailureHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // While the splash screen shows, no loading dialog is created, and
                    // dismissLoading then finds nothing to close.
                    if (!isSplashShowing()) {
                        loadingDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The loading dialog is dismissed for every reply, before the reply is looked
                    // at.
                    dismissLoading();
                    String needUpdate = response.optString("needupdate");
                    // Both "true" and "1" count as needing an update. A missing key gives "" and
                    // no dialog.
                    if (statusCode == 200 && ("true".equals(needUpdate) || "1".equals(needUpdate))) {
                        // Buttons that report back send to a handler nothing listens on.
                        new VpnDialog().createUpdateDialog(context, response.optString("updatetitle"),
                                response.optString("description"), response.optString("updateaction"),
                                response.optString("updateurl"), new Handler(Looper.getMainLooper()), null);
                    }
                }

                @Override
                protected void failed() {
                    dismissLoading();
                }
            });
        } catch (Exception e) {
            // The failure happened before the request started, so onStart never ran and no loading
            // dialog exists.
            DialogHelper.showDialog(context, 153);
        }
    }

    private static void dismissLoading() {
        // Clearing the field after dismissing stops a second dismiss of the same dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /** Before the first registration: probes the internal site stored by the general settings. */
    public static void probeSites(Context context) {
        probe(context, "version_internal");
    }

    /** After the first registration request: probes the outer site stored by the general settings. */
    public static void probeOuterSites(Context context) {
        probe(context, "version_outer");
    }

    /** Tests on a worker thread whether the stored site's host answers, and logs it. */
    private static void probe(Context context, String key) {
        String stored = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString(key, "");
        // The stored value is encrypted text; an empty or missing value leaves nothing to probe.
        if ("".equals(stored)) {
            return;
        }
        try {
            // A decryption failure or an unparsable URI reaches the catch, which logs it and skips
            // the probe.
            final URI site = URI.create(CryptoUtil.decrypt(secretKey, stored));
            final int port = site.getPort() != -1 ? site.getPort() : ("https".equals(site.getScheme()) ? 443 : 80);
            // Runs on its own thread because isHostReachable blocks for up to 3 s. The result is
            // only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean reachable = isHostReachable(site.getHost(), String.valueOf(port));
                    Log.i(TAG, site.getHost() + (reachable ? " reachable" : " not reachable"));
                }
            }).start();
        } catch (Exception e) {
            Log.w(TAG, "Stored site " + key + " not readable", e);
        }
    }
}
