/*
 * Holds the last reported state and a growing log in static fields, and pushes each change to
 * registered listeners. Writers and listener calls run under the class lock, so states and log
 * items reach listeners one at a time, in the order reported. The listener lists are
 * copy-on-write, so removal needs no lock. A new state listener gets the stored state at once,
 * while a log listener gets only items logged after it registers and must read getLogBuffer for
 * earlier ones.
 */
package cc.garmenix.yunfan.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN's state and log, shared by the service that runs the engine and the screens that show
 * them. Listeners may be called from any thread.
 */
public class VpnStatus {

    public enum ConnectionLevel {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_VPNPAUSED,
        UNKNOWN_LEVEL,
        LEVEL_AUTH_FAILED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_NONETWORK
    }

    public interface StateListener {
        void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level);
    }

    public interface LogListener {
        void onLogItem(LogItem item);
    }

    /**
     * One log line: a string resource with its arguments, or a plain message.
     */
    public static class LogItem {
        /**
         * Used only when message is null.
         */
        private final int resId;
        private final Object[] args;
        private final String message;

        LogItem(int resId, Object[] args) {
            this.resId = resId;
            this.args = args;
            this.message = null;
        }

        LogItem(String message) {
            this.resId = 0;
            this.args = null;
            this.message = message;
        }

        public String getString(Context context) {
            if (message != null)
                return message;
            // With no arguments the resource is read as it is; otherwise it is formatted with
            // args.
            return args.length == 0 ? context.getString(resId) : context.getString(resId, args);
        }
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the class lock; getLogBuffer hands out a copy.
     */
    private static final List<LogItem> logBuffer = new ArrayList<>();

    /**
     * Starts as not connected, so a listener added before any update hears "NOPROCESS".
     */
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionLevel lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
    /**
     * Written by OpenVPNService under its own lock; volatile lets readers here see it without that
     * lock.
     */
    static volatile boolean serviceRunning = false;

    public VpnStatus() {
    }

    /**
     * True while the VPN service runs its engine.
     */
    public boolean isRunning(Context context) {
        // The context argument is not used.
        return serviceRunning;
    }

    public static ConnectionLevel getLastLevel() {
        return lastLevel;
    }

    /**
     * Adds the listener once and tells it the last state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        // Registering the same listener twice neither adds it again nor replays the state.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.onStateChanged(lastState, lastMessage, lastResId, lastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addLogListener(LogListener listener) {
        if (!logListeners.contains(listener))
            logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionLevel level) {
        lastState = state;
        lastMessage = msg;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(state, msg, resId, level);
        }
    }

    public static void logError(int resId, Object... args) {
        newLogItem(new LogItem(resId, args));
    }

    public static void logException(String context, Exception e) {
        newLogItem(new LogItem(context + ": " + e.getLocalizedMessage()));
    }

    static void logInfo(String message) {
        newLogItem(new LogItem(message));
    }

    /**
     * The log so far, oldest first.
     */
    public static synchronized LogItem[] getLogBuffer() {
        return logBuffer.toArray(new LogItem[0]);
    }

    /**
     * Only the buffer is emptied; listeners are not told.
     */
    static synchronized void clearLog() {
        logBuffer.clear();
    }

    private static synchronized void newLogItem(LogItem item) {
        logBuffer.add(item);
        // Listeners run on the logging thread, which may be the engine's reader thread.
        for (LogListener listener : logListeners) {
            listener.onLogItem(item);
        }
    }
}
