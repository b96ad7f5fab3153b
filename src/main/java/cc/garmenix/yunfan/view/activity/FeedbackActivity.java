/*
 * Form for writing a feedback message, either opening a new case or adding to the existing case
 * named by the "caseid" extra. The submit button checks that there is text and a network
 * connection, then passes the text to FeedbackService together with submitHandler and a message
 * code. When submitHandler receives code 1 or 2, it returns the text and a creation time to the
 * caller as result 1. On any message it closes the screen through onBackPressed, which also hides
 * the soft keyboard.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.server.FeedbackService;
import cc.garmenix.yunfan.view.dialog.VpnDialog;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FeedbackActivity extends VpnBaseActivity {
    /**
     * Holds the text captured at submit time, so submitHandler can put it in the result after the
     * service replies.
     */
    private String feedbackContent;
    private EditText feedbackEdit;
    private TextView limitText;

    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: case 2: {
                    SimpleDateFormat simpleDateFormat =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The timestamp is formatted in the Asia/Shanghai zone whatever the device
                    // zone is. For example, a submit at 02:30 UTC gets 10:30:00 as its time part.
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                    String createTime = simpleDateFormat.format(new Date());
                    Intent intent = new Intent();
                    intent.putExtra("message", feedbackContent);
                    intent.putExtra("createtime", createTime);
                    setResult(1, intent);
                    break;
                }
            }
            // This runs for every message, including codes other than 1 and 2, so the screen
            // closes after any reply; for those other codes no result is set.
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the window goes away. feedbackEdit must already be assigned,
        // which onCreate does before anything can trigger this.
        imm.hideSoftInputFromWindow(feedbackEdit.getWindowToken(), 0);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintab_share_feedback);

        feedbackEdit = (EditText) findViewById(R.id.feedback_edittext);
        limitText = (TextView) findViewById(R.id.feedback_text_limit);
        Button submitBtn = (Button) findViewById(R.id.feedback_submit_btn);
        TextView helpQuestion = (TextView) findViewById(R.id.feedback_help_question);
        helpQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FeedbackActivity.this, QuestionActivity.class);
                startActivity(intent);
            }
        });
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length over 100; for example, 37 characters display as 37/100.
                limitText.setText(feedbackEdit.getText().length() + "/100");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // 0, which is also what a missing extra gives, means a new case; any other value is an
        // existing case id.
        final int caseId = getIntent().getIntExtra("caseid", 0);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackContent = feedbackEdit.getText().toString();
                // Only an exact empty string is rejected, so text made only of spaces still goes
                // on to the service.
                if (feedbackContent.equals("")) {
                    VpnDialog.createCustomDialog(FeedbackActivity.this,
                            R.string.vpn_hint, R.string.vpn_feedback_alert);
                } else {
                    if (SessionUtils.hasNetworkConnection(FeedbackActivity.this)) {
                        // An existing case goes through submitFeedbackDetail with code 1 and a new
                        // one through submitFeedback with code 2. submitHandler treats both codes
                        // the same way.
                        if (caseId != 0) {
                            new FeedbackService(FeedbackActivity.this)
                                    .submitFeedbackDetail(caseId, feedbackContent, submitHandler, 1);
                        } else {
                            new FeedbackService(FeedbackActivity.this)
                                    .submitFeedback(feedbackContent, submitHandler, 2);
                        }
                    } else {
                        Toast.makeText(FeedbackActivity.this, R.string.vpn_check_network, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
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
    }
}
