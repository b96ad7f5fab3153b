/*
 * Robolectric tests for the pay methods reached from the recharge tab and for the recharge
 * records, run against AppDriver's test backend. openRechargeTab builds a fresh driver, points
 * SessionUtils at the backend, stores a session id, sets TunnelFlags, starts the main screen,
 * registers a user (or records one the backend does not know) and opens the recharge tab. buyWith,
 * choose and payWith then tap a plan, pick a pay row in the dialog and start the pay screen the
 * app queued, while http fetches backend pages directly to check the orders those screens created.
 * The fields driver, main and base are filled by openRechargeTab, so helpers that use main need it
 * called first.
 */
package cc.garmenix.yunfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.TunnelFlags;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.view.activity.AccRechargeRecordActivity;
import cc.garmenix.yunfan.view.activity.JDPayActivity;
import cc.garmenix.yunfan.view.activity.MainActivity;
import cc.garmenix.yunfan.view.activity.QQPayActivity;
import cc.garmenix.yunfan.view.activity.RoyalAliPayActivity;
import cc.garmenix.yunfan.view.activity.ShoppingPayActivity;
import cc.garmenix.yunfan.view.activity.YohntlPayActivity;

/** The pay methods that open a page or a QR code, from the recharge tab; and the records. */
@RunWith(RobolectricTestRunner.class)
public class PayPagesTest {
    /**
     * Set per test, by openRechargeTab or by the test itself.
     */
    private AppDriver driver;
    private MainActivity main;
    private String base;

    /** A user the backend registers (or, given a name, one it does not know) with the recharge tab open. */
    private void openRechargeTab(int flags, String... unknownUser) throws Exception {
        driver = new AppDriver();
        base = AppDriver.backend().baseUrl();
        // sessionUrl is static and sends the app's requests to the backend, so every test sets it
        // again.
        SessionUtils.sessionUrl = base;
        SessionUtils.setSplashShowing(false);
        driver.app.getSharedPreferences("account", 0).edit()
                .putString("session_id", CryptoUtil.encrypt(SessionUtils.secretKey, base)).commit();
        // The callers here pass 2 or 4; only with bit 2 set does the helper wait for the native
        // plan grid below.
        TunnelFlags.setFlags(driver.app, flags);
        main = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        // With a name given, the user is only marked registered locally and the backend is never
        // asked, so it does not know that user.
        if (unknownUser.length > 0) {
            driver.app.getSharedPreferences("account", 0).edit().putBoolean("user_registered", true)
                    .putString("username", unknownUser[0]).commit();
        } else {
            SessionUtils.registerAccount(main, false, new Handler(Looper.getMainLooper()));
            // Registration replies asynchronously; up to 60 steps of 50 ms wait for the
            // "user_registered" flag.
            for (int i = 0; i < 60 && !driver.app.getSharedPreferences("account", 0).getBoolean("user_registered", false); i++) {
                driver.run(50);
            }
        }
        main.findViewById(R.id.maintab_recharge).performClick();
        GridView grid = main.findViewById(R.id.vpnrecharge_listview);
        for (int i = 0; i < 60 && (flags & 2) != 0 && grid.getChildCount() == 0; i++) {
            driver.run(50);
        }
        // A last step so tab content queued after the grid filled is also in place.
        driver.run(100);
    }

    /** Chooses the pay row in the open pay-method dialog and confirms it. */
    private static void choose(int row) {
        // Assumes the newest dialog is the pay-method dialog opened by the previous tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.getWindow().findViewById(row).performClick();
        dialog.getWindow().findViewById(R.id.choosepaydialog_ok).performClick();
    }

    /** Taps the price of the native tab's second plan (3 Months) and chooses the pay row. */
    private void buyWith(int row) {
        GridView grid = main.findViewById(R.id.vpnrecharge_listview);
        // Child 1 is the second plan, so the grid must already be laid out with at least two
        // children.
        grid.getChildAt(1).findViewById(R.id.vpnrecharge_item_price).performClick();
        // Runs the main looper so the pay-method dialog is showing before a row is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        choose(row);
    }

    /** Buys with the row and starts the pay screen it opens. */
    private Activity payWith(int row) {
        buyWith(row);
        shadowOf(Looper.getMainLooper()).idle();
        // Starts the intent the app queued; getNextStartedActivity removes it, so each pay screen
        // is started once.
        return driver.start(shadowOf(driver.app).getNextStartedActivity());
    }

    private String loadedUrl(Activity page, int webViewId) throws Exception {
        WebView web = page.findViewById(webViewId);
        // The web view loads its page once the order reply arrives, so this polls for up to 5 s
        // and returns null if nothing loaded.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            driver.run(50);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String http(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            // Writing a body makes HttpURLConnection send a POST; with post null the request stays
            // a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Returns the body as UTF-8; an error status makes getInputStream throw, which fails the
        // test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            // Only the package name is set; nothing more is given to the installed entry.
            info.packageName = name;
            shadowOf(driver.app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void ownServerPayPagesCreateTheOrderLoadItsPageAndShowPendingWhenUnpaid() throws Exception {
        openRechargeTab(2);
        // Installs three app packages before the pay rows are used.
        install("com.tencent.mobileqq", "com.tencent.mm", "com.eg.android.AlipayGphone");
        // Each pair is a pay row and the web view id of the screen it opens; names[i] is the
        // method label expected on that order's page.
        int[][] methods = {{R.id.paymethod_jdpay, R.id.vpn_jdpay_webview}, {R.id.paymethod_qqpay, R.id.vpn_qqpay_webview},
                {R.id.roypay_paymethod_alipay, R.id.vpn_royalalipay_webview}, {R.id.paymethod_yohntlpay, R.id.vpn_yohntlpay_webview}};
        String[] names = {"JD", "QQ", "RoyalAli", "Yohntl"};
        for (int i = 0; i < methods.length; i++) {
            // Resets toasts so the latest toast belongs to this round of the loop.
            ShadowToast.reset();
            Activity page = payWith(methods[i][0]);
            String payUrl = loadedUrl(page, methods[i][1]);
            assertTrue(payUrl, payUrl.startsWith(base + "paypage?tradeno="));
            String order = http(payUrl, null);
            // The order is for the second plan at its adjusted price 24.99 and is still unpaid.
            assertTrue(order, order.contains("3 Months") && order.contains("24.99")
                    && order.contains("Method: " + names[i]) && order.contains("waiting for payment"));
            // no page hands a link on and no answer comes: after 10 s the pending notice
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void payPagesHandOnlyTheirAppLinksToOtherApps() throws Exception {
        driver = new AppDriver();
        SessionUtils.sessionUrl = AppDriver.backend().baseUrl();
        // Each row: pay screen, its web view, a link in that app's own scheme, and whether the
        // screen hands even its own http links to other apps.
        Object[][] pages = {{JDPayActivity.class, R.id.vpn_jdpay_webview, "openapp.jdmobile://pay?x=1", true},
                {QQPayActivity.class, R.id.vpn_qqpay_webview, "mqqapi://forward/url?x=1", false},
                {RoyalAliPayActivity.class, R.id.vpn_royalalipay_webview, "alipays://platformapi/startapp?x=1", false},
                {YohntlPayActivity.class, R.id.vpn_yohntlpay_webview, "weixin://wap/pay?prepayid=1", false}};
        for (Object[] p : pages) {
            // The same extras a tap on the second plan sends: id 2, price 26.99, adjust 1,
            // adjusted price 24.99.
            Intent intent = new Intent(driver.app, (Class<?>) p[0]).putExtra("id", 2).putExtra("name", "3 Months")
                    .putExtra("price", "26.99").putExtra("adjust", 1).putExtra("adjustedprice", "24.99");
            Activity page = driver.start(intent);
            WebView web = page.findViewById((Integer) p[1]);
            // A link on the backend's own host, which only the first screen passes on.
            String pageLink = SessionUtils.sessionUrl + "paypage?next=1";
            // JD hands every navigation on; the others keep their own http pages
            boolean out = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pageLink);
            assertEquals(p[0].toString(), p[3], out);
            // A screen finishes exactly when it hands a link on.
            assertEquals(out, page.isFinishing());
            if (!out) {
                // An app-scheme link is always handed on and finishes the screen.
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (String) p[2]));
                assertTrue(page.isFinishing());
            }
            Intent started = shadowOf(driver.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            // The VIEW intent carries whichever link was handed on.
            assertEquals(out ? pageLink : p[2], started.getDataString());
        }
    }

    @Test
    public void payPagesClosedBeforeTheOrderReplyDropTheReply() throws Exception {
        openRechargeTab(2);
        // The backend's order count before; each pay screen creates one order as it starts.
        int orders = AppDriver.backend().orders().length();
        Class<?>[] pages = {JDPayActivity.class, QQPayActivity.class, RoyalAliPayActivity.class, YohntlPayActivity.class};
        for (Class<?> p : pages) {
            Intent intent = new Intent(driver.app, p).putExtra("id", 2).putExtra("name", "3 Months")
                    .putExtra("price", "26.99").putExtra("adjust", 1).putExtra("adjustedprice", "24.99");
            ActivityController<? extends Activity> page = Robolectric.buildActivity(p.asSubclass(Activity.class), intent).setup();
            // Each screen is backed out of and torn down right after setup, before its order reply
            // can arrive.
            page.get().onBackPressed();
            page.pause().stop().destroy();
        }
        // Waits for up to 5 s until the backend has recorded one order per screen.
        for (int i = 0; i < 100 && AppDriver.backend().orders().length() < orders + pages.length; i++) {
            driver.run(50);
        }
        // each reply comes to a closed page, and none throws there
        driver.run(300);
        // Exactly one order per screen: the late replies start no retry and create no extra order.
        assertEquals(orders + pages.length, AppDriver.backend().orders().length());
    }

    @Test
    public void otherPayOpensTheOrderPageInTheBrowser() throws Exception {
        openRechargeTab(2);
        Activity page = payWith(R.id.paymethod_otherpay);
        // This pay screen finishes at once and leaves the order page to the browser.
        assertTrue(page.isFinishing());
        Intent browser = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String user = driver.app.getSharedPreferences("account", 0).getString("username", "");
        // The name is sent as "3 Months:3 Months", form-encoded to 3+Months%3A3+Months (space as
        // +, colon as %3A); channel is empty.
        assertEquals(base + "otherpay?plantype=0&id=2&name=3+Months%3A3+Months&price=26.99&adjust=1&adjustedprice=24.99"
                + "&username=" + user + "&channel=", browser.getDataString());
        String order = http(browser.getDataString(), null);
        assertTrue(order, order.contains("Method: Other") && order.contains("waiting for payment"));
    }

    @Test
    public void unionPayShowsTheTransferAmountAndItsPage() throws Exception {
        openRechargeTab(2);
        Activity page = payWith(R.id.paymethod_unionpay);
        String texts = AppDriver.visibleTexts(page.getWindow().getDecorView());
        // The screen shows the price times 1.0 and the result, 26.99, on consecutive lines.
        assertTrue(texts, texts.contains("26.99*1.0=\n26.99\n"));
        assertEquals(base + "unionpay", loadedUrl(page, R.id.vpn_unionpay_webview));
    }

    @Test
    public void shoppingPayShowsTheOrdersQrCodeUntilItExpiresAndRefreshes() throws Exception {
        openRechargeTab(4);
        // no JS runs here: the test makes the bridge calls the web tab's page makes (pay settings, then a plan)
        WebView web = main.findViewById(R.id.recharge_webview);
        // Posts the device info to getRechargeList to get the page the web tab would load.
        String page = http(base + "getRechargeList", SessionUtils.buildDeviceInfo(main).toString());
        Matcher config = Pattern.compile("getPayConfig\\('([^']*)'\\)").matcher(page);
        // The page HTML-escapes the quotes as &#39;, so the capture runs from "3 Months" to the
        // next &.
        Matcher plan = Pattern.compile("buy\\(&#39;(3 Months[^&]*)&#39;\\)").matcher(page);
        assertTrue(config.find() && plan.find());
        cc.garmenix.yunfan.view.activity.helper.PayJsBridge.getPayConfig(web, config.group(1));
        cc.garmenix.yunfan.view.activity.helper.PayJsBridge.paymentOrder(web, plan.group(1));
        // The bridge calls open the same pay-method dialog the native tab uses.
        choose(R.id.paymethod_shoppingpay);
        ShoppingPayActivity qr = driver.runUntil(ShoppingPayActivity.class, 5000);
        String code = qr.getIntent().getStringExtra("codeurl");
        assertTrue(code, code.startsWith(base + "paycode?tradeno="));
        // replaceAll keeps only the digits after "tradeno=", so a code URL ending
        // "paycode?tradeno=123" gives the order page for 123.
        String order = http(base + "paypage?tradeno=" + code.replaceAll(".*tradeno=(\\d+).*", "$1"), null);
        assertTrue(order, order.contains("3 Months") && order.contains("Method: Shopping") && order.contains("waiting for payment"));
        ImageView image = (ImageView) qr.findViewById(R.id.shopping_qrcode_img);
        // The code image loads asynchronously; the countdown is checked only after it has arrived.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            driver.run(50);
        }
        View screen = qr.getWindow().getDecorView();
        // The countdown line has to show a three-digit seconds count from 100 to 199.
        assertTrue(AppDriver.visibleTexts(screen).matches("(?s).*三分钟有效\n1[0-9]{2}秒\n.*"));
        qr.findViewById(R.id.scanpay_save_btn).performClick();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // Saving inserts one image into MediaStore's external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(qr.getContentResolver()).getInsertStatements().get(0).getUri());

        // Moves the looper clock on 180 s so the countdown's delayed posts all run and the expiry
        // text shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertTrue(AppDriver.visibleTexts(screen).contains("二维码已失效，请刷新"));
        // Refreshing must bring back the countdown header within 1 s.
        qr.findViewById(R.id.scanpay_time_update).performClick();
        driver.run(1000);
        assertTrue(AppDriver.visibleTexts(screen).contains("三分钟有效"));
    }

    @Test
    public void shoppingPaySavesNothingWhileItHasNoCodeImage() throws Exception {
        driver = new AppDriver();
        // The code URL is a path the backend does not serve, so no code image ever loads.
        Activity qr = driver.start(new Intent(driver.app, ShoppingPayActivity.class)
                .putExtra("codeurl", AppDriver.backend().baseUrl() + "nosuchcode"));
        qr.findViewById(R.id.scanpay_save_btn).performClick();
        assertTrue(shadowOf(qr.getContentResolver()).getInsertStatements().isEmpty());
        // No toast at all: saving without an image does nothing the user can see.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    private String records() throws Exception {
        // Reaches the records screen the way a user does, through the account tab.
        main.findViewById(R.id.maintab_account).performClick();
        driver.run(300);
        main.findViewById(R.id.account_recharge_record).performClick();
        Activity records = driver.runUntil(AccRechargeRecordActivity.class, 3000);
        ListView list = records.findViewById(R.id.vpnrechargerecord_listview);
        TextView hint = records.findViewById(R.id.vpnrechargerecord_error_hint);
        // Waits until either the list has an adapter or the error hint has text, whichever outcome
        // the backend gives.
        for (int i = 0; i < 60 && list.getAdapter() == null && hint.getText().length() == 0; i++) {
            driver.run(50);
        }
        driver.run(100);
        String texts = AppDriver.visibleTexts(records.getWindow().getDecorView());
        // Finishes the screen so the next call starts a fresh one with fresh data.
        records.finish();
        return texts;
    }

    @Test
    public void rechargeRecordsListOnlyTheOrdersTheBackendMarkedPaid() throws Exception {
        openRechargeTab(2);
        // Paying creates an order that is still unpaid.
        String payUrl = loadedUrl(payWith(R.id.paymethod_jdpay), R.id.vpn_jdpay_webview);
        assertTrue(records().contains("No recharge records yet."));
        // The trade number is the text after "tradeno=", whose 8 characters are skipped.
        assertTrue(AppDriver.backend().markPaid(payUrl.substring(payUrl.indexOf("tradeno=") + 8)));
        // Once marked paid, a row appears with date, time, amount 24.99, plan and method label.
        assertTrue(records().matches("(?s).*\\d{4}-\\d\\d-\\d\\d\n[0-9:]+\n24.99\n3 Months\nJD\n.*"));
    }

    @Test
    public void shoppingOrderTheBackendRefusesShowsItsMessageAndReloadsThePlans() throws Exception {
        // "nobody" is a user the backend does not know, so it refuses the order.
        openRechargeTab(2, "nobody");
        buyWith(R.id.paymethod_shoppingpay);
        // The refusal dialog is known by its button; up to 60 steps of 50 ms wait for it.
        for (int i = 0; i < 60 && ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_btn) == null; i++) {
            driver.run(50);
        }
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertTrue(AppDriver.visibleTexts(refused.getWindow().getDecorView()).contains("Register first."));
        GridView grid = main.findViewById(R.id.vpnrecharge_listview);
        // Clearing the adapter means its return can only come from the reload that the dialog
        // button starts.
        grid.setAdapter(null);
        refused.getWindow().findViewById(R.id.customdialog_btn).performClick();
        for (int i = 0; i < 60 && grid.getAdapter() == null; i++) {
            driver.run(50);
        }
        // The reloaded grid holds the backend's three plans.
        assertEquals(3, grid.getAdapter().getCount());
    }
}
