/*
 * Base activity that adds swipe-back behaviour through SwipeBackActivityHelper. The helper is
 * created in onCreate and completed in onPostCreate. findViewById falls back to the helper when
 * the normal lookup finds nothing.
 */
package cc.garmenix.yunfan.view.swipeback;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

/**
 * BaseActivity
 */
public class SwipeBackActivity extends AppCompatActivity {
    private SwipeBackActivityHelper swipeHelper;

    /**
     * Valid only after onCreate, since the helper is null before then.
     */
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeHelper.getSwipeBackLayout();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // The null check covers lookups made before onCreate has created the helper.
        if (v == null && swipeHelper != null)
            return swipeHelper.findViewById(id);
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeHelper = new SwipeBackActivityHelper(this);
        swipeHelper.onActivityCreate();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeHelper.onPostCreate();
    }
}
