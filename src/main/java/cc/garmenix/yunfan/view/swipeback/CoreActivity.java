/*
 * A FragmentActivity with one overridable hook, shouldShowBack, which defaults to showing no back
 * button.
 */
package cc.garmenix.yunfan.view.swipeback;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the main screen. Unlike the other screens it has no swipe-back layout, since swiping
 * the root screen away would close the app.
 */
public class CoreActivity extends FragmentActivity {

    /**
     * Whether the screen offers a way back. Each screen answers for itself.
     */
    public boolean shouldShowBack() {
        // false fits the root screen; a subclass returns true to offer one.
        return false;
    }
}
