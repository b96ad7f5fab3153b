/*
 * Starts OpenVPNService with only the profile's UUID as an extra; a null profile sends none, which
 * makes the service stop.
 */
package cc.garmenix.yunfan.core;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a profile to the VPN service, which writes its configuration and starts the engine.
 */
public class VpnLauncher {

    public static void startVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        if (profile != null)
            intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUuid().toString());
        context.startService(intent);
    }
}
