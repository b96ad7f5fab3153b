/*
 * Runs the VPN: onStartCommand finds the profile, startEngine writes its configuration and
 * launches the engine, and a reader thread passes each output line to onEngineState, which opens
 * the tun interface on ASSIGN_IP and reports states to VpnStatus. The fields engine, tun and
 * profile are changed only under the service's lock, and a reader compares its own process with
 * engine to know whether it is still current. stopVpn is the one path that ends everything and
 * tells the stop listener.
 */
package cc.garmenix.yunfan.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * The VPN: writes the profile's OpenVPN configuration, starts the engine program with it, sets up
 * the VPN interface when the engine has its address, and turns the engine's ">STATE:" lines into
 * VpnStatus states. The engine program is the system property "yunfan.engine", by default
 * libopenvpn.so in the app's native library folder; it is started as
 * "engine --config &lt;file&gt;". Action "STOP_SERVICE" stops it.
 */
public class OpenVPNService extends VpnService {
    public static final String EXTRA_PROFILE_UUID = "cc.garmenix.yunfan.profileUUID";

    public interface ServiceStopListener {
        void onServiceStop();
    }

    /**
     * Static, so it can be set before the service is created; while it is null, stops are not
     * reported to anyone.
     */
    private static ServiceStopListener stopListener;

    /**
     * The current engine process, null when none runs; output from any other process is ignored.
     */
    private Process engine;
    private ParcelFileDescriptor tun;
    private VpnProfile profile;

    public static void setServiceStopListener(ServiceStopListener listener) {
        stopListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP_SERVICE".equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }
        synchronized (this) {
            // a running engine gives way to the new one; the tunnel started for it stays
            killEngine();
            closeTun();
            // A null intent, or a UUID that ProfileManager does not know, leaves profile null and
            // ends in stopVpn below.
            profile = intent == null ? null
                    : ProfileManager.getProfileByUuid(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        }
        if (profile == null) {
            stopVpn();
            return START_NOT_STICKY;
        }
        startEngine();
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called when the system takes the VPN permission away; everything is torn down as for a
        // stop request.
        stopVpn();
    }

    private void startEngine() {
        File config = new File(getCacheDir(), "android.conf");
        try (OutputStream out = new FileOutputStream(config)) {
            out.write(buildConfig().getBytes("UTF-8"));
            String program = System.getProperty("yunfan.engine",
                    getApplicationInfo().nativeLibraryDir + "/libopenvpn.so");
            // redirectErrorStream merges stderr into stdout, so the one reader thread sees both
            // streams.
            final Process process = new ProcessBuilder(program, "--config", config.getPath())
                    .redirectErrorStream(true).start();
            // Published under the lock so that this process counts as current for its reader.
            synchronized (this) {
                engine = process;
                VpnStatus.serviceRunning = true;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread gets this process rather than the field, so it can later tell
                    // whether a newer start has replaced it.
                    readEngine(process);
                }
            }, "OpenVPNEngine").start();
        } catch (IOException e) {
            VpnStatus.logException("Starting the engine", e);
            // Failing to write the file or to launch the program ends the service at once.
            stopVpn();
        }
    }

    /**
     * The profile's configuration; with a system proxy and no socks-proxy line, the engine goes
     * through the system proxy.
     */
    private String buildConfig() {
        String config = profile.getConfigFile();
        SocketAddress proxy = ProxyResolver.resolveProxyAddress(profile);
        if (proxy != null && !config.contains("socks-proxy")) {
            InetSocketAddress address = (InetSocketAddress) proxy;
            config += "http-proxy " + address.getHostString() + " " + address.getPort() + "\n";
        }
        return config;
    }

    private void readEngine(Process process) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // readLine returns null once the process exits or is destroyed, which ends the loop.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(">STATE:")) {
                    onEngineState(process, line.substring(7).split(",", -1));
                } else {
                    VpnStatus.logInfo(line);
                }
            }
        } catch (IOException ignored) {
        }
        // the engine ended on its own, not through stopVpn
        boolean ended;
        synchronized (this) {
            // killEngine nulls engine and a new start replaces it, so after stopVpn or a restart
            // this is false and stopVpn is not run twice.
            ended = engine == process;
        }
        if (ended)
            stopVpn();
    }

    /**
     * A management state line: "time,state,message,local address,remote address".
     */
    private void onEngineState(Process process, String[] fields) {
        // Short lines fall back to empty strings, which levelOf maps to UNKNOWN_LEVEL.
        String state = fields.length > 1 ? fields[1] : "";
        String message = fields.length > 2 ? fields[2] : "";
        boolean failed;
        synchronized (this) {
            // States from a process that is no longer current are dropped.
            if (engine != process)
                return;
            failed = "ASSIGN_IP".equals(state) && !openTun(fields.length > 3 ? fields[3] : "");
            // Killing under the lock nulls engine, so this process's reader will not call stopVpn
            // again when its output ends.
            if (failed)
                killEngine();
        }
        if (failed) {
            stopVpn();
            return;
        }
        VpnStatus.updateStateString(state, message, 0, levelOf(state));
    }

    /**
     * Maps engine state names to levels; for example "TCP_CONNECT" gives the no-reply-yet level,
     * "GET_CONFIG" the server-replied level, and any unlisted name UNKNOWN_LEVEL.
     */
    private static VpnStatus.ConnectionLevel levelOf(String state) {
        switch (state) {
            case "CONNECTED":
                return VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
            case "CONNECTING":
            case "WAIT":
            case "RESOLVE":
            case "TCP_CONNECT":
            case "RECONNECTING":
                return VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED;
            case "AUTH_FAILED":
                return VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED;
            case "NONETWORK":
                return VpnStatus.ConnectionLevel.LEVEL_NONETWORK;
            case "EXITING":
                return VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED;
            default:
                return VpnStatus.ConnectionLevel.UNKNOWN_LEVEL;
        }
    }

    /**
     * Sets up the VPN interface with the engine's address, the profile's routes (the server's,
     * the whole IPv4 space unless the pref "vpnbypass" keeps the VPN to the server's routes,
     * minus the pref "excluderoute" hosts) and without the profile's left-out apps. A failure is
     * logged as tun_open_error.
     */
    private boolean openTun(String localAddress) {
        try {
            Builder builder = new Builder();
            builder.setSession(profile.name == null ? "VPN" : profile.name);
            builder.addAddress(InetAddress.getByName(localAddress), 32);

            SharedPreferences accounts = getSharedPreferences("account", MODE_PRIVATE);
            RouteTable routes = new RouteTable();
            if (!accounts.getBoolean("vpnbypass", false))
                routes.addSplitRoute(new CidrAddress("0.0.0.0/0"), true);
            for (String route : profile.routes)
                routes.addRoute(new CidrAddress(route), true);
            for (String route : profile.excludedRoutes)
                routes.addRoute(new CidrAddress(route), false);
            // The pref holds CryptoUtil hex of whitespace-separated CIDR entries; trim keeps split
            // from yielding an empty first entry, and a value that fails to decrypt or parse makes
            // openTun fail.
            String excluded = accounts.getString("excluderoute", "");
            if (!excluded.isEmpty()) {
                for (String route : CryptoUtil.decrypt(SessionUtils.secretKey, excluded).trim().split("\\s+"))
                    routes.addRoute(new CidrAddress(route), false);
            }
            for (RouteTable.Route route : routes.getIncludedRoutes()) {
                try {
                    // A route Android refuses is logged and skipped, so one bad route does not
                    // stop the interface from opening.
                    builder.addRoute(InetAddress.getByName(route.toIpv4String()), route.prefixLength);
                } catch (IllegalArgumentException e) {
                    // Android takes no route into the loopback network
                    VpnStatus.logException("Route " + route.toIpv4String() + "/" + route.prefixLength, e);
                }
            }

            for (String app : profile.appPackages) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    VpnStatus.logException("Leaving out " + app, e);
                }
            }
            // establish returns null when the app has not been prepared for VPN use.
            tun = builder.establish();
            if (tun == null)
                throw new IOException("establish() returned null");
            return true;
        } catch (Exception e) {
            VpnStatus.logError(R.string.tun_open_error);
            VpnStatus.logException("VPN interface", e);
            return false;
        }
    }

    private void killEngine() {
        if (engine != null) {
            // After destroy the reader sees its output end; nulling the field marks that process
            // as no longer current.
            engine.destroy();
            engine = null;
        }
    }

    private void closeTun() {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
    }

    /**
     * Stops the engine, closes the interface, reports LEVEL_NOTCONNECTED and tells the stop
     * listener (the tunnel service).
     */
    private void stopVpn() {
        synchronized (this) {
            killEngine();
            closeTun();
            VpnStatus.serviceRunning = false;
        }
        // Reported outside the lock, so state and stop listeners never run while the service lock
        // is held.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
        // Read once into a local so that a concurrent setServiceStopListener(null) cannot cause a
        // call on null.
        ServiceStopListener listener = stopListener;
        if (listener != null)
            listener.onServiceStop();
        stopSelf();
    }
}
