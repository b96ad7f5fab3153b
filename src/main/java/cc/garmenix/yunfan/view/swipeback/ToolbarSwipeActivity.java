/*
 * Extends the swipe-back base with a portrait lock, left-edge swipe tracking and a themed toolbar.
 * Subclasses call initToolbar after setContentView, since it looks up head_toolbar and applies the
 * ThemeHelper toolbar and status bar styles.
 */
package cc.garmenix.yunfan.view.swipeback;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.ThemeHelper;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class ToolbarSwipeActivity extends SwipeBackActivity {
    protected Context context;
    protected Toolbar toolbar;
    private SwipeBackLayout swipeLayout;
    /**
     * Evaluated per instance, so it holds the concrete subclass name rather than this class's
     * name.
     */
    protected String className = this.getClass().getSimpleName();

    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.head_toolbar);
        ThemeHelper.applyToolbarStyle(this);
        ThemeHelper.applyStatusBarStyle(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced on every Android version except O (API 26).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        // Available here only because super.onCreate has already created the swipe helper.
        swipeLayout = getSwipeBackLayout();
        swipeLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }
}
