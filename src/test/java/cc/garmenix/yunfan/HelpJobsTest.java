/*
 * Robolectric tests that drive the app through AppDriver against a test backend: the help page in
 * a web view, the search screen and its history, the per-app list carried into the connected
 * profile, the about screen online and offline, notices, the notice that leads to VIP info, and
 * update dialogs. Helpers advance the main looper in short steps with wall-clock deadlines until a
 * dialog, a started activity or stored settings appear. Backend settings swapped in by a test are
 * always put back in a finally block. The static `online` links a network(false) call to the
 * network(true) that must follow it.
 */
package cc.garmenix.yunfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.garmenix.yunfan.core.ProfileManager;
import cc.garmenix.yunfan.net.InitClient;
import cc.garmenix.yunfan.server.NoticeRequester;
import cc.garmenix.yunfan.view.activity.AboutActivity;
import cc.garmenix.yunfan.view.activity.FeedbackActivity;
import cc.garmenix.yunfan.view.activity.GoogleSearchActivity;
import cc.garmenix.yunfan.view.activity.MainActivity;
import cc.garmenix.yunfan.view.activity.QuestionActivity;
import cc.garmenix.yunfan.view.activity.SettingsAllowedAppsActivity;
import cc.garmenix.yunfan.view.activity.VipInfoActivity;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /** The showing dialog that holds the view id, waiting up to 5 s. */
    private static Dialog dialogWith(AppDriver driver, int id) throws Exception {
        // The deadline is wall-clock time, so the 5 s bound holds however much looper time each
        // driver.run step advances.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // ShadowDialog lists every dialog shown so far, dismissed ones included, so isShowing
            // filters out earlier ones that hold the same view id.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(id) != null) {
                    return d;
                }
            }
            // Lets queued main-thread work and backend replies advance before scanning again.
            driver.run(100);
        }
        // The message carries the numeric resource id, which is all this helper knows about the
        // missing dialog.
        throw new AssertionError("no dialog with " + id);
    }

    /** Starts the main screen while the backend has this setting, and taps the button of its dialog. */
    private static MainActivity startMainAndTap(AppDriver driver, String key, JSONObject setting, int button)
            throws Exception {
        // The value returned here is the one in place before, and the finally block writes it
        // back, so later tests see the backend unchanged even if no dialog appears.
        Object old = AppDriver.backend().setSetting(key, setting);
        try {
            MainActivity main = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
            // The tap stays inside the try because the main screen fetches the setting while
            // starting, and the dialog only exists once that reply has arrived.
            dialogWith(driver, button).findViewById(button).performClick();
            return main;
        } finally {
            AppDriver.backend().setSetting(key, old);
        }
    }

    /** Runs the main looper until the app starts an activity outside itself; returns its intent. */
    private static Intent outsideStart(AppDriver driver, long timeoutMs) throws Exception {
        // Polls for up to timeoutMs; callers pass 5000 to wait for a download and 200 to show that
        // nothing was started.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper clock forward 50 ms, so delayed posts run as well as
            // immediate ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getNextStartedActivity removes the intent from the queue, so each started activity
            // is returned once only.
            Intent next = shadowOf(driver.app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The real sleep gives background threads time to post their results between looper
            // steps.
            Thread.sleep(20);
        }
        // A null result is how callers such as the update-style loop check that no outside
        // activity was opened.
        return null;
    }

    /** Runs InitClient's start-up fetches until the general settings are stored, up to 5 s. */
    private static void fetchGeneral(AppDriver driver) throws Exception {
        new InitClient(driver.app).start();
        // A non-empty "servicemail" in the "account" preferences marks the settings as stored;
        // after 100 steps of 50 ms it returns without failing, and later assertions show the gap.
        for (int i = 0; i < 100 && driver.app.getSharedPreferences("account", 0).getString("servicemail", "").isEmpty(); i++) {
            driver.run(50);
        }
    }

    /**
     * Holds the network info saved when network(false) takes the device offline; network(true)
     * puts it back, so calling network(true) first would set null and leave the device offline.
     */
    private static NetworkInfo online;

    private static void network(AppDriver driver, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            online = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? online : null);
    }

    @Test
    public void faqLoadsTheHelpUrlAndRetriesAfterAnError() throws Exception {
        AppDriver driver = FeedbackJobsTest.registered();
        fetchGeneral(driver);
        Activity feedback = driver.start(new Intent(driver.app, FeedbackActivity.class));
        feedback.findViewById(R.id.feedback_help_question).performClick();
        QuestionActivity faq = driver.runUntil(QuestionActivity.class, 3000);
        WebView web = (WebView) faq.findViewById(R.id.vpn_help_webview);
        // The help page is expected at the backend's base URL plus "help", which fetchGeneral has
        // to store first.
        String helpUrl = AppDriver.backend().baseUrl() + "help";
        assertEquals(helpUrl, shadowOf(web).getLastLoadedUrl());

        // Calls the page's WebViewClient directly to act out a load error, since no real page load
        // runs here.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", helpUrl);
        View hint = faq.findViewById(R.id.question_web_error_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Tapping the error hint must reload the same URL and hide the hint again.
        hint.performClick();
        assertEquals(helpUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void searchOpensWordsAndAddressesAndKeepsEachOnceInItsHistory() throws Exception {
        AppDriver driver = new AppDriver();
        // The extra is a comma-separated list of three words; the first fills the box, and with
        // only three words the fourth hot-word slot stays invisible.
        GoogleSearchActivity search = (GoogleSearchActivity) driver.start(new Intent(driver.app, GoogleSearchActivity.class)
                .putExtra("googletodayhot", "vpn,weather,news"));
        EditText box = (EditText) search.findViewById(R.id.googlesearch_layout_edittext);
        TextView button = (TextView) search.findViewById(R.id.googlesearch_layout_cancel);
        assertEquals("vpn", box.getText().toString());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.googlesearch_hot4).getVisibility());

        search.findViewById(R.id.googlesearch_hot2).performClick();
        // A plain word becomes a search URL with the word as the q parameter.
        assertEquals("http://www.google.com/search?hl=zh-CN&q=weather",
                shadowOf(search).getNextStartedActivity().getData().toString());
        // Text that is already an address is opened unchanged rather than wrapped in a search.
        box.setText("https://example.org/a");
        button.performClick();
        assertEquals("https://example.org/a", shadowOf(search).getNextStartedActivity().getData().toString());
        box.setText("weather");
        button.performClick();
        // Drains the intent of the repeated "weather" search so it cannot satisfy the assertion at
        // the end.
        shadowOf(search).getNextStartedActivity();

        // Clearing the box brings back the history list; its cursor column 1 holds the entry text.
        box.setText("");
        ListView history = (ListView) search.findViewById(R.id.googlesearch_history_listView);
        // Two entries, not three: "weather" was opened twice but is kept once.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("https://example.org/a", ((Cursor) history.getAdapter().getItem(0)).getString(1));
        assertEquals("weather", ((Cursor) history.getAdapter().getItem(1)).getString(1));

        // After clearing, the same adapter reports zero rows, so the history is emptied in place.
        search.findViewById(R.id.googlesearch_clearhistory_img).performClick();
        assertEquals(0, history.getAdapter().getCount());
        // the empty box makes the same button cancel
        button.performClick();
        assertTrue(search.isFinishing());
        // Cancelling finishes the screen without opening anything.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void appsUncheckedInTheListAreLeftOutOfTheConnectedProfile() throws Exception {
        AppDriver driver = FeedbackJobsTest.registered();
        // Two test packages are installed through the shadow package manager so the list has known
        // rows.
        String[] pkgs = {"org.example.mail", "org.example.maps"};
        for (int i = 0; i < pkgs.length; i++) {
            String pkg = pkgs[i];
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // substring(12) drops the 12-character "org.example." prefix, leaving "mail" and
            // "maps" as labels.
            info.applicationInfo.nonLocalizedLabel = pkg.substring(12);
            // Each package gets its own uid, 10100 and 10101.
            info.applicationInfo.uid = 10100 + i;
            info.requestedPermissions = new String[]{"android.permission.INTERNET"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
            shadowOf(driver.app.getPackageManager()).installPackage(info);
        }
        ActivityController<SettingsAllowedAppsActivity> screen =
                Robolectric.buildActivity(SettingsAllowedAppsActivity.class).setup();
        ListView apps = (ListView) screen.get().findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 5000;
        // The list fills asynchronously, so this waits for both rows for up to 5 s.
        while (apps.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        // Unselect-all then select-all puts every row in a known checked state before one row is
        // toggled.
        screen.get().findViewById(R.id.tv_unselect).performClick();
        screen.get().findViewById(R.id.tv_select).performClick();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (((ApplicationInfo) apps.getAdapter().getItem(i)).packageName.equals("org.example.mail")) {
                // getView with a null convertView builds a fresh row, and clicking it toggles that
                // app; after select-all this unchecks the mail row.
                apps.getAdapter().getView(i, null, apps).performClick();
            }
        }
        // The choice has to be stored by the time the screen is torn down, because the main screen
        // reads it afterwards.
        screen.pause().stop().destroy();

        MainActivity main = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        driver.run(500);
        // A null prepare result means VpnService.prepare reports permission as already granted, so
        // connecting opens no consent screen.
        ShadowVpnService.setPrepareResult(null);
        Object before = ProfileManager.getInstance(driver.app).getCurrentProfile();
        main.findViewById(R.id.connect_state_disconnected_default).performClick();
        end = System.currentTimeMillis() + 10000;
        // Waits until ProfileManager returns a different profile object, compared by identity,
        // which shows the connect step built a new profile.
        while (ProfileManager.getInstance(driver.app).getCurrentProfile() == before && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        // The profile's appPackages holds exactly the package that was unchecked in the list.
        assertEquals("[org.example.mail]",
                ProfileManager.getInstance(driver.app).getCurrentProfile().appPackages.toString());
        // Stops the VPN the test started so it does not outlive the test.
        driver.stopVpn();
    }

    @Test
    public void aboutShowsVersionContactsAndTheShareCodeAlsoOffline() throws Exception {
        AppDriver driver = FeedbackJobsTest.registered();
        // General settings with contact details; the empty URL fields and the false flag are given
        // so the stored settings hold known values.
        JSONObject general = new JSONObject().put("showqq", "1").put("qq", "10001").put("email", "help@example.org")
                .put("pinginterval", "600").put("pre_obscure_url", "").put("post_obscure_url", "")
                .put("similar_vpn_url", "").put("recommend_content_web_format", "false");
        Object old = AppDriver.backend().setSetting("general", general);
        try {
            fetchGeneral(driver);
        } finally {
            AppDriver.backend().setSetting("general", old);
        }
        Activity about = driver.start(new Intent(driver.app, AboutActivity.class));
        // The share-code image is written to "2Dpic.png" in the files directory, and the screen is
        // checked only once that file exists.
        File code = new File(driver.app.getFilesDir(), "2Dpic.png");
        long end = System.currentTimeMillis() + 5000;
        while (!code.exists() && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        driver.run(200);
        String texts = AppDriver.visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts, texts.contains("10001") && texts.contains("help@example.org")
                && texts.contains(driver.app.getPackageManager().getPackageInfo(driver.app.getPackageName(), 0).versionName));
        android.widget.ImageView image = (android.widget.ImageView) about.findViewById(R.id.vpnabout_share_img);
        // The share image must load with an intrinsic width of 210.
        assertEquals(210, image.getDrawable().getIntrinsicWidth());

        // With the network off, the second about screen must show the same 210-wide image, and
        // only the file written on the first visit is there to supply it.
        network(driver, false);
        try {
            about = driver.start(new Intent(driver.app, AboutActivity.class));
            image = (android.widget.ImageView) about.findViewById(R.id.vpnabout_share_img);
            assertEquals(210, image.getDrawable().getIntrinsicWidth());
        } finally {
            // Restores the saved network info even when an assertion fails.
            network(driver, true);
        }
    }

    @Test
    public void noticesShowAsDialogAndBannerAndThePostConnectOneWaits() throws Exception {
        AppDriver driver = FeedbackJobsTest.registered();
        MainActivity main = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        // The startup notice dialog and the banner text come from the backend's default notice
        // settings.
        Dialog notice = dialogWith(driver, R.id.alertrichdialog_title);
        assertEquals("Welcome", ((TextView) notice.findViewById(R.id.alertrichdialog_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_notice).getVisibility());
        assertEquals("Servers in Tokyo and Frankfurt are open to members.",
                ((TextView) main.findViewById(R.id.tv_notice_info)).getText().toString());
        notice.findViewById(R.id.alertrichdialog_one_btn).performClick();
        assertFalse(notice.isShowing());

        // Asking for the post-connect notice while disconnected must show no notice dialog within
        // 1 s.
        new NoticeRequester(main).requestPostNotice();
        driver.run(1000);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && d.findViewById(R.id.alertrichdialog_title) != null);
        }
        // Closing the banner hides it and leaves the connect title visible in its place.
        main.findViewById(R.id.iv_notice_close).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rl_notice).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_connect_title).getVisibility());
    }

    @Test
    public void theVipNoticeLeadsThroughVipInfoToTheRechargeTab() throws Exception {
        AppDriver driver = FeedbackJobsTest.registered();
        // A notice whose button action is 5; tapping its one button must lead to VipInfoActivity.
        MainActivity main = startMainAndTap(driver, "notices", new JSONObject().put("getnotice", new JSONObject()
                .put("dialog_title", "Members").put("dialog_button_text", "More").put("dialog_button_action", 5)),
                R.id.alertrichdialog_one_btn);
        VipInfoActivity vip = driver.runUntil(VipInfoActivity.class, 3000);
        vip.findViewById(R.id.vip_info_recharge_btn).performClick();
        driver.run(500);
        // The recharge button must return to the same MainActivity instance, finishing the VIP
        // screen instead of starting a second main screen.
        assertSame(main, driver.current());
        assertTrue(vip.isFinishing());
        assertEquals(1, driver.started.stream().filter(a -> a instanceof MainActivity).count());
        // Page 1 of the main view pager must be selected after that button.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
    }

    @Test
    public void anOfferedUpdateDownloadsAndEachDialogStyleDoesItsOwnThing() throws Exception {
        AppDriver driver = FeedbackJobsTest.registered();
        // An update offer with action 2: tapping its button downloads the file and then asks the
        // system to install it.
        MainActivity main = startMainAndTap(driver, "update", new JSONObject().put("needupdate", true)
                .put("updatetitle", "Version 2").put("description", "<p>Faster.</p>").put("updateaction", 2),
                R.id.updatedialog_one_btn);
        Intent install = outsideStart(driver, 5000);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download must land, non-empty, at apk/update.apk in the files directory.
        assertTrue(new File(driver.app.getFilesDir(), "apk/update.apk").length() > 0);

        final List<Object> reported = new ArrayList<>();
        // Records each message as "what:obj" so the table can compare what each dialog style
        // reports to its handler.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reported.add(msg.what + ":" + msg.obj);
            }
        };
        String base = AppDriver.backend().baseUrl();
        // Each row: dialog style, button to tap, URL passed in (null sends ""), and the one
        // message expected (null means none).
        Object[][] styles = {
                {"1", R.id.updatedialog_one_btn, null, null},
                {"3", R.id.updatedialog_one_btn, null, "9:later"},
                {"4", R.id.updatedialog_two_left_btn, null, "9:later"},
                {"5", R.id.updatedialog_two_right_btn, "market://details?id=x", null},
                {"6", R.id.updatedialog_one_btn, "https://example.org/new", null},
                {"7", R.id.updatedialog_two_right_btn, "https://example.org/new", null},
                {"2", R.id.updatedialog_one_btn, base + "files/missing.apk", null}};
        for (Object[] style : styles) {
            reported.clear();
            Dialog dialog = new VpnDialog().createUpdateDialog(main, "New", "<p>New.</p>", (String) style[0],
                    style[2] == null ? "" : (String) style[2], handler, "later");
            dialog.findViewById((Integer) style[1]).performClick();
            if (style[0].equals("2")) {
                // the download fails and closes its progress dialog
                Dialog progress = dialogWith(driver, R.id.progressdialog_bar);
                // The progress dialog has up to 60 steps of 50 ms to close after the failed
                // download.
                for (int i = 0; i < 60 && progress.isShowing(); i++) {
                    driver.run(50);
                }
                assertFalse(progress.isShowing());
            }
            // A 200 ms window is enough to show whether this style opened anything outside the
            // app.
            Intent opened = outsideStart(driver, 200);
            assertFalse(dialog.isShowing());
            assertEquals(style[3] == null ? "[]" : "[" + style[3] + "]", reported.toString());
            // Only styles 5, 6 and 7 open an outside activity, and it must carry the URL from the
            // table.
            assertEquals(style[0].equals("5") || style[0].equals("6") || style[0].equals("7"), opened != null);
            if (opened != null) {
                assertEquals(style[2], opened.getDataString());
            }
        }
    }
}
