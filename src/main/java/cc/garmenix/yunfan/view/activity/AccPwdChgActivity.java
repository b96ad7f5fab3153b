/*
 * Changes the account password. On OK it reads username, password and user_registered from the
 * account preferences, then checks in order: registered, all three fields filled, old password
 * equal to the stored one, new and repeated values equal, network available. Only when all of
 * these pass is AccountManager.changePassword called with the username and the new password. The
 * find link opens AccPwdFindActivity.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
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
public class AccPwdChgActivity extends VpnBaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccpwd_chg);
        ((ImageButton) findViewById(R.id.toolbar_title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_account_change_password);
        initToolbar();
        final EditText txtPwdOri = (EditText) findViewById(R.id.account_pwd_chgpwd_ori);
        final EditText txtPwdNew = (EditText) findViewById(R.id.account_pwd_chgpwd_new);
        final EditText txtPwdAgain = (EditText) findViewById(R.id.account_pwd_chgpwd_again);
        final Button signin = (Button) findViewById(R.id.vpnaccpwd_chg_btn_ok);
        TextView find = (TextView) findViewById(R.id.vpnaccpwd_chg_find);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are read at click time, not in onCreate, so the values saved at that
                // moment are used.
                SharedPreferences sp_account = getSharedPreferences("account", MODE_PRIVATE);
                String mCurEmail = sp_account.getString("username", null);
                String mCurPwd = sp_account.getString("password", null);
                boolean user_registered = sp_account.getBoolean("user_registered", false);
                // Unregistered users get a register-first dialog, and none of the field checks
                // run.
                if (user_registered) {
                    if (txtPwdNew.getText().toString().equals("") || txtPwdAgain.getText().toString().equals("") || txtPwdOri.getText().toString().equals("")) {
                        VpnDialog.createCustomDialog(AccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_hint);
                    } else {
                        // The typed old password must match the stored one exactly, including case
                        // and whitespace.
                        if (!mCurPwd.equals(txtPwdOri.getText().toString())) {
                            VpnDialog.createCustomDialog(AccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_ori_wrong);
                        } else {
                            // Comparison is exact, e.g. "abc1" and "abc1 " differ, so the trailing
                            // space triggers the not-equal dialog.
                            if (!txtPwdNew.getText().toString().equals(txtPwdAgain.getText().toString())) {
                                VpnDialog.createCustomDialog(AccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_not_equal);
                            } else {
                                if (SessionUtils.hasNetworkConnection(AccPwdChgActivity.this)) {
                                    // txtPwdAgain equals txtPwdNew at this point, so either field
                                    // gives the same value.
                                    new AccountManager(AccPwdChgActivity.this).changePassword(mCurEmail, txtPwdAgain.getText().toString());
                                } else {
                                    Toast.makeText(AccPwdChgActivity.this, R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } else {
                    VpnDialog.createCustomDialog(AccPwdChgActivity.this, R.string.vpn_hint, R.string.vpn_register_first);
                }
            }
        });
        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccPwdChgActivity.this, AccPwdFindActivity.class);
                startActivity(intent);
            }
        });
    }

}
