package cc.garmenix.yunfan.view.activity;

import cc.garmenix.yunfan.view.swipeback.ToolbarSwipeActivity;

/**
 * Base of the screens with a title bar that do not follow the VPN state (no toolbar_layout).
 * Subclasses call initToolbar() right after setContentView.
 */
public class BaseActivity extends ToolbarSwipeActivity {
}
