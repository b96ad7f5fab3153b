/*
 * Runs startup once permissions are settled: it picks the next screen and prepares session
 * settings. initSplash may show a stored custom image and seeds encrypted service URLs in the
 * "account" preferences on first run. It then either requests a new session or restores the saved
 * one into SessionUtils. Navigation goes through startHandler, which opens GuideActivity when
 * isFirstIn is true and MainActivity otherwise, then finishes this activity. A restored session
 * also starts InitClient and binds PingService, which onDestroy unbinds.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.PermissionHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.core.SslHelper;
import cc.garmenix.yunfan.net.InitClient;
import cc.garmenix.yunfan.service.PingService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class SplashActivity extends Activity implements PermissionHelper.PermissionCallback {
    /**
     * Delay before navigating, used when the session is restored or there is no network.
     */
    private static long splashDelay = 3000;

    /**
     * When true, onResume runs the permission check and initSplash again, then clears the flag.
     */
    public static boolean needsPermissionRecheck = false;

    TextView initText;
    ImageView logoImage;
    /**
     * Read per app version in initSplash; true routes to the guide instead of the main screen.
     */
    boolean isFirstIn = true;
    private Handler startHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A session result that comes after the user left the splash opens nothing.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // 1000 is the delayed message this class posts itself. 12288 and 8192 are never
                // sent here, and the handler is passed only to SessionUtils.requestSession.
                case 1000:
                case 12288:
                    if (isFirstIn) {
                        openGuide();
                    } else {
                        openMain();
                    }
                    break;
                // Routes the same way as the codes above, but loads the init icons first.
                case 8192:
                    loadInitIcons();

                    if (isFirstIn) {
                        openGuide();
                    } else {
                        openMain();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    private PingService pingService = null;
    /**
     * Once bound, starts the ping loop unless it is already running. The binding happens only on
     * the restored-session path.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PingService.PingBinder binder = (PingService.PingBinder) service;
            pingService = binder.getService();
            if (!pingService.isRunning()) {
                pingService.startPing();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Tries an app-store handler for url. If startActivity throws, for example because no app
     * handles it, backUrl opens in a viewer instead.
     */
    private void openMarket(String url, String backUrl) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_APP_MARKET);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            openUrl(backUrl);
        }
    }


    private void initSplash() {
        SharedPreferences sharedPreferences = getSharedPreferences("account",
                MODE_PRIVATE);
        // The custom image shows only when the flag is "1" and the file exists in internal
        // storage; otherwise the default layout stays.
        String isshow = sharedPreferences.getString("show_custom_splash_img", "0");
        File splash = new File(getFilesDir() + "/splash_img.jpg");
        boolean sExists = splash.exists();
        if ("1".equals(isshow) && sExists) {
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.splash_bottom_layout);
            // INVISIBLE hides the version row but keeps its space in the layout.
            bottomLayout.setVisibility(View.INVISIBLE);

            // Both caches are skipped, so a replaced file with the same name is read fresh each
            // time.
            Glide.with(SplashActivity.this)
                    .load(splash)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logoImage);

            final String clickUrl = getSharedPreferences("account",
                    MODE_PRIVATE).getString("splashclickurl", "no");

            logoImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // "no" is the default for an unset link. Only links starting with "market" or
                    // "http" react; anything else does nothing on tap.
                    if (!"no".equals(clickUrl) && clickUrl.startsWith("market")) {
                        String splashClickUrl = getSharedPreferences("account",
                                MODE_PRIVATE).getString("splashclickurl", "no");
                        String splashClickMarketFailUrl = getSharedPreferences(
                                "account", MODE_PRIVATE).getString(
                                "splashclickmarketfailurl", "no");
                        openMarket(splashClickUrl, splashClickMarketFailUrl);
                    } else if (!"no".equals(clickUrl) && clickUrl.startsWith("http")) {
                        String splashClickUrl = getSharedPreferences("account",
                                MODE_PRIVATE).getString("splashclickurl", "no");
                        openUrl(splashClickUrl);
                    }
                }
            });

        }

        SharedPreferences share = getSharedPreferences("account", MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        // The key includes the version code, so a flag stored under an earlier version's key does
        // not carry over to the new version.
        isFirstIn = share.getBoolean("isFirstIn" + SessionUtils.getVersionCode(this), true);
        String storedServiceUrl = share.getString("user_id", "");
        // On first run the service URL is encrypted with SessionUtils.secretKey and stored under
        // "user_id". If encryption throws, the preset string is stored instead.
        if ("".equals(storedServiceUrl) || storedServiceUrl == null) {

            String encryptedServiceUrl = "BCA5A30738C577CA0503408DEB63E43BDCDCB95ABF1A693C6A9FB7C2F621AFDB65D82F1D4CDBCA7D5627";
            try {
                encryptedServiceUrl = CryptoUtil.encrypt(SessionUtils.secretKey, SessionUtils.serviceUrl);
            } catch (Exception e) {
            }

            edit.putString("user_id", encryptedServiceUrl);
            edit.commit();
        }

        String storedFallbackUrl = share.getString("device_id", "");
        // Seeds the fallback service URL under "device_id" in the same way.
        if ("".equals(storedFallbackUrl) || storedFallbackUrl == null) {

            String encryptedFallbackUrl = "1C4C1B6DF4F348CDFB42EACB779D64BF3509726EF9C974039BFEA81BCBDD7DAF7A0690307D5F09D778481EC71E61C5676F8A59DF697FF2A6E39C4B9269AD3E7CD948E846AD816B80BADF4EE87E848FE9";
            try {
                encryptedFallbackUrl = CryptoUtil.encrypt(SessionUtils.secretKey, SessionUtils.fallbackServiceUrl);
            } catch (Exception e) {
            }

            edit.putString("device_id", encryptedFallbackUrl);
            edit.commit();
        }

        String encryptedSessionUrl = share.getString("session_id", "");
        String encryptedFileServerPort = share.getString("session_id2", "");
        // With no saved session and a network, the init text appears and requestSession reports
        // back through startHandler. Without a network, navigation follows after splashDelay with
        // code 1000.
        if ("".equals(encryptedSessionUrl)) {
            if (SessionUtils.hasNetworkConnection(SplashActivity.this)) {
                SplashActivity.this.initText.setVisibility(View.VISIBLE);
                SessionUtils.requestSession(SplashActivity.this,
                        startHandler);
            } else {
                startHandler.sendEmptyMessageDelayed(1000, splashDelay);
            }
        } else {

            String sessionUrl = "www.baidu.com";
            String fileServerPort = "8091";
            try {
                // If either decryption throws, the defaults set just above remain. A failure on
                // the URL also skips decrypting the port.
                sessionUrl = CryptoUtil.decrypt(SessionUtils.secretKey, encryptedSessionUrl);
                fileServerPort = CryptoUtil.decrypt(SessionUtils.secretKey, encryptedFileServerPort);
            } catch (Exception e) {
            }

            // Restored values become the global session URL and file-server port. ShoppingPayActivity
            // builds its request URL from sessionUrl.
            SessionUtils.sessionUrl = sessionUrl;
            SessionUtils.fileServerPort = fileServerPort;

            // Queues navigation for splashDelay later, while InitClient starts and PingService is
            // bound in the meantime.
            loadInitIcons();
            startHandler.sendEmptyMessageDelayed(1000, splashDelay);
            new InitClient(SplashActivity.this).start();
            bindService(new Intent(this, PingService.class), serviceConnection, BIND_AUTO_CREATE);
        }
        // Runs on every initSplash call, on its own thread so the main thread does not wait for
        // it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SslHelper.getClient(SplashActivity.this);
            }
        }).start();

    }

    private void loadInitIcons() {
        InitClient initClient = new InitClient(SplashActivity.this);
        initClient.loadIcons();
    }

    private void openGuide() {
        Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    private void openMain() {
        Intent homeIntent = new Intent(SplashActivity.this,
                MainActivity.class);
        startActivity(homeIntent);
        finish();
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that was never bound, as
     * happens when the session was requested rather than restored. Nulling the field turns later
     * calls into no-ops.
     */
    private void unbindPingService() {
        if (serviceConnection != null) {
            try {
                this.unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            serviceConnection = null;
        }
    }

    @Override
    public void onCallback() {
        initSplash();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning with request code 119, a toast reports whether notifications are now
        // enabled, and startup continues either way.
        if (requestCode == 119) {
            boolean enabled = PermissionHelper.areNotificationsEnabled(this);
            if (enabled) {
                Toast.makeText(this, R.string.notification_success_tip, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.notification_fail_tip, Toast.LENGTH_LONG).show();
            }
            initSplash();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // ShoppingPayActivity reads this flag to skip its loading dialog; onPause clears it.
        SessionUtils.setSplashShowing(true);

        boolean isgoogle = false;

        String channel = SessionUtils.getChannel(this);
        // The version label gets a "V" prefix for channels matched by this contains check.
        if (channel.contains("google")) {
            isgoogle = true;
        }

        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            TextView textVersion = (TextView) findViewById(R.id.splash_bottom_version);
            if (isgoogle) {
                version = "V" + version;
            }
            textVersion.setText(version);

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        initText = (TextView) findViewById(R.id.textview_splash_init);
        logoImage = (ImageView) findViewById(R.id.splash_logo);

        // Registers this activity so onCallback can run initSplash once permission handling
        // finishes. With all permissions already granted, startup begins immediately.
        new PermissionHelper().setCallback(this);
        if (PermissionHelper.hasAllPermissions(this)) {
            initSplash();
        } else {
            PermissionHelper.requestPermissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a pending navigation message so it cannot fire after destruction; the isFinishing
        // check in handleMessage guards the other codes.
        startHandler.removeMessages(1000);
        unbindPingService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionUtils.setSplashShowing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsPermissionRecheck) {
            if (PermissionHelper.hasAllPermissions(this)) {
                initSplash();
            } else {
                PermissionHelper.requestPermissions(this);
            }
            // Clearing the flag here means later resumes do not start initialization again.
            needsPermissionRecheck = false;
        }
    }
}
