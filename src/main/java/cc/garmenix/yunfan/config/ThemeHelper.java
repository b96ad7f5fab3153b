/*
 * Two separate helpers that an activity calls after setting its layout. The first colours the
 * title bar view, if the layout has one. The second makes the window draw an opaque status bar in
 * the same main colour.
 */
package cc.garmenix.yunfan.config;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cc.garmenix.yunfan.R;

/**
 * Gives the title bar and the status bar above it the app's main colour.
 */
public class ThemeHelper {

    public static void applyToolbarStyle(Activity activity) {
        View toolbar = activity.findViewById(R.id.head_toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.color.vpn_main_color);
        }
    }

    public static void applyStatusBarStyle(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and system bar backgrounds enabled, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.vpn_main_color));
    }
}
