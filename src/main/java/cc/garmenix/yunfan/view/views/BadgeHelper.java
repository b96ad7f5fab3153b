/*
 * Draws a count badge or a plain dot in the top-right corner of a host view. The constructor reads
 * padding, count, visibility and color from the BadgeView styled attributes, builds the paints and
 * sizes the badge. The host must pass each size change to updateRect and call drawBadge after its
 * own drawing, since both read the stored view width and height and badgeRect.
 */
package cc.garmenix.yunfan.view.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cc.garmenix.yunfan.AppResources;

public class BadgeHelper {

    private View view;
    private Context context;

    private int paddingRight;
    private int paddingTop;
    private int count;
    private int unitPx;

    private int badgeRadius;
    private int badgeWidth;
    private int badgeHeight;
    boolean visible;
    /**
     * Default red, replaced by the styled color when one is set; it is copied into backgroundPaint
     * only once, in initPaints.
     */
    public int badgeColor = Color.parseColor("#FD3737");
    private Paint backgroundPaint;
    private Paint textPaint;

    private int viewWidth;
    private int viewHeight;
    private RectF badgeRect;

    public BadgeHelper(View view, Context context, AttributeSet attrs) {
        this.view = view;
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.StyleableRes.BadgeView);
        // Attributes are read by position in the styleable array: 0 top padding, 1 right padding,
        // 2 count, 3 visible, 4 color.
        paddingTop = ta.getDimensionPixelOffset(0, 0);
        paddingRight = ta.getDimensionPixelOffset(1, 0);
        count = ta.getInteger(2, 0);
        visible = ta.getBoolean(3, false);
        badgeColor = ta.getColor(4, badgeColor);

        // A positive count from XML forces the badge on even when visible is false.
        if (count > 0) {
            visible = true;
        }
        initPaints();
        ta.recycle();
    }

    private void initPaints() {
        // unitPx is the pixel size of 1 dp, so the sizes below are dp counts times this factor.
        unitPx = DensityUtil.dpToPx(context, 1);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(badgeColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        updateSize();
    }

    private void updateSize() {
        // Counts above 99 are stored as 99, so the badge never shows more than two digits.
        if (count > 99) {
            count = 99;
        }
        // Example at 320 dpi with density 2: unitPx is 2, count 42 gives a 50 x 30 pill, count 5 a
        // 30 px circle, and zero or a negative count a 14 px dot.
        if (count >= 10) {
            badgeWidth = DensityUtil.getLargeSize(context) * unitPx;
            badgeHeight = DensityUtil.getSmallSize(context) * unitPx;
        } else if (count > 0) {
            badgeWidth = DensityUtil.getSmallSize(context) * unitPx;
            badgeHeight = DensityUtil.getSmallSize(context) * unitPx;
        } else {
            badgeHeight = badgeWidth = DensityUtil.getTinySize(context) * unitPx;
        }
        badgeRadius = badgeWidth / 2;
        // Text is 80% of the badge height, e.g. 24 px for a 30 px badge.
        textPaint.setTextSize(badgeHeight * 0.8f);
        view.invalidate();
    }

    public BadgeHelper setCount(int count) {
        this.count = count;
        updateSize();
        // The pill is drawn from badgeRect, so it follows the new width at once.
        updateRect(viewWidth, viewHeight);
        return this;
    }

    public BadgeHelper setVisible(boolean on) {
        // Only redraws; size and count stay as they are.
        this.visible = on;
        view.invalidate();
        return this;
    }

    protected void updateRect(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The rect hugs the right edge less paddingRight and starts paddingTop down; it is rebuilt
        // on each size change and each setCount.
        badgeRect = new RectF(this.viewWidth - badgeWidth - paddingRight, paddingTop, this.viewWidth - paddingRight, badgeHeight + paddingTop);
    }

    protected void drawBadge(Canvas canvas) {
        if (visible) {
            // Below 10, including zero and negatives, the badge is a circle centered where the
            // rect's center would be; two digits use a rounded rect with corner radius 0.6 of the
            // width, e.g. 30 for a 50 px pill.
            if (count < 10) {
                canvas.drawCircle(viewWidth - badgeWidth / 2 - paddingRight, badgeHeight / 2 + paddingTop, badgeRadius, backgroundPaint);
            } else {
                canvas.drawRoundRect(badgeRect, ((int) (badgeWidth * 0.6)), ((int) (badgeWidth * 0.6)), backgroundPaint);
            }

            if (count > 0) {
                Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
                // Font top is negative, so subtracting top and bottom from the height and halving
                // gives a baseline that centers the digits vertically.
                int baseline = (badgeHeight - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
                canvas.drawText(count + "", viewWidth - badgeWidth / 2 - paddingRight, baseline + paddingTop, textPaint);
            }
        }
    }
}
