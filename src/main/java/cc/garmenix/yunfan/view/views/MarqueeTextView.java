/*
 * TextView that always reports itself as focused. A TextView set to marquee ellipsizing scrolls
 * only while focused or selected, so this keeps the text scrolling without real focus.
 */
package cc.garmenix.yunfan.view.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 重写focus使控件始终处于聚焦状态
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
