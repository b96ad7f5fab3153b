/*
 * TextView that draws a BadgeHelper badge over its text. The helper is built from the same XML
 * attributes and is told of every size change so the badge stays in the top-right corner. It draws
 * after super.onDraw so the badge covers the text.
 */
package cc.garmenix.yunfan.view.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 在TextView右上角显示红点
 */
public class BadgeTextView extends TextView {

    private BadgeHelper badge;

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badge = new BadgeHelper(this, context, attrs);
    }

    /**
     * Returns the helper so further badge calls can be chained.
     */
    public BadgeHelper setCount(int count) {
        return badge.setCount(count);
    }

    public BadgeHelper setBadgeVisible(boolean on) {
        return badge.setVisible(on);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        badge.drawBadge(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        badge.updateRect(w, h);
    }
}
