/*
 * Wraps VpnStatus so callers can reset the log without package access.
 */
package cc.garmenix.yunfan.core;

/**
 * Helpers around the VPN engine.
 */
public class OpenVpnUtil {

    /**
     * Starts the VPN's log afresh before a new attempt.
     */
    public static void reset() {
        VpnStatus.clearLog();
    }
}
