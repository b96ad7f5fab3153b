/*
 * Gives toolbar screens a hook on VPN connection state. Each screen registers as a VpnStatus
 * listener while resumed and unregisters on pause. State changes are posted to a Handler that
 * recolours the toolbar_layout view, and every branch currently applies the same colour resource.
 * lastState is static, so all screens share it: a "NONETWORK" state is forwarded only after some
 * screen has seen "RECONNECTING".
 */
package cc.garmenix.yunfan.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.core.VpnStatus;
import cc.garmenix.yunfan.view.swipeback.ToolbarSwipeActivity;

/**
 * Listens to the connection status and updates the toolbar background.
 */
public abstract class VpnBaseActivity extends ToolbarSwipeActivity implements VpnStatus.StateListener {
    private final int MSG_CONNECTED = 1;
    private final int MSG_NOT_CONNECTED = 2;
    private final int MSG_NO_NETWORK = 3;

    private RelativeLayout toolbarLayout = null;

    private static String lastState = "";

    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId,
                               VpnStatus.ConnectionLevel
                                       level) {
        Message msg = Message.obtain();

        if (state != null && state.equals("RECONNECTING")) {
            lastState = "RECONNECTING";
        }
        // Example: "RECONNECTING" followed by "NONETWORK" sends MSG_NO_NETWORK once and resets
        // lastState, so a second "NONETWORK" with no new "RECONNECTING" sends nothing.
        if (state != null && !lastState.equals("") && state.equals("NONETWORK")) {
            lastState = "";
            msg.what = MSG_NO_NETWORK;
            statusHandler.sendMessage(msg);
        }

        // Only the connected and not-connected levels post a message; any other level leaves the
        // toolbar unchanged.
        if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            msg.what = MSG_CONNECTED;

            statusHandler.sendMessage(msg);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED) {
            msg.what = MSG_NOT_CONNECTED;

            statusHandler.sendMessage(msg);
        }
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, so
     * toolbar changes run on that thread whichever thread reports the state.
     */
    private Handler statusHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED:
                    toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
                    break;
                case MSG_NOT_CONNECTED:
                    toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
                    break;
                case MSG_NO_NETWORK:
                    toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        VpnStatus.removeStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toolbar is looked up after the subclass's onCreate has set its layout, and before
        // the listener is added, so messages that arrive later find a view.
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        VpnStatus.addStateListener(this);
    }
}
