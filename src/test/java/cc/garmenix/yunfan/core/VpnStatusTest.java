/*
 * Checks that a VpnStatus state listener hears the current state once when it is added, and each
 * later change once.
 */
package cc.garmenix.yunfan.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class VpnStatusTest {

    @Test
    public void listenerHearsTheLastStateWhenAddedAndOnlyOnce() {
        final List<String> heard = new ArrayList<>();
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void onStateChanged(String state, String message, int resId, VpnStatus.ConnectionLevel level) {
                heard.add(state + "/" + level);
            }
        };
        // The state is set before any listener is added, so the first entry heard must come from
        // the add itself.
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionLevel.LEVEL_CONNECTED);
        VpnStatus.addStateListener(listener);
        // Adding the listener a second time neither replays the state nor doubles later calls.
        VpnStatus.addStateListener(listener);
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
        // The listener list is static, so removing the listener keeps it from hearing other tests'
        // states.
        VpnStatus.removeStateListener(listener);

        assertEquals("[CONNECTED/LEVEL_CONNECTED, NOPROCESS/LEVEL_NOTCONNECTED]", heard.toString());
    }
}
