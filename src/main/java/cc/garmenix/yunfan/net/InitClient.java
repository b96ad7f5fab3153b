/*
 * Holds a context and starts start-up requests without waiting for them; nothing is returned, and
 * results arrive only through the requesters' own handling.
 */
package cc.garmenix.yunfan.net;

import android.content.Context;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.server.ServerClient;
import cc.garmenix.yunfan.server.StartupRequester;

/**
 * Start-up work for a user whose session is stored (SplashActivity). The requests are
 * asynchronous and answer on the calling thread; SplashActivity moves on by its own timer.
 */
public class InitClient {

    private Context context;

    public InitClient(Context context) {
        this.context = context;
    }

    /**
     * The general settings (getGeneral) and the service controls, so the recharge flags are set
     * before MainActivity builds its tabs.
     */
    public void start() {
        // Without a network connection both requests are skipped rather than failing.
        if (SessionUtils.hasNetworkConnection(context)) {
            new ServerClient(context).fetchGeneralConfig();
            new StartupRequester(context).requestControl();
        }
    }

    /** Keeps the share QR image in files/2Dpic.png, which the About screen shows offline. */
    public void loadIcons() {
        // The requester is not kept; all its work starts from its constructor.
        new StartupRequester(context, null, false);
    }
}
