/*
 * Requests password recovery for an email address. The field is prefilled with the saved username,
 * cursor at the end, when the user is registered and that username is an email. On OK the address
 * must be non-empty and a valid email, and a connection must exist, before
 * AccountManager.findPassword is called.
 */
package cc.garmenix.yunfan.view.activity;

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
public class AccPwdFindActivity extends VpnBaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccpwd_find);
        final EditText txtMailAddr = (EditText) findViewById(R.id.vpnaccpwd_find_mail);
        final Button sure = (Button) findViewById(R.id.vpnaccpwd_find_btn_ok);
        SharedPreferences sp_account = getSharedPreferences("account", MODE_PRIVATE);
        String username = sp_account.getString("username", null);
        boolean user_registered = sp_account.getBoolean("user_registered", false);
        boolean isEmail = SessionUtils.isEmailAddress(username);
        // Both conditions are required; an unregistered user with an email username still gets an
        // empty field.
        if (user_registered && isEmail) {
            txtMailAddr.setText(username);
            int len = txtMailAddr.getText().length();
            // Places the cursor after the last character, so typing appends to the prefilled
            // address.
            txtMailAddr.setSelection(len);
        }
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new AccountManager is made on every click, even when validation then fails.
                AccountManager accountManager = new AccountManager(AccPwdFindActivity.this);
                String address = txtMailAddr.getText().toString();
                if (address.equals("")) {
                    VpnDialog.createCustomDialog(AccPwdFindActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
                } else {
                    boolean isEmail = SessionUtils.isEmailAddress(address);
                    if (isEmail) {
                        // Offline, only a toast is shown and nothing is sent.
                        if (SessionUtils.hasNetworkConnection(AccPwdFindActivity.this)) {
                            accountManager.findPassword(address);
                        } else {
                            Toast.makeText(AccPwdFindActivity.this, R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        VpnDialog.createCustomDialog(AccPwdFindActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
                    }
                }
            }
        });
        ((ImageButton) findViewById(R.id.toolbar_title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_account_find_title);
        initToolbar();
    }
}
