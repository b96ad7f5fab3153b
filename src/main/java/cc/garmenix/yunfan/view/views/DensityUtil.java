/*
 * Converts dp to pixels and picks badge sizes in dp from the screen's density: screens at or below
 * 240 dpi get the smaller value of each pair.
 */
package cc.garmenix.yunfan.view.views;

import android.content.Context;

public class DensityUtil {
    // 根据手机的分辨率 dp转成px
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 2.75 gives
        // 3.25, stored as 3 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getSmallSize(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        return (dpi <= 240) ? 10 : 15;
    }

    public static int getTinySize(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        return (dpi <= 240) ? 6 : 7;
    }

    public static int getLargeSize(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        return (dpi <= 240) ? 15 : 25;
    }
}
