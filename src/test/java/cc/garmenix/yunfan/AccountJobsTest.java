/*
 * Drives each account screen of the real app through AppDriver against the in-process backend, and
 * checks the dialog text, toast or stored preference that each action leaves. Every test starts
 * from a session written into the "account" preferences and ends by stopping the VPN. Helpers
 * register a user through SessionUtils, switch the shadow network state, type into views, and
 * click and then wait for a new dialog's content. Every wait steps the main looper in 50 ms slices
 * and fails after 10 s.
 */
package cc.garmenix.yunfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.view.activity.AccMailActivity;
import cc.garmenix.yunfan.view.activity.AccPwdChgActivity;
import cc.garmenix.yunfan.view.activity.AccPwdFindActivity;
import cc.garmenix.yunfan.view.activity.AccRechargeRecordActivity;
import cc.garmenix.yunfan.view.activity.AccSwitchActivity;
import cc.garmenix.yunfan.view.activity.AccUserActivity;
import cc.garmenix.yunfan.view.activity.AccUserManagerActivity;
import cc.garmenix.yunfan.view.activity.AccountActivity;
import cc.garmenix.yunfan.view.activity.FeedbackActivity;
import cc.garmenix.yunfan.view.activity.MainActivity;
import cc.garmenix.yunfan.view.activity.RegisterFailedActivity;
import cc.garmenix.yunfan.view.activity.SettingsAllowedAppsActivity;
import cc.garmenix.yunfan.view.activity.SignActivity;

/** The account jobs, each from its screen against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A new driver per test, so the screens one test starts never stay on the activity stack of
     * the next.
     */
    private AppDriver driver;
    /**
     * The "account" preferences the app itself reads and writes; tests seed them directly and
     * assert on them after each job.
     */
    private SharedPreferences account;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        account = driver.app.getSharedPreferences("account", 0);
        // a session stored as the splash screen leaves it
        SessionUtils.sessionUrl = AppDriver.backend().baseUrl();
        // Both session values are encrypted with SessionUtils.secretKey: the first holds the
        // backend's base URL and the second its port as decimal text.
        account.edit().putString("session_id", CryptoUtil.encrypt(SessionUtils.secretKey, SessionUtils.sessionUrl))
                .putString("session_id2", CryptoUtil.encrypt(SessionUtils.secretKey, String.valueOf(AppDriver.backend().getPort()))).commit();
        SessionUtils.setSplashShowing(false);
    }

    @After
    public void stopVpn() {
        // Runs after every test, because a connect may have started the VPN service and its
        // tunnel.
        driver.stopVpn();
    }

    /** Registers a new user through the app's own code; returns its name. */
    private String register() throws Exception {
        // Removing the flag and the credentials first makes waitFor wait for this registration
        // rather than return at once on an earlier user's flag, which is what lets a test call
        // register() twice and get two users.
        account.edit().remove("user_registered").remove("username").remove("password").commit();
        SessionUtils.registerAccount(driver.app, false, null);
        waitFor(() -> account.getBoolean("user_registered", false));
        return account.getString("username", null);
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of wall-clock time; each pass runs the looper for 50 ms, so
        // background replies posted to the main thread get handled between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Failing here ends the test with "timed out" instead of letting a reply that never
            // comes hang the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            driver.run(50);
        }
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes the shadow of the active network info in place; the next line confirms that the
        // app's own check sees the new state before any screen is clicked.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        assertEquals(on, SessionUtils.hasNetworkConnection(driver.app));
    }

    private Activity open(Class<? extends Activity> cls) {
        return driver.start(new Intent(driver.app, cls));
    }

    private void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks the view and returns the text of the dialog it shows once the reply has come. */
    private String click(Activity a, int id) throws Exception {
        // The dialog already on screen is remembered so that the wait only ends on a dialog the
        // click produced.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(id).performClick();
        // A newer dialog that lacks the customdialog_content view keeps the wait going, so the
        // text that is read is always the reply dialog's.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content)).getText().toString();
    }

    private String text(int res) {
        return driver.app.getString(res);
    }

    @Test
    public void connectRegistersANewUser() throws Exception {
        // With a null prepare result, VpnService.prepare reports that no consent screen is needed,
        // so the connect goes straight on.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = (MainActivity) open(MainActivity.class);
        // Lets the main screen finish starting before the connect button is tapped.
        driver.run(500);
        online(false);
        main.findViewById(R.id.connect_state_disconnected_default).performClick();
        driver.run(200);
        // While offline, the tap only toasts the network message; the registration only happens on
        // the second tap, after the network is back.
        assertEquals(text(R.string.vpn_check_network), ShadowToast.getTextOfLatestToast());
        online(true);
        main.findViewById(R.id.connect_state_disconnected_default).performClick();
        waitFor(() -> account.getBoolean("user_registered", false));
        // A user registered by the backend gets a generated name starting "yf" and a non-empty
        // password.
        assertTrue(account.getString("username", "").startsWith("yf"));
        assertFalse(account.getString("password", "").isEmpty());
    }

    @Test
    public void registerFailedScreenLeavesAWellFormedMail() throws Exception {
        // setSetting returns the previous value, and the finally block puts it back; the backend
        // is static and shared by every test in the sandbox, so a refusal left in place would
        // break their registrations.
        Object old = AppDriver.backend().setSetting("register_refusal", "Closed today");
        try {
            ShadowVpnService.setPrepareResult(null);
            MainActivity main = (MainActivity) open(MainActivity.class);
            driver.run(500);
            main.findViewById(R.id.connect_state_disconnected_default).performClick();
            // The refused registration ends on RegisterFailedActivity, and the flag stays false.
            Activity screen = driver.runUntil(RegisterFailedActivity.class, 10000);
            assertFalse(account.getBoolean("user_registered", false));
            assertEquals("Closed today", ((TextView) screen.findViewById(R.id.vpn_register_failed_hint)).getText().toString());
            assertEquals(text(R.string.vpn_account_bindemail_warning), click(screen, R.id.vpn_register_failed_btn_ok));
            type(screen, R.id.vpn_register_failed_mail, "me@localhost");
            assertEquals(text(R.string.vpn_account_bindemail_format), click(screen, R.id.vpn_register_failed_btn_ok));
            type(screen, R.id.vpn_register_failed_mail, "me@mail.example.org");
            assertEquals(text(R.string.vpn_register_email_do), click(screen, R.id.vpn_register_failed_btn_ok));
        } finally {
            AppDriver.backend().setSetting("register_refusal", old);
        }
    }

    @Test
    public void userManagerIsBoundAndSwitchesToAnotherUser() throws Exception {
        // Two registrations in a row give two different names, and the second one becomes the
        // stored user.
        String first = register();
        String firstPassword = account.getString("password", null);
        String second = register();
        assertNotEquals(first, second);

        Activity manager = open(AccUserManagerActivity.class);
        assertEquals(text(R.string.main_account_user_settings),
                ((TextView) manager.findViewById(R.id.toolbar_title_name)).getText().toString());
        manager.findViewById(R.id.acc_user_switch).performClick();
        Activity screen = driver.runUntil(AccSwitchActivity.class, 2000);
        type(screen, R.id.vpnaccswitch_username, first);
        // A name with no password gets the password warning.
        assertEquals(text(R.string.vpn_account_change_warning_pwd), click(screen, R.id.vpnaccswitch_btn_ok));
        type(screen, R.id.vpnaccswitch_password, "wrong");
        // The backend's refusal text reaches the dialog verbatim, and the stored user stays the
        // second one.
        assertEquals("Wrong user name or password.", click(screen, R.id.vpnaccswitch_btn_ok));
        assertEquals(second, account.getString("username", null));
        type(screen, R.id.vpnaccswitch_password, firstPassword);
        // A successful switch replaces both the stored name and the stored password with the first
        // user's.
        assertEquals(text(R.string.vpn_account_change_done), click(screen, R.id.vpnaccswitch_btn_ok));
        assertEquals(first, account.getString("username", null));
        assertEquals(firstPassword, account.getString("password", null));
    }

    @Test
    public void changePasswordChecksTheOldOneFirst() throws Exception {
        register();
        String old = account.getString("password", null);
        open(AccUserManagerActivity.class).findViewById(R.id.acc_user_change_pwd).performClick();
        Activity screen = driver.runUntil(AccPwdChgActivity.class, 2000);
        // Appending "x" guarantees a wrong old password, while the new and repeated fields match,
        // so only the old-password check can fail.
        type(screen, R.id.account_pwd_chgpwd_ori, old + "x");
        type(screen, R.id.account_pwd_chgpwd_new, "secret2");
        type(screen, R.id.account_pwd_chgpwd_again, "secret2");
        assertEquals(text(R.string.vpn_account_change_password_ori_wrong), click(screen, R.id.vpnaccpwd_chg_btn_ok));
        type(screen, R.id.account_pwd_chgpwd_ori, old);
        assertEquals(text(R.string.vpn_account_change_password_done), click(screen, R.id.vpnaccpwd_chg_btn_ok));
        // After the change, the stored password is the new one.
        assertEquals("secret2", account.getString("password", null));
    }

    @Test
    public void bindMailThenFindThePasswordByIt() throws Exception {
        register();
        open(AccUserManagerActivity.class).findViewById(R.id.acc_user_email).performClick();
        Activity mail = driver.runUntil(AccMailActivity.class, 2000);
        type(mail, R.id.vpnaccbinmail_edittext, "me@example");
        // "me@example" has no dot after the @ and gets the format message, as "me@localhost" does
        // in the refusal test.
        assertEquals(text(R.string.vpn_account_bindemail_format), click(mail, R.id.vpnaccbindmail_btn_ok));
        type(mail, R.id.vpnaccbinmail_edittext, "me@example.org");
        assertEquals(text(R.string.vpn_account_bindmail_done), click(mail, R.id.vpnaccbindmail_btn_ok));
        // The bound mail is stored under "emailaddress".
        assertEquals("me@example.org", account.getString("emailaddress", null));

        // The password-find screen is reached from the switch screen's find link; with an empty
        // mail it warns first, and with the bound mail it succeeds.
        open(AccSwitchActivity.class).findViewById(R.id.vpnaccswitch_find).performClick();
        Activity find = driver.runUntil(AccPwdFindActivity.class, 2000);
        assertEquals(text(R.string.vpn_account_bindemail_warning), click(find, R.id.vpnaccpwd_find_btn_ok));
        type(find, R.id.vpnaccpwd_find_mail, "me@example.org");
        assertEquals(text(R.string.vpn_account_find_done), click(find, R.id.vpnaccpwd_find_btn_ok));
    }

    @Test
    public void aUserNamedByAMailHasItBoundAlready() throws Exception {
        // Marks a user whose name is a mail as registered without the backend; the mail screen
        // then disables its input and hides OK, and the find screen prefills that name.
        account.edit().putBoolean("user_registered", true).putString("username", "me@example.org").commit();
        Activity mail = open(AccMailActivity.class);
        assertFalse(mail.findViewById(R.id.vpnaccbinmail_edittext).isEnabled());
        assertEquals(View.INVISIBLE, mail.findViewById(R.id.vpnaccbindmail_btn_ok).getVisibility());
        assertEquals("me@example.org", ((TextView) open(AccPwdFindActivity.class).findViewById(R.id.vpnaccpwd_find_mail)).getText().toString());
    }

    @Test
    public void accountTabShowsTheUserAndOpensItsRows() throws Exception {
        // Storing false under the key for the current version code makes this launch not count as
        // the first one, so it reaches MainActivity within the 10 s.
        account.edit().putBoolean("isFirstIn" + SessionUtils.getVersionCode(driver.app), false).commit();
        driver.launch();
        MainActivity main = driver.runUntil(MainActivity.class, 10000);
        main.findViewById(R.id.maintab_account).performClick();
        driver.run(200);
        // Before any registration, the user settings row answers with the register-first dialog.
        assertEquals(text(R.string.vpn_register_first), click(main, R.id.account_user_settings));
        String name = register();
        online(false);
        // Leaving the account tab and coming back makes the tab enter anew, so its refresh runs
        // offline and toasts the network message.
        main.findViewById(R.id.maintab_connect).performClick();
        main.findViewById(R.id.maintab_account).performClick();
        driver.run(200);
        assertEquals(text(R.string.vpn_check_network), ShadowToast.getTextOfLatestToast());
        online(true);
        main.findViewById(R.id.maintab_connect).performClick();
        main.findViewById(R.id.maintab_account).performClick();
        // The remaining-duration detail is only filled once the backend's reply arrives, so the
        // wait is on its text rather than on a fixed time.
        TextView remaining = ((cc.garmenix.yunfan.view.views.CommonItem) main.findViewById(R.id.account_residual_duration)).getDetailTextView();
        waitFor(() -> remaining.getText().length() > 0);
        assertEquals(name, ((TextView) main.findViewById(R.id.account_username_text)).getText().toString());

        // rows and screens are parallel arrays: row i must start screens[i]. Reading the started
        // intent consumes it, so the driver never hosts these screens, because no looper step runs
        // in between.
        int[] rows = {R.id.account_user_settings, R.id.account_filtration, R.id.account_recharge_record, R.id.account_help};
        Class<?>[] screens = {AccUserManagerActivity.class, SettingsAllowedAppsActivity.class, AccRechargeRecordActivity.class, FeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.account_share).performClick();
        // The share row starts a chooser; the inner intent sits under EXTRA_INTENT and carries the
        // session URL followed by "share".
        Intent share = shadowOf(driver.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SessionUtils.sessionUrl + "share", share.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.btn_account_buy).performClick();
        // The buy button moves the main pager to page 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
    }

    @Test
    public void userNameIsCopied() throws Exception {
        Activity screen = open(AccUserActivity.class);
        // Before registration, the copy button answers with the register-first dialog; after it,
        // the screen is reopened so that the new name is shown.
        assertEquals(text(R.string.vpn_register_first), click(screen, R.id.vpnaccuser_copy));
        String name = register();
        screen = open(AccUserActivity.class);
        assertEquals(name, ((TextView) screen.findViewById(R.id.vpnaccuser_name)).getText().toString());
        assertEquals(text(R.string.vpn_account_copy_name_hint), click(screen, R.id.vpnaccuser_copy));
        ClipboardManager clip = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied name is the first item of the primary clip.
        assertEquals(name, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Counts the seven day views whose background was created from sign_circle_shape; with
     * "sign_continous_days" set to "3" the count is 3.
     */
    private int signedDays(Activity screen) {
        int n = 0;
        for (int id : new int[]{R.id.sign_day_1, R.id.sign_day_2, R.id.sign_day_3, R.id.sign_day_4, R.id.sign_day_5, R.id.sign_day_6, R.id.sign_day_7}) {
            if (shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.sign_circle_shape) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void signScreenMarksTheSignedDays() throws Exception {
        register();
        // The count of days signed in a row is kept as a string in the preferences.
        account.edit().putString("sign_continous_days", "3").commit();
        Activity screen = open(SignActivity.class);
        assertEquals(3, signedDays(screen));
        online(false);
        screen.findViewById(R.id.sign_btn).performClick();
        assertEquals(text(R.string.vpn_check_network), ShadowToast.getTextOfLatestToast());
        online(true);
        // A successful sign-in answers "You got…", leaves one marked day, and stores "1"; a second
        // tap on the same day is refused with "You have signed in today".
        assertTrue(click(screen, R.id.sign_btn).startsWith("You got"));
        assertEquals(1, signedDays(screen));
        assertTrue(click(screen, R.id.sign_btn).startsWith("You have signed in today"));
        assertEquals("1", account.getString("sign_continous_days", null));
    }

    /** A paid order of the plan, as the pay screens leave it. */
    private void paidOrder(String user, int plan) throws Exception {
        // Creates the order by posting straight to the backend's createJDOrder, without the pay
        // screens.
        HttpURLConnection c = (HttpURLConnection) new URL(SessionUtils.sessionUrl + "createJDOrder").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is {"userdeviceinfo":{"username":user},"order":{"id":plan}}, encoded as
            // UTF-8.
            out.write(new JSONObject().put("userdeviceinfo", new JSONObject().put("username", user))
                    .put("order", new JSONObject().put("id", plan)).toString().getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply's outtradeno names the order to mark as paid, and markPaid has to report
        // success.
        assertTrue(AppDriver.backend().markPaid(new JSONObject(reply).getString("outtradeno")));
    }

    @Test
    public void rechargeRecordsListRetriesWhenBackOnline() throws Exception {
        String name = register();
        // Two paid orders, for plans 1 and 3, are what make the record list hold exactly two rows
        // later on.
        paidOrder(name, 1);
        paidOrder(name, 3);
        online(false);
        Activity accounts = open(AccountActivity.class);
        accounts.findViewById(R.id.maintab_account_switch).performClick();
        // The switch row is only checked by the start it records, and reading it consumes that
        // start.
        assertEquals(AccSwitchActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        accounts.findViewById(R.id.maintab_account_rechargerecord).performClick();
        Activity screen = driver.runUntil(AccRechargeRecordActivity.class, 2000);
        TextView hint = screen.findViewById(R.id.vpnrechargerecord_error_hint);
        // Opened offline, the record screen shows the network message in its hint instead of the
        // list.
        assertEquals(text(R.string.vpn_check_network), hint.getText().toString());
        online(true);
        // Tapping the hint retries the load; once the adapter is set it holds the two orders and
        // the hint is gone.
        hint.performClick();
        ListView list = screen.findViewById(R.id.vpnrechargerecord_listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, hint.getVisibility());
    }
}
