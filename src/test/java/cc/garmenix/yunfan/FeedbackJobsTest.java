/*
 * Checks the feedback jobs end to end: submitting a case, reading and replying to one, deleting
 * it, and syncing the list from the server. registered() builds a driver with a session pointing
 * at the in-process backend and registers a user through the app. The local FeedbackDao store is
 * read directly to check what the screens and FeedbackService leave behind. Waits poll the looper
 * with time limits, and confirm() reads and closes the reply dialog each server action shows.
 */
package cc.garmenix.yunfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.db.FeedbackDao;
import cc.garmenix.yunfan.db.FeedbackRecord;
import cc.garmenix.yunfan.server.FeedbackService;
import cc.garmenix.yunfan.view.activity.FeedbackActivity;
import cc.garmenix.yunfan.view.activity.FeedbackDialogActivity;
import cc.garmenix.yunfan.view.activity.FeedbackListActivity;
import cc.garmenix.yunfan.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    /** A restored session and a user registered through the app's own code. */
    static AppDriver registered() throws Exception {
        AppDriver driver = new AppDriver();
        String base = AppDriver.backend().baseUrl();
        // Only the first session value is written here, holding the base URL encrypted with
        // SessionUtils.secretKey.
        driver.app.getSharedPreferences("account", 0).edit()
                .putString("session_id", CryptoUtil.encrypt(SessionUtils.secretKey, base)).commit();
        SessionUtils.sessionUrl = base;
        SessionUtils.setSplashShowing(false);
        // The registration is given a handler on the main looper, so its callbacks run when the
        // driver steps that looper.
        SessionUtils.registerAccount(driver.app, false, new Handler(Looper.getMainLooper()));
        long end = System.currentTimeMillis() + 10000;
        while (!driver.app.getSharedPreferences("account", 0).getBoolean("user_registered", false)) {
            assertTrue("registered", System.currentTimeMillis() < end);
            driver.run(100);
        }
        return driver;
    }

    /** Types text into the feedback screen and taps submit. */
    private static void submit(AppDriver driver, Activity screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.feedback_edittext)).setText(text);
        screen.findViewById(R.id.feedback_submit_btn).performClick();
        driver.run(300);
    }

    /** Waits for the server's reply dialog and taps its OK. */
    private static String confirm(AppDriver driver) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Dialog dialog;
        // Only a showing dialog that has the customdialog_btn view counts as the reply, so older
        // or different dialogs keep the loop going.
        while ((dialog = ShadowDialog.getLatestDialog()) == null || !dialog.isShowing()
                || dialog.findViewById(R.id.customdialog_btn) == null) {
            assertTrue("reply dialog", System.currentTimeMillis() < end);
            driver.run(100);
        }
        String text = ((TextView) dialog.findViewById(R.id.customdialog_content)).getText().toString();
        // Taps OK and runs the looper 200 ms, so that the screen's reaction to the dialog, such as
        // finishing, has happened before the text is returned.
        dialog.findViewById(R.id.customdialog_btn).performClick();
        driver.run(200);
        return text;
    }

    private static ListView list(Activity screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    /** Runs until the stored cases pass the check, up to 5 s. */
    private static void runUntilStored(AppDriver driver, java.util.function.Predicate<List<FeedbackRecord>> done)
            throws Exception {
        // At most 100 passes of 50 ms, about 5 s; it does not fail on its own, so callers assert
        // afterwards. Each pass reads the database afresh.
        for (int i = 0; i < 100 && !done.test(new FeedbackDao(driver.app).queryAll()); i++) {
            driver.run(50);
        }
    }

    /**
     * An empty list counts as all unread, so a wait on this check ends at once if nothing is
     * stored.
     */
    private static boolean allUnread(List<FeedbackRecord> cases) {
        for (FeedbackRecord r : cases) {
            if (r.getUnread() != 1) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void newCasesAreSentAndListedWithTheUnreadMarksFetchedAtStart() throws Exception {
        AppDriver driver = registered();
        Activity screen = driver.start(new Intent(driver.app, FeedbackActivity.class));

        // Empty text gets the alert and stores nothing.
        submit(driver, screen, "");
        assertEquals(driver.app.getString(R.string.vpn_feedback_alert), confirm(driver));
        assertTrue(new FeedbackDao(driver.app).queryAll().isEmpty());

        // Cleared so the toast that is read next can only come from this submit.
        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network means offline; the original info is kept and set back after the
        // check.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(driver, screen, "No network yet");
        assertEquals(driver.app.getString(R.string.vpn_check_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(new FeedbackDao(driver.app).queryAll().isEmpty());

        submit(driver, screen, "The connection drops");
        assertTrue(confirm(driver).startsWith("Your message is case"));
        // After a successful submit the screen finishes, so the second case needs a new instance.
        assertTrue(screen.isFinishing());
        screen = driver.start(new Intent(driver.app, FeedbackActivity.class));
        submit(driver, screen, "Where is Tokyo?");
        confirm(driver);

        List<FeedbackRecord> stored = new FeedbackDao(driver.app).queryAll();
        assertEquals(2, stored.size());
        // A case just submitted is stored as read.
        assertEquals(0, stored.get(0).getUnread());

        // the staff's automatic replies are unread; the main screen fetches the marks at start
        driver.start(new Intent(driver.app, MainActivity.class));
        runUntilStored(driver, FeedbackJobsTest::allUnread);
        ListView cases = list(driver.start(new Intent(driver.app, FeedbackListActivity.class)), R.id.feedback_list);
        assertEquals(2, cases.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(1, ((FeedbackRecord) cases.getAdapter().getItem(i)).getUnread());
        }
    }

    @Test
    public void aCaseIsReadRepliedToAndDeleted() throws Exception {
        AppDriver driver = registered();
        for (String text : new String[]{"First question", "Second question"}) {
            submit(driver, driver.start(new Intent(driver.app, FeedbackActivity.class)), text);
            confirm(driver);
        }
        // Fetches the unread marks directly, without the main screen.
        new FeedbackService(driver.app).fetchUnreadFeedbackIds();
        runUntilStored(driver, FeedbackJobsTest::allUnread);

        FeedbackListActivity listScreen = (FeedbackListActivity) driver.start(new Intent(driver.app, FeedbackListActivity.class));
        ListView cases = list(listScreen, R.id.feedback_list);
        // The first row's case id identifies which case should become read once it is opened.
        int caseId = ((FeedbackRecord) cases.getAdapter().getItem(0)).getCaseId();
        shadowOf(cases).performItemClick(0);
        FeedbackDialogActivity dialogScreen = driver.runUntil(FeedbackDialogActivity.class, 3000);
        ListView messages = list(dialogScreen, R.id.feedback_dialog);
        long end = System.currentTimeMillis() + 5000;
        while (messages.getAdapter() == null && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        // The opened case holds the question and the staff's automatic reply; after the added
        // message there are three.
        assertEquals(2, messages.getAdapter().getCount());
        for (FeedbackRecord r : new FeedbackDao(driver.app).queryAll()) {
            // Opening a case marks only that case as read; the other stays unread.
            assertEquals(r.getCaseId() == caseId ? 0 : 1, r.getUnread());
        }

        dialogScreen.findViewById(R.id.feedback_dialog_add).performClick();
        FeedbackActivity reply = driver.runUntil(FeedbackActivity.class, 3000);
        submit(driver, reply, "Still there");
        assertTrue(confirm(driver).contains("added to case " + caseId));
        assertEquals(3, messages.getAdapter().getCount());

        // The toolbar's right image deletes the open case, which closes the dialog screen and
        // leaves one case stored.
        dialogScreen.findViewById(R.id.toolbar_right_img).performClick();
        assertEquals("The case is deleted.", confirm(driver).trim());
        assertTrue(dialogScreen.isFinishing());
        List<FeedbackRecord> left = new FeedbackDao(driver.app).queryAll();
        assertEquals(1, left.size());
        assertTrue(left.get(0).getCaseId() != caseId);
    }

    @Test
    public void theConnectTabsRegistrationSyncsTheServersCases() throws Exception {
        AppDriver driver = registered();
        FeedbackService service = new FeedbackService(driver.app);
        service.submitFeedback("Case one", null, 0);
        service.submitFeedback("Case two", null, 0);
        runUntilStored(driver, cases -> cases.size() == 2);
        // a new install that knows the account but has no local cases and is not registered yet
        new FeedbackDao(driver.app).replaceAll(new java.util.ArrayList<FeedbackRecord>());
        driver.app.getSharedPreferences("account", 0).edit().putBoolean("user_registered", false).commit();

        MainActivity main = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        driver.run(500);
        ShadowVpnService.setPrepareResult(null); // VPN consent given before
        main.findViewById(R.id.connect_state_disconnected_default).performClick();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 200 ms for up to 10 s until both server cases are stored locally.
        while (new FeedbackDao(driver.app).queryAll().size() < 2) {
            assertTrue("synced", System.currentTimeMillis() < end);
            driver.run(200);
        }
        List<String> titles = new java.util.ArrayList<>();
        for (FeedbackRecord r : new FeedbackDao(driver.app).queryAll()) {
            titles.add(r.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Case one") && titles.contains("Case two"));
        // The connect started the VPN, so it is stopped here.
        driver.stopVpn();
    }

    @Test
    public void aReplyWithoutCasesEmptiesTheStoredList() throws Exception {
        AppDriver driver = registered();
        new FeedbackDao(driver.app).insert(new FeedbackRecord());
        // A second server that answers every path with status 200 and the two bytes "{}".
        com.sun.net.httpserver.HttpServer other =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        other.start();
        try {
            // Pointing sessionUrl at that server makes the fetch receive a reply with no cases,
            // which empties the stored list.
            SessionUtils.sessionUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
            new FeedbackService(driver.app).fetchFeedbacks();
            runUntilStored(driver, List::isEmpty);
            assertTrue(new FeedbackDao(driver.app).queryAll().isEmpty());
        } finally {
            // Stops the second server with no delay.
            other.stop(0);
        }
    }
}
