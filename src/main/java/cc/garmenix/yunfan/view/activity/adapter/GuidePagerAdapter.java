/*
 * The pages are views the caller builds in advance. instantiateItem adds the view at a position to
 * the pager's container and returns that view as its key, which isViewFromObject compares by
 * identity and destroyItem removes again.
 */
package cc.garmenix.yunfan.view.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.view.activity.MainActivity;

import java.util.List;

/**
 * Shows the guide pages. A tap on the last page marks the guide as seen for this version (the
 * pref SplashActivity reads) and opens the main screen.
 */
public class GuidePagerAdapter extends PagerAdapter {
    private List<View> pageViews;
    private Activity activity;

    public GuidePagerAdapter(List<View> pageViews, Activity activity) {
        this.pageViews = pageViews;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pageViews.get(position);
        container.addView(page);
        // Example: with 4 pages only position 3 becomes clickable; the listener is set again,
        // replacing the old one, each time that page is instantiated.
        if (position == pageViews.size() - 1) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMain();
                }
            });
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void enterMain() {
        // The key carries the version code, so version 12 writes isFirstIn12 = false and a later
        // version code starts from a key that is not set yet.
        activity.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn" + SessionUtils.getVersionCode(activity), false)
                .apply();
        activity.startActivity(new Intent(activity, MainActivity.class));
        // finish takes the guide off the back stack, so Back from the main screen does not return
        // to it.
        activity.finish();
    }
}
