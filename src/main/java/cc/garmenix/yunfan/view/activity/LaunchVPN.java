/*
 * Starts a VPN profile named by a launch intent. onStart resolves the profile from a UUID extra,
 * falling back to a name, then requestVpnPermission runs optional root commands and asks the
 * system for VPN consent. Consent, whether granted now or already held, arrives in
 * onActivityResult with request code 70, which starts VpnStartThread to launch the profile and
 * close the screen; a cancel records the state and finishes.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.VpnStatus;
import cc.garmenix.yunfan.core.VpnProfile;
import cc.garmenix.yunfan.core.ProfileManager;
import cc.garmenix.yunfan.core.VpnLauncher;

import java.io.IOException;

public class LaunchVPN extends Activity {
    public static final String EXTRA_PROFILE_UUID = SessionUtils.packageName + ".shortcutProfileUUID";
    public static final String EXTRA_PROFILE_NAME = SessionUtils.packageName + ".shortcutProfileName";
    public static final String EXTRA_SHOW_NO_LOG_WINDOW = SessionUtils.packageName + ".showNoLogWindow";

    private VpnProfile profile;
    private ProfileManager profileManager;
    private boolean showNoLogWindow = false;
    /**
     * Set when an su command exits with status 0, so a successful module load also skips the chown
     * step.
     */
    private boolean rootGranted = false;

    private void runSuCommand(String command) {
        Process p = null;
        // Runs the command through su -c; waitFor blocks the calling thread, here the main thread
        // by way of onStart, and a non-zero exit leaves rootGranted unchanged.
        ProcessBuilder startSu = new ProcessBuilder("su", "-c", command);
        try {
            p = startSu.start();
            if (p.waitFor() == 0) {
                rootGranted = true;
            }
        } catch (InterruptedException ex) {
            VpnStatus.logException("SU command", ex);
        } catch (IOException ex) {
            VpnStatus.logException("SU command", ex);
        } finally {
            // Ends the su process and closes its three pipes.
            if (p != null) {
                p.destroy();
            }
        }
    }

    void openLogWindow() {
        Intent intent = new Intent(getBaseContext(), LogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    void requestVpnPermission() {
        // prepare returns null when this app already holds VPN consent; otherwise it returns the
        // system consent intent.
        Intent intent = VpnService.prepare(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useCM9Fix = prefs.getBoolean("useCM9Fix", false);
        if (prefs.getBoolean("loadTunModule", false))
            runSuCommand("insmod /system/lib/modules/tun.ko");

        if (useCM9Fix && !rootGranted)
            runSuCommand("chown system /dev/tun");

        if (intent != null) {
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
                openLogWindow();
            }
        } else {
            // Calls onActivityResult directly with RESULT_OK so that both paths start the VPN the
            // same way.
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        if (request == 70) {
            if (result == Activity.RESULT_OK) {
                new VpnStartThread().start();
            } else if (result == Activity.RESULT_CANCELED) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);

                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileManager = ProfileManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();

        String action = intent.getAction();

        // Only ACTION_MAIN launches do anything; other intents leave the screen open with no
        // request made.
        if (Intent.ACTION_MAIN.equals(action)) {
            String profileUUID = intent.getStringExtra(EXTRA_PROFILE_UUID);
            String profileName = intent.getStringExtra(EXTRA_PROFILE_NAME);

            showNoLogWindow = intent.getBooleanExtra(EXTRA_SHOW_NO_LOG_WINDOW, true);

            profile = ProfileManager.getProfileByUuid(this, profileUUID);

            // The name lookup runs only when the UUID finds nothing and a name was given; profile
            // can still end up null and is passed on as it is.
            if (profileName != null && profile == null) {
                profile = ProfileManager.getInstance(this).getProfileByName(profileName);
            }

            requestVpnPermission();
        }
    }

    /**
     * Starts the profile off the main thread, and then calls finish from this worker thread.
     */
    private class VpnStartThread extends Thread {
        @Override
        public void run() {
            VpnLauncher.startVpn(profile, getBaseContext());
            finish();
        }
    }
}
