/*
 * Lists saved feedback cases from the local FeedbackDao and opens a case's conversation when a row
 * is tapped. The toolbar's right image becomes an add button that starts FeedbackActivity with no
 * case id, which means a new case. Loading happens in onResume instead of onCreate, so the list is
 * rebuilt each time the screen comes back to the front, for example after new feedback is added.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.db.FeedbackDao;
import cc.garmenix.yunfan.db.FeedbackRecord;
import cc.garmenix.yunfan.view.activity.adapter.MessageListAdapter;

import java.util.ArrayList;

public class FeedbackListActivity extends VpnBaseActivity {
    private ListView listView;
    private MessageListAdapter adapter;
    private ArrayList<FeedbackRecord> feedbackItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintab_feedback_list);
        listView = (ListView) findViewById(R.id.feedback_list);
        ImageButton backBtn = (ImageButton) findViewById(R.id.toolbar_title_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.toolbar_title_name);
        title.setText(R.string.main_account_help);
        initToolbar();
        ImageView add = (ImageView) findViewById(R.id.toolbar_right_img);
        add.setVisibility(View.VISIBLE);
        add.setBackgroundResource(R.drawable.feedback_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FeedbackListActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the list is still null; after that the old list is cleared before a
        // fresh query replaces it.
        if (feedbackItems != null) {
            feedbackItems.clear();
        }
        FeedbackDao feedbackDao = new FeedbackDao(this);
        feedbackItems = feedbackDao.queryAll();
        adapter = new MessageListAdapter(feedbackItems, FeedbackListActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(FeedbackListActivity.this, FeedbackDialogActivity.class);
                // Position i indexes feedbackItems directly. That holds because the adapter is
                // built over the same list. The record's case id is what FeedbackDialogActivity
                // loads.
                intent.putExtra("caseid", feedbackItems.get(i).getCaseId());
                startActivity(intent);
            }
        });
    }
}
