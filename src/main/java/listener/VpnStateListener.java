/*
 * Declares one callback with no arguments and no result, for any implementing listener.
 */
package listener;

/**
 * Told when the ping run that a connect waits for has stopped.
 */
public interface VpnStateListener {
    void onPingStopped();
}
