/*
 * Conversation view for one feedback case, given by the "caseid" extra. onCreate asks
 * FeedbackService for the case's messages with code 1, and the handler turns the reply's
 * "feedbackdetail" array into FeedbackItem rows for the list. The add button opens
 * FeedbackActivity for a result with the same case id, and onActivityResult appends the returned
 * message locally instead of fetching again. The delete button asks the service to remove the
 * case, and code 2 then closes the screen.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.server.FeedbackService;
import cc.garmenix.yunfan.view.activity.adapter.FeedbackAdapter;
import cc.garmenix.yunfan.view.activity.feedback.FeedbackItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDialogActivity extends VpnBaseActivity {
    private ListView dialogList;
    private FeedbackAdapter feedbackAdapter;
    /**
     * Shared by the handler, which refills it on each detail reply, and by onActivityResult, which
     * appends to it. The adapter is built over this same list, so notifyDataSetChanged is enough
     * to show appended items.
     */
    private ArrayList<FeedbackItem> feedbackItems = new ArrayList<>();

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Cleared first so a repeated reply replaces the rows instead of duplicating
                    // them.
                    feedbackItems.clear();
                    JSONArray jsonArray = ((JSONObject) msg.obj).optJSONArray("feedbackdetail");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        FeedbackItem item = new FeedbackItem();
                        // An entry that cannot be read as a JSON object throws and is skipped, so
                        // the list can hold fewer rows than the array has entries.
                        try {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            item.setRole(obj.optInt("owner"));
                            item.setContent(obj.optString("content"));
                            item.setCaseId(obj.optInt("caseid"));
                            item.setTime(obj.optString("createtime"));
                            feedbackItems.add(item);
                        } catch (JSONException e) {
                        }
                    }
                    // A new adapter is built and set on every detail reply.
                    feedbackAdapter = new FeedbackAdapter(feedbackItems, FeedbackDialogActivity.this);
                    dialogList.setAdapter(feedbackAdapter);
                    break;
                }
                case 2: {
                    finish();
                    break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the add button's launch. resultCode is not checked, but
        // FeedbackActivity only attaches an intent when it sets result 1, so null data means no
        // message was sent.
        if (requestCode == 1) {
            if (data != null) {
                FeedbackItem item = new FeedbackItem();
                item.setTime(data.getStringExtra("createtime"));
                // Locally added messages get role 0, while fetched items take their role from the
                // "owner" field.
                item.setRole(0);
                item.setContent(data.getStringExtra("message"));
                if (feedbackItems != null) {
                    feedbackItems.add(item);
                }
                if (feedbackAdapter != null) {
                    feedbackAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintab_feedback_dialog);
        dialogList = (ListView) findViewById(R.id.feedback_dialog);
        final int caseId = getIntent().getIntExtra("caseid", 0);
        new FeedbackService(FeedbackDialogActivity.this).fetchFeedbackDetail(caseId, handler, 1);
        ImageButton back = (ImageButton) findViewById(R.id.toolbar_title_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.toolbar_title_name);
        title.setText(R.string.vpn_feedback_title);
        initToolbar();
        ImageView add = (ImageView) findViewById(R.id.feedback_dialog_add);
        ImageView delete = (ImageView) findViewById(R.id.toolbar_right_img);
        delete.setVisibility(View.VISIBLE);
        delete.setBackgroundResource(R.drawable.feedback_delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new FeedbackService(FeedbackDialogActivity.this).deleteFeedback(caseId, handler, 2);
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FeedbackDialogActivity.this, FeedbackActivity.class);
                intent.putExtra("caseid", caseId);
                startActivityForResult(intent, 1);
            }
        });
    }
}
