/*
 * Drives the app's recharge screen under Robolectric against the AppDriver backend, from a
 * registered start through picking a plan and a pay method to the toast that reports the result.
 * Each test first calls startMain or openRecharge, which builds a new driver, points the session
 * at the backend, marks the guide as seen and waits for registration. After that, pay taps a
 * plan's price and a dialog row, and lastOrder reads what the backend recorded. The flags given to
 * TunnelFlags choose the native plan grid (2) or the web page (4). The SDK paid switches and
 * SessionUtils fields are static and shared by all tests, so unpaid resets them after each one.
 */
package cc.garmenix.yunfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.GridView;

import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.b_2;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.TunnelFlags;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.view.activity.MainActivity;
import cc.garmenix.yunfan.view.activity.RechargeActivitiesActivity;
import cc.garmenix.yunfan.view.activity.helper.PayJsBridge;
import cc.garmenix.yunfan.view.connect.RechargeFragment;
import cc.garmenix.yunfan.wxapi.WXPayEntryActivity;

/** The recharge tab's plans, the pay-method dialog and the SDK pay methods up to their answers. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
    /**
     * Made anew by startMain, or by the test itself in pageAlertsAndGoesBack; main is set only by
     * startMain, so helpers that use main need startMain to have run first.
     */
    private AppDriver driver;
    private MainActivity main;

    @After
    public void unpaid() {
        // These switches and trafficStats are static, so without this reset a test that turns one
        // on would make the next test's payment succeed or its tab draw a badge.
        PayTask.setPaidForTest(false);
        WXAPIFactory.setPaidForTest(false);
        PaymentActivity.setPaidForTest(false);
        b_2.setPaidForTest(false);
        SessionUtils.trafficStats = "0,0";
    }

    /** A registered user on the main screen with the recharge tab the flags choose, shown. */
    private void openRecharge(int flags) throws Exception {
        // startMain must come first, because main is null until it has started MainActivity.
        startMain(flags);
        main.findViewById(R.id.maintab_recharge).performClick();
        runUntilPlansShown(flags);
    }

    /** Runs until the native tab shows its plans (up to 3 s); the web tab needs no wait. */
    private void runUntilPlansShown(int flags) throws Exception {
        GridView grid = main.findViewById(R.id.vpnrecharge_listview);
        // Polls in 50 ms steps at most 60 times, and only when bit 2 of the flags is set; with
        // flags 4 the condition fails at once, and the child count stays 0 until the adapter's
        // rows are laid out.
        for (int i = 0; i < 60 && (flags & 2) != 0 && grid.getChildCount() == 0; i++) {
            driver.run(50);
        }
        // The extra 100 ms lets posted layout and loading work settle for both kinds of tab.
        driver.run(100);
    }

    private void startMain(int flags) throws Exception {
        driver = new AppDriver();
        String base = AppDriver.backend().baseUrl();
        // The static URL and the encrypted session_id both name the backend, so the app starts
        // with the session already known.
        SessionUtils.sessionUrl = base;
        SessionUtils.setSplashShowing(false);
        // Cleared so that a billing client or Google payment left by an earlier test is not
        // reused.
        RechargeFragment.billing = null;
        PayJsBridge.googlePayment = null;
        // isFirstIn for the current version code set to false is the same mark a finished guide
        // leaves, as StartTest checks.
        driver.app.getSharedPreferences("account", 0).edit()
                .putString("session_id", CryptoUtil.encrypt(SessionUtils.secretKey, base))
                .putBoolean("isFirstIn" + SessionUtils.getVersionCode(driver.app), false).commit();
        TunnelFlags.setFlags(driver.app, flags);
        // Installing both packages in the shadow package manager makes the Alipay and WeChat apps
        // appear installed to the app.
        for (String pkg : new String[]{"com.eg.android.AlipayGphone", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(driver.app.getPackageManager()).installPackage(info);
        }
        SessionUtils.registerAccount(driver.app, false, null);
        // Waits up to 5 s (100 × 50 ms) for registration to store user_registered before
        // MainActivity starts.
        for (int i = 0; i < 100 && !driver.app.getSharedPreferences("account", 0).getBoolean("user_registered", false); i++) {
            driver.run(50);
        }
        main = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
    }

    /** Taps the price of the plan at the position and taps the pay method's row in the dialog. */
    private void pay(int position, int rowId) throws Exception {
        // Clearing toasts lets runUntilToast wait for a new one; in the Google Play test both
        // attempts end in the same text, and without the reset the second wait would match the
        // first toast.
        ShadowToast.reset();
        GridView grid = main.findViewById(R.id.vpnrecharge_listview);
        grid.getChildAt(position).findViewById(R.id.vpnrecharge_item_price).performClick();
        // The dialog is shown by posted work, so the looper must run before getLatestDialog finds
        // it.
        driver.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(rowId).performClick();
        dialog.findViewById(R.id.choosepaydialog_ok).performClick();
    }

    private JSONObject lastOrder() throws Exception {
        JSONArray orders = AppDriver.backend().orders();
        // The newest order is the last element; with no orders at all, getJSONObject(-1) throws a
        // JSONException.
        return orders.getJSONObject(orders.length() - 1);
    }

    private void runUntilToast(String text) throws Exception {
        // Polls up to 5 s; the assertion afterwards reports the last toast actually shown when the
        // text never came.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            driver.run(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeTabShowsPlansAndDialogOffersEnabledMethods() throws Exception {
        // switches an earlier web page turned off; the plan list turns them on again
        SessionUtils.statusEleven = "0";
        SessionUtils.statusThirteen = "0";
        openRecharge(2);
        GridView grid = main.findViewById(R.id.vpnrecharge_listview);
        // The backend offers three plans, so the grid's adapter has three rows.
        assertEquals(3, grid.getAdapter().getCount());
        String texts = AppDriver.visibleTexts(grid);
        assertTrue(texts, texts.contains("\uffe59.99") && texts.contains("3 Months"));

        grid.getChildAt(1).findViewById(R.id.vpnrecharge_item_price).performClick();
        driver.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All five rows must be visible, including the ones the two status switches above had
        // turned off.
        for (int id : new int[]{R.id.paymethod_alipay, R.id.roypay_paymethod_alipay, R.id.roypay_paymethod_wx,
                R.id.roypay_paymethod_alipaysdk, R.id.paymethod_gppay}) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
    }

    /** Whether the tab draws its badge, a dot over the button. */
    private static boolean drawsBadge(View tab) {
        // The bitmap takes the tab's size, so the tab must already be laid out with a nonzero
        // width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(tab.getWidth(), tab.getHeight(), Bitmap.Config.ARGB_8888));
        tab.draw(canvas);
        return shadowOf(canvas).hasDrawnCircle();
    }

    @Test
    public void newerPlansBadgeTheTabUntilItIsShown() throws Exception {
        // The first field, 3, is the plan hint id that later ends up stored as rechargehintid.
        SessionUtils.trafficStats = "3,1";
        startMain(2);
        runUntilPlansShown(2);
        View tab = main.findViewById(R.id.maintab_recharge);
        assertTrue(drawsBadge(tab));

        tab.performClick();
        driver.run(100);
        assertFalse(drawsBadge(tab));
        // Showing the tab stores 3 from trafficStats "3,1" as rechargehintid, and the badge
        // disappears with it.
        assertEquals("3", driver.app.getSharedPreferences("account", 0).getString("rechargehintid", ""));
    }

    @Test
    public void alipayOrdersThePlanAndShowsTheAnswer() throws Exception {
        openRecharge(2);
        pay(1, R.id.paymethod_alipay);
        runUntilToast("Payment not completed");
        JSONObject order = lastOrder();
        // Positions are 0-based and plan ids 1-based: position 1 gives planid 2 at 24.99, position
        // 0 gives 1, and position 2 gives 3.
        assertEquals(2, order.getInt("planid"));
        assertEquals("24.99", order.getString("fee"));

        // The same plan and method paid again, now with the switch on, must end in the success
        // toast.
        PayTask.setPaidForTest(true);
        pay(1, R.id.paymethod_alipay);
        runUntilToast("Payment received");
    }

    @Test
    public void alipaySdkOrderGoesToTheBackend() throws Exception {
        openRecharge(2);
        pay(0, R.id.roypay_paymethod_alipaysdk);
        runUntilToast("Payment not completed");
        assertEquals("RoyalAliSDK", lastOrder().getString("method"));
    }

    @Test
    public void weChatPayEndsInTheResultScreen() throws Exception {
        openRecharge(2);
        pay(0, R.id.paymethod_wx);
        runUntilToast("Payment not completed");
        // driver.started records each started activity; its last entry shows the WeChat path
        // opened the result screen.
        assertTrue(driver.started.get(driver.started.size() - 1) instanceof WXPayEntryActivity);
        assertEquals("WxPre", lastOrder().getString("method"));

        WXAPIFactory.setPaidForTest(true);
        // Gives the result screen's work time to finish before the second payment opens a new
        // dialog.
        driver.run(200);
        pay(0, R.id.roypay_paymethod_wx);
        runUntilToast("Payment received");
        assertEquals("RoyalWechat", lastOrder().getString("method"));
    }

    @Test
    public void payPalOrdersAndShowsTheCancel() throws Exception {
        openRecharge(2);
        pay(2, R.id.paymethod_paypal);
        runUntilToast("Payment not completed");
        assertTrue(driver.started.get(driver.started.size() - 1) instanceof PaymentActivity);
        assertEquals(3, lastOrder().getInt("planid"));
    }

    @Test
    public void googlePlayPurchaseIsVerifiedWithTheServer() throws Exception {
        openRecharge(2);
        // With the paid switch still off, the first purchase attempt fails.
        pay(0, R.id.paymethod_gppay);
        runUntilToast("Payment not completed");

        // bought, but the server has no payment yet: the purchase stays owned
        b_2.setPaidForTest(true);
        pay(0, R.id.paymethod_gppay);
        runUntilToast("Payment not completed");
        JSONObject order = lastOrder();
        assertEquals(1, order.getInt("planid"));
        // markPaid returns true when the backend finds the order by its googleorder value.
        assertTrue(AppDriver.backend().markPaid(order.getString("googleorder")));

        // a new billing client, made on the tab's next plan load, verifies the owned purchase
        RechargeFragment.billing = null;
        RechargeFragment.setResumeFlag(true);
        main.findViewById(R.id.maintab_connect).performClick();
        driver.run(100);
        main.findViewById(R.id.maintab_recharge).performClick();
        // Polls up to 5 s until the owned list is empty, which shows the new client has verified
        // and consumed the purchase.
        List<?> owned = ownedPurchases();
        for (int i = 0; i < 100 && !owned.isEmpty(); i++) {
            driver.run(50);
            owned = ownedPurchases();
        }
        assertTrue(owned.isEmpty());
    }

    private List<?> ownedPurchases() {
        return b_2.a(driver.app).a().b().b("inapp").c();
    }

    /** What the page's script calls as HostApp.method(args), through the bridge's prompt. */
    private static void page(WebView web, String method, Object... args) {
        // page(web, "toast", "Hi") builds {"method":"toast","args":["Hi"]} and hands it over as
        // the prompt message with "HostApp" as the default value, the way the page's script calls
        // in.
        String call = "{\"method\":\"" + method + "\",\"args\":" + new JSONArray(Arrays.asList(args)) + "}";
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), call, "HostApp", new JsPromptResult(r -> { }));
    }

    @Test
    public void webTabBridgePaysWithPayPalAndVerifies() throws Exception {
        openRecharge(4);
        WebView web = main.findViewById(R.id.recharge_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        page(web, "getPayConfig", "Paid&Not paid&1&1&1&u&Bank,1.0&1&id&wx&wxgp&None&1&1&1&1&1&o&1&0&1&1");
        // initGooglePay is what sets the static googlePayment that startMain cleared.
        page(web, "initGooglePay", "month_1,month_3");
        assertTrue(PayJsBridge.googlePayment != null);
        page(web, "toast", "Choose how to pay");
        assertEquals("Choose how to pay", ShadowToast.getTextOfLatestToast());

        PaymentActivity.setPaidForTest(true);
        // paymentOrder opens the same pay-method dialog that the native grid uses, with rows set
        // by the config above: Google Play shown, the Alipay SDK row gone.
        page(web, "paymentOrder", "1 Year,3,89.99,1,year_1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.paymethod_gppay).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.roypay_paymethod_alipaysdk).getVisibility());
        dialog.findViewById(R.id.paymethod_paypal).performClick();
        // Counting the orders before OK lets the loop below tell when the new one has been made.
        int orders = AppDriver.backend().orders().length();
        dialog.findViewById(R.id.choosepaydialog_ok).performClick();
        // the looper alone runs until the order is made, so it is paid before the driver starts
        // the PayPal screen and hands its result on
        for (int i = 0; i < 100 && AppDriver.backend().orders().length() == orders; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short sleep lets work outside the main looper move on between idles.
            Thread.sleep(20);
        }
        // The PayPal order is marked paid by its tradeno before its result is handed on, so the
        // bridge's check sees it paid.
        assertTrue(AppDriver.backend().markPaid(lastOrder().getString("tradeno")));
        runUntilToast("Paid");
    }

    @Test
    public void pageAlertsAndGoesBack() throws Exception {
        // The page screen is started on its own, with no session or main screen.
        driver = new AppDriver();
        Activity host = driver.start(new Intent(driver.app, RechargeActivitiesActivity.class));
        WebView web = host.findViewById(R.id.vpn_recharge_webview);
        page(web, "alert", "Register first.");
        assertEquals("Register first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        page(web, "goBack");
        // goBack finishes the host activity.
        assertTrue(host.isFinishing());
    }
}
