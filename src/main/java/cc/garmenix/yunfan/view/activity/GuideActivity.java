/*
 * Shows a swipeable guide of inflated pages, with a row of dots that tracks the current page. The
 * channel from SessionUtils picks the layout and, for one channel value, drops the first page, so
 * there are either two or three pages. onCreate must call initPages before initDots because the
 * dot array is sized from pageViews. Page changes reach setCurrentDot through this class, which
 * acts as the pager's listener.
 */
package cc.garmenix.yunfan.view.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.view.activity.adapter.GuidePagerAdapter;
import cc.garmenix.yunfan.view.swipeback.ToolbarSwipeActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends ToolbarSwipeActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private List<View> pageViews;

    private ImageView[] dotViews;
    private LinearLayout dotLayout;

    private int currentIndex;

    private void initPages() {
        LayoutInflater inflater = LayoutInflater.from(this);
        pageViews = new ArrayList<>();

        final String channel = SessionUtils.getChannel(this);
        if(!"googleplay".equals(channel)){
            pageViews.add(inflater.inflate(R.layout.what_new_one, null));
        }
        pageViews.add(inflater.inflate(R.layout.what_new_two, null));
        pageViews.add(inflater.inflate(R.layout.what_new_three, null));

        pagerAdapter = new GuidePagerAdapter(pageViews, this);

        if("googleplay".equals(channel)) {
            viewPager = (ViewPager) this.findViewById(R.id.guidegoogle_viewpager);
        } else {
            viewPager = (ViewPager) this.findViewById(R.id.guide_viewpager);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Ignores out-of-range and repeated indexes. Otherwise it enables the new dot, disables the
     * old one, and hides the whole dot row on the last page; with three pages, index 2 hides the
     * row and swiping back to 1 shows it again.
     */
    private void setCurrentDot(int index) {
        if (index < 0 || index > pageViews.size() - 1 || this.currentIndex == index) {
            return;
        }

        this.dotViews[index].setEnabled(true);
        this.dotViews[this.currentIndex].setEnabled(false);

        this.currentIndex = index;

        if(index == (pageViews.size() - 1)) {
            this.dotLayout.setVisibility(View.GONE);
        } else {
            this.dotLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initDots() {
        final String channel = SessionUtils.getChannel(this);

        if("googleplay".equals(channel)) {
            dotLayout = (LinearLayout) findViewById(R.id.guidegoogle_dot_layout);
        } else {
            dotLayout = (LinearLayout) findViewById(R.id.guide_dot_layout);
        }

        // Uses the first pageViews.size() children of the dot layout as dots, so that layout needs
        // at least that many ImageView children; every dot starts disabled, then dot 0 is enabled.
        dotViews = new ImageView[pageViews.size()];

        for (int i = 0; i < pageViews.size(); i++) {
            dotViews[i] = (ImageView) dotLayout.getChildAt(i);
            dotViews[i].setEnabled(false);
        }

        currentIndex = 0;

        dotViews[currentIndex].setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String channel = SessionUtils.getChannel(GuideActivity.this);

        if("googleplay".equals(channel)) {
            setContentView(R.layout.guidegoogle);
        } else {
            setContentView(R.layout.guide);
        }

        initToolbar();
        initPages();
        initDots();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        setCurrentDot(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
