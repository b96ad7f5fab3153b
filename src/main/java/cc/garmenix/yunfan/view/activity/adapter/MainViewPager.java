/*
 * Returning false from both touch handlers makes the pager ignore every drag, while setCurrentItem
 * calls still switch pages.
 */
package cc.garmenix.yunfan.view.activity.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the three main tabs. Only the bottom buttons switch pages, so a hidden recharge tab
 * cannot be reached by swiping.
 */
public class MainViewPager extends ViewPager {

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting lets views inside a page, such as buttons, still receive their touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
