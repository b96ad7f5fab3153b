/*
 * getView reuses a recycled row when one is given, or else inflates item_feedback_case, and fills
 * the FeedbackRecord at that position into a BadgeTextView title and a date text.
 */
package cc.garmenix.yunfan.view.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.db.FeedbackRecord;
import cc.garmenix.yunfan.view.views.BadgeTextView;

import java.util.ArrayList;

/**
 * One row per feedback case: its title with a red dot while a reply is unread, and its date.
 */
public class MessageListAdapter extends ArrayAdapter<FeedbackRecord> {
    public MessageListAdapter(ArrayList<FeedbackRecord> records, Context context) {
        // Layout id 0 is unused because getView inflates its own row.
        super(context, 0, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_feedback_case, parent, false);
        }
        FeedbackRecord record = getItem(position);
        BadgeTextView title = (BadgeTextView) convertView.findViewById(R.id.feedback_case_title);
        title.setText(record.getTitle());
        // Only an unread value of exactly 1 shows the dot; setting it on every bind clears a dot
        // left behind on a recycled row.
        title.setBadgeVisible(record.getUnread() == 1);
        ((TextView) convertView.findViewById(R.id.feedback_case_date)).setText(record.getCreationDate());
        return convertView;
    }
}
