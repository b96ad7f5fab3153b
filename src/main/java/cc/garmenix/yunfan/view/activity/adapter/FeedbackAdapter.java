/*
 * getView inflates item_feedback_message only when no row is recycled. It then fills the time and
 * content from the FeedbackItem at that position and sets alignment and background from its role.
 */
package cc.garmenix.yunfan.view.activity.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.view.activity.feedback.FeedbackItem;

import java.util.ArrayList;

/**
 * The messages of one feedback case. The user's own messages (role 0) sit on the right, the
 * staff's replies on the left, each on its own colour.
 */
public class FeedbackAdapter extends ArrayAdapter<FeedbackItem> {
    public FeedbackAdapter(ArrayList<FeedbackItem> items, Context context) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default view.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_feedback_message, parent, false);
        }
        FeedbackItem item = getItem(position);
        // Gravity and background are set for both roles on every call, since a recycled row may
        // still carry the other role's look.
        boolean own = item.getRole() == 0;
        ((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);
        ((TextView) convertView.findViewById(R.id.feedback_message_time)).setText(item.getTime());
        TextView content = (TextView) convertView.findViewById(R.id.feedback_message_content);
        content.setText(item.getContent());
        content.setBackgroundResource(own ? R.color.feedback_user_message : R.color.feedback_staff_message);
        return convertView;
    }
}
