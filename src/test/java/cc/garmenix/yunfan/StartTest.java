/*
 * Checks the app's start-up paths with AppDriver. A first start gets a session from the backend,
 * shows the guide and then MainActivity; a later start restores the encrypted session and port
 * from preferences and skips the guide. A third test checks that the bottom buttons move the pager
 * to the right pages.
 */
package cc.garmenix.yunfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.view.activity.GuideActivity;
import cc.garmenix.yunfan.view.activity.MainActivity;
import cc.garmenix.yunfan.view.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static void assertGeneralSettingsStored(AppDriver driver, String base) throws Exception {
        SharedPreferences account = driver.app.getSharedPreferences("account", 0);
        // Polls up to 2 s (40 × 50 ms) for the settings fetch, which runs after the session is
        // known, to store help_url.
        for (int i = 0; i < 40 && !account.contains("help_url"); i++) {
            driver.run(50);
        }
        // help_url is the session base followed by "help".
        assertEquals(base + "help", account.getString("help_url", null));
    }

    @Test
    public void firstStartGetsSessionThenGuideThenMain() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        // Waits up to 10 s for the splash to fetch the session and open the guide.
        GuideActivity guide = driver.runUntil(GuideActivity.class, 10000);

        SharedPreferences account = driver.app.getSharedPreferences("account", 0);
        String base = AppDriver.backend().baseUrl();
        // The session is stored encrypted with secretKey; decrypting it gives back the backend's
        // base URL.
        assertEquals(base, CryptoUtil.decrypt(SessionUtils.secretKey, account.getString("session_id", "")));
        assertEquals(base, SessionUtils.sessionUrl);
        // the new session starts InitClient's fetch, which stores the general settings
        assertGeneralSettingsStored(driver, base);

        driver.finishGuide(guide);
        driver.runUntil(MainActivity.class, 5000);
        // Finishing the guide sets isFirstIn for this version code to false, which is what later
        // starts check to skip the guide.
        assertFalse(account.getBoolean("isFirstIn" + SessionUtils.getVersionCode(driver.app), true));
    }

    @Test
    public void laterStartRestoresSessionAndSkipsGuide() throws Exception {
        AppDriver driver = new AppDriver();
        String base = AppDriver.backend().baseUrl();
        // session_id holds the base URL and session_id2 the port 8091, both encrypted the same
        // way; the start-up restores them into sessionUrl and fileServerPort.
        driver.app.getSharedPreferences("account", 0).edit()
                .putString("session_id", CryptoUtil.encrypt(SessionUtils.secretKey, base))
                .putString("session_id2", CryptoUtil.encrypt(SessionUtils.secretKey, "8091"))
                .putBoolean("isFirstIn" + SessionUtils.getVersionCode(driver.app), false)
                .commit();
        // Cleared so that the assertion below proves the value came from preferences.
        SessionUtils.sessionUrl = null;

        driver.launch();
        // the splash binds the ping service
        assertTrue(shadowOf(driver.app).getBoundServiceConnections().stream()
                .anyMatch(c -> c.getClass().getEnclosingClass() == SplashActivity.class));
        driver.runUntil(MainActivity.class, 10000);
        assertEquals(base, SessionUtils.sessionUrl);
        assertEquals("8091", SessionUtils.fileServerPort);
        // InitClient's start-up fetch stores the general settings
        assertGeneralSettingsStored(driver, base);
    }

    @Test
    public void bottomButtonsSwitchTheMainTabs() throws Exception {
        AppDriver driver = new AppDriver();
        // MainActivity is started directly, with no session, since only the pager is checked.
        MainActivity main = (MainActivity) driver.start(new android.content.Intent(driver.app, MainActivity.class));
        ViewPager pager = main.findViewById(R.id.maintab_viewpager);

        int[] tabs = {R.id.maintab_recharge, R.id.maintab_account, R.id.maintab_connect};
        // The tabs map to pages in order: recharge to 1, account to 2, connect to 0.
        int[] pages = {1, 2, 0};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            driver.run(100);
            assertEquals(pages[i], pager.getCurrentItem());
        }
    }
}
