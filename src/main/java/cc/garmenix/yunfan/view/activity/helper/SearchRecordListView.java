/*
 * Overrides only onMeasure, replacing the parent's height spec with an AT_MOST bound so ListView
 * measures every row.
 */
package cc.garmenix.yunfan.view.activity.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Search history list that measures all its rows, so it shows at full height inside a scrolling
 * page instead of as a one-row window.
 */
public class SearchRecordListView extends ListView {

    public SearchRecordListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits in MeasureSpec's 30 size bits,
        // since the top two bits hold the mode; AT_MOST then lets the list grow to the height of
        // all its rows.
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
