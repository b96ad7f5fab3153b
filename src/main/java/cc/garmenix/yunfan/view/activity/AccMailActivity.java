/*
 * Binds an email address to the account. When the stored username is not an email, the OK button
 * checks the typed address before AccountManager.bindEmail is called. The address must be
 * non-empty and in email format, and a network connection must exist. When the username already is
 * an email, the screen sets bindemail to true in the account preferences, shows the username
 * read-only and hides the button without attaching a listener.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Context;
import android.content.SharedPreferences;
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

@SuppressWarnings("deprecation")
public class AccMailActivity extends VpnBaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccbindmail);
        final EditText mail = (EditText) findViewById(R.id.vpnaccbinmail_edittext);
        final Button ok = (Button) findViewById(R.id.vpnaccbindmail_btn_ok);
        final TextView tips = (TextView) findViewById(R.id.vpnaccbindmail_hint);
        SharedPreferences sp_account = getSharedPreferences("account", Context.MODE_PRIVATE);
        // Null when no username was saved; it is passed to isEmailAddress as it is.
        String username = sp_account.getString("username", null);
        boolean isEmail = SessionUtils.isEmailAddress(username);
        // The listener is attached only in this branch; the other branch hides the button.
        if(!isEmail) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String address = mail.getText().toString();
                    // Empty input shows a warning dialog, and nothing is sent.
                    if (address.equals(""))
                        VpnDialog.createCustomDialog(AccMailActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
                    else {
                        boolean isEmail = SessionUtils.isEmailAddress(address);
                        if (isEmail) {
                            // Without a connection, only a short toast appears.
                            if (SessionUtils.hasNetworkConnection(AccMailActivity.this)) {
                                new AccountManager(AccMailActivity.this).bindEmail(address);
                            } else {
                                Toast.makeText(AccMailActivity.this, R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            VpnDialog.createCustomDialog(AccMailActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
                        }
                    }
                }
            });
        }else{
            // Written asynchronously with apply.
            sp_account.edit().putBoolean("bindemail", true).apply();
            mail.setText(username);
            mail.setEnabled(false);
            // INVISIBLE keeps the button's space in the layout, so the rows below do not shift.
            ok.setVisibility(View.INVISIBLE);
            tips.setText(R.string.vpn_account_bindemail_success_notice);
        }
        ((ImageButton) findViewById(R.id.toolbar_title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_account_bindemail);
        initToolbar();
    }
}
