/*
 * Runs the connect-tab jobs of MainActivity and its server list under Robolectric against the
 * backend that AppDriver.backend() serves, with the engine program named by the yunfan.engine
 * property and the tunnel program running as real processes. Each test registers an account
 * through SessionUtils, starts MainActivity, clicks its views and then polls with runUntil.
 * runUntil alternates driver.run with serving OpenVPNService intents until VpnStatus, the
 * preferences or a view reach the wanted state, or until a wall-clock timeout fails the test.
 * setUp resets the static VpnStatus level and marks VPN consent as given, and stopVpn sends
 * STOP_SERVICE so no connection carries into the next test. Backend settings a test changes are
 * put back in finally blocks.
 */
package cc.garmenix.yunfan.view.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cc.garmenix.yunfan.AppDriver;
import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.core.OpenVPNService;
import cc.garmenix.yunfan.core.ProfileManager;
import cc.garmenix.yunfan.core.ProxyConfig;
import cc.garmenix.yunfan.core.VpnStatus;
import cc.garmenix.yunfan.db.PingDao;
import cc.garmenix.yunfan.db.PingRecord;
import cc.garmenix.yunfan.view.activity.AccSwitchActivity;
import cc.garmenix.yunfan.view.activity.ConnectActivity;
import cc.garmenix.yunfan.view.activity.MainActivity;
import cc.garmenix.yunfan.view.views.CommonItem;

/**
 * The VPN jobs from the connect tab against the backend replacement, with the engine and tunnel
 * stand-ins running for real; VPN consent is held.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnJobsTest.ShadowVpnBuilder.class, VpnJobsTest.ShadowTun.class})
public class VpnJobsTest {

    /** The device's VPN interface: /dev/null in place of the tun device. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * Returns a real read-write descriptor on /dev/null, so the service's establish call
         * succeeds on a host without a tun device; writes to it are discarded and reads see end of
         * file.
         */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Closing it needs no access to java.io's descriptor internals, which Java 17 denies. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTun extends ShadowParcelFileDescriptor {
        /**
         * Robolectric injects the ParcelFileDescriptor that this shadow stands behind.
         */
        @RealObject
        private ParcelFileDescriptor tun;

        @Implementation
        @Override
        protected void close() {
            // Only the object held in the descriptor's mGuard field is closed, by reflection; the
            // inherited shadow close is never called.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(tun, "mGuard"), "close");
        }
    }

    // A fresh driver is made in setUp and closed in stopVpn, so each test starts its own
    // application.
    private AppDriver driver;
    // Registration writes user_registered, username and password to these "account" preferences,
    // and the tests read them from here.
    private SharedPreferences account;

    @Before
    public void setUp() throws Exception {
        // The relative path resolves against the working directory of the test run, so the tests
        // must run from the folder that holds stubs/engine/openvpn.
        System.setProperty("yunfan.engine", new File("stubs/engine/openvpn").getAbsolutePath());
        driver = new AppDriver();
        // In Robolectric a null prepare result means VpnService.prepare reports consent as already
        // given, so no consent activity is started.
        ShadowVpnService.setPrepareResult(null);
        String base = AppDriver.backend().baseUrl();
        account = driver.app.getSharedPreferences("account", 0);
        // Both the stored session_id, encrypted with SessionUtils.secretKey, and the static
        // sessionUrl are set to the backend's base URL, so stored and in-memory session state name
        // the same server.
        account.edit().putString("session_id", CryptoUtil.encrypt(SessionUtils.secretKey, base)).commit();
        SessionUtils.sessionUrl = base;
        SessionUtils.setSplashShowing(false);
        // VpnStatus is static and keeps the last test's level; without this reset a runUntil
        // condition on LEVEL_NOTCONNECTED or LEVEL_CONNECTED could match a leftover state.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
    }

    @After
    public void stopVpn() {
        // Any connection left up is stopped before the driver closes; serve follows startService,
        // as it does in runUntil, so the stop intent is handled inside this test.
        driver.app.startService(new Intent(driver.app, OpenVPNService.class).setAction("STOP_SERVICE"));
        driver.serve(OpenVPNService.class);
        // the screens stop listening to the VPN state, which outlives the test
        driver.close();
    }

    // The deadline is wall-clock time, so the driver's own time per round counts against it. The
    // condition is checked first, so one that already holds returns without running the driver. On
    // timeout the failure message carries VpnStatus's last level, which shows where a connect
    // stalled.
    private void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out at " + VpnStatus.getLastLevel());
            }
            driver.run(50);
            driver.serve(OpenVPNService.class);
        }
    }

    // Clearing the old keys first keeps a leftover user_registered flag from ending the wait
    // early. Each call registers a new account and overwrites the stored credentials, which
    // switchingAccountWhileConnectedStopsTheVpn relies on.
    private void register() throws InterruptedException {
        account.edit().remove("user_registered").remove("username").remove("password").commit();
        SessionUtils.registerAccount(driver.app, false, null);
        runUntil(() -> account.getBoolean("user_registered", false), 5000);
    }

    // The 300 ms run after start gives the connect tab time to handle its start-up work before a
    // test clicks it.
    private MainActivity startRegistered() throws Exception {
        register();
        MainActivity main = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        driver.run(300);
        return main;
    }

    private static String serverText(MainActivity main) {
        // When connected the tests compare this text with a country name, and when disconnected
        // with vpn_state_disconnected.
        return ((CommonItem) main.findViewById(R.id.maintab_connect_server)).getDetailTextView().getText().toString();
    }

    // The same view toggles: clicking it here connects, and clicking it again in
    // disconnectStopsTheEngineAndTheTunnel disconnects. The wait allows 8 s for LEVEL_CONNECTED,
    // then the driver runs 100 ms more before the tab's text is read.
    private String connect(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.connect_state_disconnected_default).performClick();
        runUntil(() -> VpnStatus.getLastLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED, 8000);
        driver.run(100);
        return serverText(main);
    }

    /** The local port the tunnel stand-in listens on: the profile's socks-proxy port. */
    private String tunnelPort() {
        // Valid only while a profile is current, so tests call it after connect.
        String config = ProfileManager.getInstance(driver.app).getCurrentProfile().customConfig;
        return config.substring(config.indexOf("socks-proxy")).split("\\s+")[2];
    }

    @Test
    public void connectFromTheStateButtonShowsTheServersCountry() throws Exception {
        MainActivity main = startRegistered();
        assertEquals(SessionUtils.getCountryName(1), connect(main));
        // A listener on the profile's socks-proxy port shows that the tunnel program is up, not
        // only that the state changed.
        assertTrue(SessionUtils.isHostReachable("127.0.0.1", tunnelPort()));
    }

    @Test
    public void disconnectStopsTheEngineAndTheTunnel() throws Exception {
        MainActivity main = startRegistered();
        connect(main);
        // The port is read while connected so the poll below can check that same port after the
        // stop.
        String port = tunnelPort();

        main.findViewById(R.id.connect_state_disconnected_default).performClick();
        // Both must hold: a NOTCONNECTED level alone does not show that the tunnel's listener has
        // closed.
        runUntil(() -> VpnStatus.getLastLevel() == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED
                && !SessionUtils.isHostReachable("127.0.0.1", port), 5000);
        driver.run(100);
        assertEquals(main.getString(R.string.vpn_state_disconnected), serverText(main));
    }

    @Test
    public void aNewConnectTabShowsTheRunningConnection() throws Exception {
        MainActivity first = startRegistered();
        String country = connect(first);

        // The second tab is read right after start, with no extra driver run, and must already
        // show the first tab's text.
        MainActivity second = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        assertEquals(country, serverText(second));
    }

    /** The server list opened from the connect tab, once it is filled. */
    private ExpandableListView openServerList(MainActivity main) throws InterruptedException {
        // ConnectActivity has 3 s to open; the wait for a non-null adapter then marks the list as
        // filled.
        main.findViewById(R.id.maintab_connect_server).performClick();
        ConnectActivity list = driver.runUntil(ConnectActivity.class, 3000);
        ExpandableListView servers = AppDriver.find(list.getWindow().getDecorView(), ExpandableListView.class);
        runUntil(() -> servers.getExpandableListAdapter() != null, 5000);
        return servers;
    }

    /** The names of the listed servers, or of the checked ones only. */
    private static List<String> serverNames(ExpandableListView servers, boolean checkedOnly) {
        // Walks groups in order and each group's children. Every child view is built fresh with a
        // null convertView just to read its radio's checked state, and the name comes from the
        // ProxyConfig child.
        ExpandableListAdapter adapter = servers.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                RadioButton radio = adapter.getChildView(g, c, false, null, servers).findViewById(R.id.vpn_server_rbt);
                if (!checkedOnly || radio.isChecked()) {
                    names.add(((ProxyConfig) adapter.getChild(g, c)).getName());
                }
            }
        }
        return names;
    }

    @Test
    public void theServerChosenInTheListIsWhatTheNextConnectUses() throws Exception {
        MainActivity main = startRegistered();
        ExpandableListView servers = openServerList(main);
        ConnectActivity list = (ConnectActivity) servers.getContext();

        // a group the server marks as not on offer (defaultserver 0) is not listed
        List<String> names = serverNames(servers, false);
        // The list itself is the failure message, so a failed run shows what was offered.
        assertTrue(names.toString(), names.contains("Tokyo") && !names.contains("Maintenance"));
        // Only child 0 of each group is compared, so this relies on Tokyo being the first child of
        // its group.
        int group = 0;
        while (!"Tokyo".equals(((ProxyConfig) servers.getExpandableListAdapter().getChild(group, 0)).getName())) {
            group++;
        }
        // The group must be expanded before its child has a flat list position to click.
        servers.expandGroup(group);
        driver.run(100);
        int flat = servers.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        // getChildAt indexes only the visible rows, so the first visible position is subtracted; a
        // flat position of 5 with row 2 shown first clicks getChildAt(3).
        servers.performItemClick(servers.getChildAt(flat - servers.getFirstVisiblePosition()), flat, 0);
        driver.run(100);
        // Choosing a server finishes the list activity.
        assertTrue(list.isFinishing());

        // the list opened again checks the chosen server alone
        ExpandableListView again = openServerList(main);
        // Only the radio checked in the reopened list counts, so it must be Tokyo's alone.
        assertEquals(Collections.singletonList("Tokyo"), serverNames(again, true));
        ((ConnectActivity) again.getContext()).onBackPressed();
        // The next connect must show the name for country code 81, not the default group's
        // country, which shows the choice was used.
        assertEquals(SessionUtils.getCountryName(81), connect(main));
    }

    @Test
    public void leavingTheServerListBeforeItLoadsKeepsTheAppRunning() throws Exception {
        MainActivity main = startRegistered();
        // The backend sleeps this many ms before answering getconfig3, so the list is left while
        // its request is still pending. setSetting returns the old value, which the finally block
        // puts back.
        Object old = AppDriver.backend().setSetting("reply_delay_ms", new JSONObject().put("getconfig3", 1500));
        try {
            main.findViewById(R.id.maintab_connect_server).performClick();
            ConnectActivity list = driver.runUntil(ConnectActivity.class, 3000);
            list.onBackPressed();
            driver.start(new Intent(driver.app, MainActivity.class));
            // 2500 ms outlasts the 1500 ms delay, so the late reply arrives after the list is
            // gone; the test passes if nothing throws and the list is destroyed.
            driver.run(2500);
            assertTrue(list.isDestroyed());
        } finally {
            AppDriver.backend().setSetting("reply_delay_ms", old);
        }
    }

    @Test
    public void aDebugBuildConnects() throws Exception {
        // The flag is set on the application info before the tab starts, so the connect runs with
        // the app flagged as debuggable.
        driver.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity main = startRegistered();
        assertEquals(SessionUtils.getCountryName(1), connect(main));
    }

    @Test
    public void withNoBridgeReachableTheBackupConnectsThroughTheTunnel() throws Exception {
        String closed;
        // Port 0 asks for a free port; try-with-resources closes the socket right away, so nothing
        // is meant to listen there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = String.valueOf(socket.getLocalPort());
        }
        // The only bridge entry points at the closed port, so no bridge can be reached.
        JSONObject bridge = new JSONObject().put("s_ip", "127.0.0.1").put("o_port", closed).put("o_ip", "127.0.0.1").put("s_priority", 1);
        // The socks port is the closed port too; the connect must still reach LEVEL_CONNECTED and
        // a live tunnel port.
        Object old = AppDriver.backend().setSetting("bridges",
                new JSONObject().put("socks_port", closed).put("multigroup", new JSONArray().put(bridge)));
        try {
            MainActivity main = startRegistered();
            assertEquals(SessionUtils.getCountryName(1), connect(main));
            assertTrue(SessionUtils.isHostReachable("127.0.0.1", tunnelPort()));
        } finally {
            AppDriver.backend().setSetting("bridges", old);
        }
    }

    @Test
    public void stoppingAConnectWhoseTunnelProgramCannotRunEndsIt() throws Exception {
        // The tunnel file is put at the app's data directory before the app starts; Files.copy
        // throws if that file already exists.
        File tunnel = new File(driver.app.getApplicationInfo().dataDir, "tunnel");
        Files.copy(new File("stubs/tunnel/tunnel").toPath(), tunnel.toPath());
        // setExecutable(false, false) clears execute permission for all users; the assert stops
        // the test if the file system refuses.
        assertTrue(tunnel.setExecutable(false, false));
        MainActivity main = startRegistered();
        main.findViewById(R.id.connect_state_disconnected_default).performClick();
        // Waiting for this level means the stop below lands while a connect attempt is still
        // running.
        runUntil(() -> VpnStatus.getLastLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, 8000);

        driver.app.startService(new Intent(driver.app, OpenVPNService.class).setAction("STOP_SERVICE"));
        runUntil(() -> VpnStatus.getLastLevel() == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED, 5000);
    }

    @Test
    public void speedTestReplacesTheStoredPingResults() throws Exception {
        register();
        // One record is stored and checked as present, so an empty table after start shows the
        // stored results were replaced.
        PingRecord old = new PingRecord();
        old.setGroupId(9);
        old.setAddr("192.0.2.9");
        old.setLoss("100%");
        new PingDao(driver.app).replaceAll(new java.util.ArrayList<>(Collections.singletonList(old)));
        assertFalse(new PingDao(driver.app).queryAll().isEmpty());

        driver.start(new Intent(driver.app, MainActivity.class));
        // A new PingDao is made on each poll, and the wait ends once the start of MainActivity has
        // left the table empty.
        runUntil(() -> new PingDao(driver.app).queryAll().isEmpty(), 5000);
    }

    @Test
    public void theTunnelStopsWhenTheEngineEnds() throws Exception {
        MainActivity main = startRegistered();
        connect(main);
        String port = tunnelPort();

        // Ends the engine process from outside by matching its command line among this JVM's
        // descendants; processes with no readable command line fall back to "" and are skipped.
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("stubs/engine/openvpn"))
                .forEach(ProcessHandle::destroy);
        // The tunnel listener has to close on its own once the engine ends, and the tab must then
        // show disconnected.
        runUntil(() -> !SessionUtils.isHostReachable("127.0.0.1", port), 5000);
        driver.run(100);
        assertEquals(main.getString(R.string.vpn_state_disconnected), serverText(main));
    }

    @Test
    public void switchingAccountWhileConnectedStopsTheVpn() throws Exception {
        // The first registration makes the account to switch to; its credentials are read before
        // startRegistered registers a second account and overwrites them.
        register();
        String otherName = account.getString("username", null);
        String otherPassword = account.getString("password", null);
        MainActivity main = startRegistered();
        connect(main);

        AccSwitchActivity switcher = (AccSwitchActivity) driver.start(new Intent(driver.app, AccSwitchActivity.class));
        ((EditText) switcher.findViewById(R.id.vpnaccswitch_username)).setText(otherName);
        ((EditText) switcher.findViewById(R.id.vpnaccswitch_password)).setText(otherPassword);
        switcher.findViewById(R.id.vpnaccswitch_btn_ok).performClick();
        // Submitting the other account's credentials while connected must bring the level to
        // NOTCONNECTED.
        runUntil(() -> VpnStatus.getLastLevel() == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED, 5000);
        driver.run(100);

        assertEquals(otherName, account.getString("username", null));
        // The latest dialog must carry the account-change-done text, read from the switcher's
        // resources.
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(switcher.getString(R.string.vpn_account_change_done)));
    }

    @Test
    public void dailySignInAddsToTheTimeLeft() throws Exception {
        MainActivity main = startRegistered();
        TextView timeLeft = ((CommonItem) main.findViewById(R.id.maintab_connect_residual_duration)).getDetailTextView();
        // The time left is empty until it loads, so the trial value is read only once text shows.
        runUntil(() -> timeLeft.getText().length() > 0, 3000);
        String trial = timeLeft.getText().toString();

        TextView sign = ((CommonItem) main.findViewById(R.id.maintab_connect_receive)).getDetailTextView();
        sign.performClick();
        // The sign view turns disabled once sign-in is done, which ends the wait.
        runUntil(() -> !sign.isEnabled(), 5000);
        assertEquals(main.getString(R.string.connect_sign_already_title), sign.getText().toString());
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.user_sign_success)));
        // The sign-in bonus must change the time left from the trial value read before.
        assertNotEquals(trial, timeLeft.getText().toString());
    }
}

