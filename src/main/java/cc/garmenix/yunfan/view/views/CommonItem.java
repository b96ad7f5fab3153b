/*
 * The constructor inflates common_item into this horizontal, vertically centred layout and caches
 * its four child views. setType then toggles their visibility, and the setters change images,
 * texts and colours. Until setType is called, the parts keep the visibility the layout gives them.
 */
package cc.garmenix.yunfan.view.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.garmenix.yunfan.R;

/**
 * A settings-style row: a summary image and text on the left, a detail text and/or image on the
 * right. The type decides which of the four parts show.
 */
public class CommonItem extends LinearLayout {

    /**
     * Each name lists the visible parts, the left side before the underscore and the right side
     * after it; All shows all four.
     */
    public enum CommonItemType {
        All,
        SummaryImgSummaryTxt_DetailImg,
        SummaryImgSummaryTxt_DetailTxt,
        SummaryTxt_DetailImg
    }

    private ImageView summaryImg;
    private TextView summaryText;
    private TextView detailText;
    private ImageView detailImg;

    public CommonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // attachToRoot true puts the layout's children straight into this LinearLayout, which is
        // why findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.common_item, this, true);
        summaryImg = (ImageView) findViewById(R.id.common_item_summary_img);
        summaryText = (TextView) findViewById(R.id.common_item_summary_text);
        detailText = (TextView) findViewById(R.id.common_item_detail_text);
        detailImg = (ImageView) findViewById(R.id.common_item_detail_img);
    }

    public void setType(CommonItemType type) {
        // summaryText is never hidden, since every type includes it. Example: SummaryTxt_DetailImg
        // hides the summary image and detail text and shows the detail image, while
        // SummaryImgSummaryTxt_DetailTxt hides only the detail image.
        summaryImg.setVisibility(type == CommonItemType.SummaryTxt_DetailImg ? GONE : VISIBLE);
        detailText.setVisibility(type == CommonItemType.All
                || type == CommonItemType.SummaryImgSummaryTxt_DetailTxt ? VISIBLE : GONE);
        detailImg.setVisibility(type == CommonItemType.SummaryImgSummaryTxt_DetailTxt ? GONE : VISIBLE);
    }

    public void setSummaryImg(int resId) {
        summaryImg.setImageResource(resId);
    }

    public void setSummaryText(String text) {
        summaryText.setText(text);
    }

    public void setSummaryTextColor(int color) {
        summaryText.setTextColor(color);
    }

    public void setDetailImg(int resId) {
        detailImg.setImageResource(resId);
    }

    public void setDetailText(String text) {
        detailText.setText(text);
    }

    /**
     * Takes a string resource id, unlike the String overload above.
     */
    public void setDetailText(int resId) {
        detailText.setText(resId);
    }

    public void setDetailTextColor(int color) {
        detailText.setTextColor(color);
    }

    /**
     * Hands out the view itself for changes that the setters do not cover.
     */
    public TextView getDetailTextView() {
        return detailText;
    }
}
