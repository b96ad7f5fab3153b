/*
 * Shows a seven-day sign-in streak and lets a registered user sign in through ServerClient, which
 * reports back through handler. On success the streak count from the reply is saved in the
 * "account" preferences and redrawn. Both success and refusal show the server's title and message
 * in an HTML dialog. onCreate draws the saved count, so the circles carry over between visits.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.server.ServerClient;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends BaseActivity {
    /**
     * Message codes the handler switches on: what 1 carries the reply JSONObject in obj, and what
     * 2 signals failure without using obj.
     */
    private final int msgSignResult = 1;
    private final int msgSignFailed = 2;
    private TextView[] dayViews;
    /**
     * Created during construction on the main thread, so the dialogs and view changes in
     * handleMessage run on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgSignResult:
                    JSONObject jsonObject = (JSONObject) msg.obj;

                    try {
                        String totalDays;
                        // sign_result is compared as the string "true". A missing key in either
                        // branch throws JSONException and falls to the generic failure dialog.
                        if ("true".equals(jsonObject.getString("sign_result"))) {
                            totalDays = jsonObject.getString("sign_continous_days");
                            // commit writes synchronously, so the next onCreate reads the new
                            // count.
                            SharedPreferences.Editor editor = getSharedPreferences("account",
                                    Context.MODE_PRIVATE).edit();
                            editor.putString("sign_continous_days", totalDays);
                            editor.commit();

                            showSignDays(Integer.parseInt(totalDays));

                            String signTip = jsonObject.getString("sign_alert_title");
                            String signMessage = jsonObject.getString("sign_alert_message");
                            VpnDialog.createHtmlDialog(SignActivity.this, signTip, signMessage);
                        } else {
                            String signTip = jsonObject.getString("sign_alert_title");
                            String signMessage = jsonObject.getString("sign_alert_message");

                            VpnDialog.createHtmlDialog(SignActivity.this, signTip, signMessage);
                        }

                    } catch (JSONException jsonException) {
                        VpnDialog.createCustomDialog(SignActivity.this,
                                R.string.vpn_hint, R.string.sign_failed);
                    }
                    break;
                case msgSignFailed:
                    VpnDialog.createCustomDialog(SignActivity.this,
                            R.string.vpn_hint, R.string.sign_failed);
                    break;
            }
        }
    };

    /**
     * Clears all seven circles first so a smaller count leaves no stale marks, then fills the
     * first min(totalDays, 7). A count of 3 fills days one to three, 9 fills all seven, and 0 or a
     * negative count fills none.
     */
    private void showSignDays(int totalDays) {
        for (int index = 0; index < dayViews.length; index++) {
            dayViews[index].setBackgroundResource(R.drawable.unsign_circle_shape);
        }

        for (int index = 0; index < totalDays && index < dayViews.length; index++) {
            dayViews[index].setBackgroundResource(R.drawable.sign_circle_shape);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnsign);

        ImageButton toolbarBack = (ImageButton) findViewById(R.id.toolbar_title_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignActivity.this.onBackPressed();
            }
        });

        TextView titleName = (TextView) findViewById(R.id.toolbar_title_name);
        titleName.setText(R.string.sign_title);
        initToolbar();

        Button signButton = (Button) findViewById(R.id.sign_btn);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network first, then the stored registration flag, which reads false
                // if never set. A request is sent only when both pass.
                if (SessionUtils.hasNetworkConnection(SignActivity.this)) {
                    SharedPreferences sharedPreferences = getSharedPreferences("account", Context.MODE_PRIVATE);
                    boolean userRegistered = sharedPreferences.getBoolean("user_registered", false);
                    if (userRegistered) {
                        ServerClient serverClient = new ServerClient(SignActivity.this);
                        serverClient.fetchSignResult(handler);
                    } else {
                        VpnDialog.createCustomDialog(SignActivity.this, R.string.vpn_hint, R.string.vpn_click_to_gen_user);
                    }
                } else {
                    Toast.makeText(SignActivity.this,
                            R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Must be filled before the showSignDays call below, which indexes every element.
        dayViews = new TextView[7];
        dayViews[0] = (TextView) findViewById(R.id.sign_day_1);
        dayViews[1] = (TextView) findViewById(R.id.sign_day_2);
        dayViews[2] = (TextView) findViewById(R.id.sign_day_3);
        dayViews[3] = (TextView) findViewById(R.id.sign_day_4);
        dayViews[4] = (TextView) findViewById(R.id.sign_day_5);
        dayViews[5] = (TextView) findViewById(R.id.sign_day_6);
        dayViews[6] = (TextView) findViewById(R.id.sign_day_7);

        SharedPreferences sharedPreferences = getSharedPreferences("account", Context.MODE_PRIVATE);
        // The default "0" shows an empty streak before any successful sign-in.
        String signContinousDays = sharedPreferences.getString("sign_continous_days", "0");
        showSignDays(Integer.parseInt(signContinousDays));
    }
}
