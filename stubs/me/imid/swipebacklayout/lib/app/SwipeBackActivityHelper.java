// Stand-in for the SwipeBackLayout library's activity helper: puts the activity's content into a
// SwipeBackLayout.
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivityHelper {
    private final Activity activity;
    private SwipeBackLayout layout;

    public SwipeBackActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onActivityCreate() {
        // Unlike the library, this stub leaves the window background as it is rather than making
        // it transparent.
        layout = new SwipeBackLayout(activity);
    }

    public void onPostCreate() {
        layout.attachToActivity();
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return layout;
    }

    public View findViewById(int id) {
        return layout.findViewById(id);
    }
}
