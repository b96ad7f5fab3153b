/*
 * Shows a registration failure message passed in the "error_message" extra and lets the user leave
 * an email address for follow-up. Tapping OK runs the address through three checks in order:
 * empty, format, then network. Only when all three pass is the address handed to
 * AccountManager.saveFailedMail. Each failed check shows its own dialog or toast and stops there.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;


import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.server.AccountManager;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import java.util.regex.Pattern;

public class RegisterFailedActivity extends VpnBaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnregister_failed);
        Intent intent = getIntent();
        String message = intent.getStringExtra("error_message");
        final EditText email = (EditText)findViewById(R.id.vpn_register_failed_mail);
        final Button btnOk = (Button)findViewById(R.id.vpn_register_failed_btn_ok);
        TextView vpnHint = (TextView)findViewById(R.id.vpn_register_failed_hint);
        vpnHint.setText(message);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AccountManager manager = new AccountManager(RegisterFailedActivity.this);
                String sendEmail = email.getText().toString();
                // An empty field gets its own warning dialog, different from the format error
                // below.
                if(sendEmail.equals("")) {
                    VpnDialog.createCustomDialog(RegisterFailedActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
                } else {
                    Pattern pattern = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
                    if (!pattern.matcher(sendEmail).matches()) {
                        VpnDialog.createCustomDialog(RegisterFailedActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
                        return;
                    }
                    // Without a connection the address is not saved and only a toast is shown, so
                    // the user must tap OK again once online.
                    if(SessionUtils.hasNetworkConnection(RegisterFailedActivity.this)) {
                        manager.saveFailedMail(sendEmail);
                    } else {
                        Toast.makeText(RegisterFailedActivity.this, R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        ImageButton btClose = (ImageButton) findViewById(R.id.toolbar_title_back);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        final TextView tvTitle = (TextView) findViewById(R.id.toolbar_title_name);
        tvTitle.setText(R.string.vpn_account_register_failed);
        initToolbar();
    }

}
