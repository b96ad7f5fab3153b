/*
 * Password menu screen with two rows. Change password opens AccPwdChgActivity only when
 * user_registered is true in the account preferences; otherwise it shows a register-first dialog.
 * Find password always opens AccPwdFindActivity. For registered users the password field is filled
 * with fixed text.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

@SuppressWarnings("deprecation")

public class AccPwdActivity extends VpnBaseActivity implements View.OnClickListener {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Registration is read again on each click, so a change saved after onCreate is seen here.
        SharedPreferences sp_account = getSharedPreferences("account", MODE_PRIVATE);
        boolean user_registered = sp_account.getBoolean("user_registered", false);
        switch (v.getId()) {
            case R.id.account_changepwd:
                if (user_registered) {
                    Intent intent = new Intent(AccPwdActivity.this, AccPwdChgActivity.class);
                    startActivity(intent);
                } else {
                    VpnDialog.createCustomDialog(AccPwdActivity.this, R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
            // Finding a password needs no registration check.
            case R.id.account_findpwd:
                Intent intent = new Intent(AccPwdActivity.this, AccPwdFindActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccpwd);

        ((ImageButton) findViewById(R.id.toolbar_title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_account_password);
        initToolbar();
        TextView mPwd = (TextView) findViewById(R.id.account_pwd);
        LinearLayout changPwdLayout = (LinearLayout) findViewById(R.id.account_changepwd);
        LinearLayout findPwdLayout = (LinearLayout) findViewById(R.id.account_findpwd);
        changPwdLayout.setOnClickListener(this);
        findPwdLayout.setOnClickListener(this);
        SharedPreferences sp_account = getSharedPreferences("account", MODE_PRIVATE);
        boolean user_registered = sp_account.getBoolean("user_registered", false);
        // Unregistered users keep the layout's default text in the password field.
        if (user_registered) {
            mPwd.setText("123456");
        }
    }
}
