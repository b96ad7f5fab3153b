/*
 * Account user settings screen with three rows: change password, switch user and email.
 * ButterKnife binds the views in onCreate, initItems gives every row the same style, and one click
 * handler routes the back button and all three rows. Only the change-password row is gated. It
 * opens its screen when the "account" preferences mark the user as registered; otherwise a hint
 * dialog asks the user to register first.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.view.dialog.VpnDialog;
import cc.garmenix.yunfan.view.views.CommonItem;

public class AccUserManagerActivity extends VpnBaseActivity {
    @BindView(R.id.toolbar_title_back)
    ImageButton toolbarTitleBack;
    @BindView(R.id.toolbar_title_name)
    TextView toolbarTitleName;
    @BindView(R.id.acc_user_change_pwd)
    CommonItem accUserChangePwd;
    @BindView(R.id.acc_user_switch)
    CommonItem accUserSwitch;
    @BindView(R.id.acc_user_email)
    CommonItem accUserEmail;

    /**
     * Only delegates to the default behaviour; the toolbar back case in onViewClicked calls it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_user_manager);
        // Binding must come before any use of the annotated fields, which are null until then, so
        // setting the title and calling initItems depend on this order.
        ButterKnife.bind(this);
        toolbarTitleName.setText(R.string.main_account_user_settings);
        initItems();
        initToolbar();
    }

    @OnClick({R.id.toolbar_title_back, R.id.acc_user_change_pwd, R.id.acc_user_switch, R.id.acc_user_email})
    public void onViewClicked(View view) {
        // The flag is read from preferences on every click, so a change made on another screen
        // takes effect without recreating this activity. A missing key counts as not registered.
        SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
        boolean isRegister = preferences.getBoolean("user_registered", false);

        switch (view.getId()) {
            case R.id.toolbar_title_back:
                onBackPressed();
                break;
            case R.id.acc_user_change_pwd:
                if (isRegister) {
                    startActivity(new Intent(this, AccPwdChgActivity.class));
                } else {
                    VpnDialog.createCustomDialog(this, R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
            case R.id.acc_user_switch:
                startActivity(new Intent(this, AccSwitchActivity.class));
                break;
            case R.id.acc_user_email:
                startActivity(new Intent(this, AccMailActivity.class));
                break;
        }
    }

    /**
     * Each row gets the same layout type, a label from string resources in the main colour, and a
     * triangle arrow on the right. This must run after binding because it touches the bound
     * fields.
     */
    public void initItems() {
        accUserChangePwd.setType(CommonItem.CommonItemType.SummaryTxt_DetailImg);
        accUserChangePwd.setSummaryText(getString(R.string.acc_user_manager_change_pwd));
        accUserChangePwd.setSummaryTextColor(getResources().getColor(R.color.vpn_main_color));
        accUserChangePwd.setDetailImg(R.drawable.icon_triangle_arrow);

        accUserSwitch.setType(CommonItem.CommonItemType.SummaryTxt_DetailImg);
        accUserSwitch.setSummaryText(getString(R.string.acc_user_manager_user_switch));
        accUserSwitch.setSummaryTextColor(getResources().getColor(R.color.vpn_main_color));
        accUserSwitch.setDetailImg(R.drawable.icon_triangle_arrow);

        accUserEmail.setType(CommonItem.CommonItemType.SummaryTxt_DetailImg);
        accUserEmail.setSummaryText(getString(R.string.acc_user_manager_email));
        accUserEmail.setSummaryTextColor(getResources().getColor(R.color.vpn_main_color));
        accUserEmail.setDetailImg(R.drawable.icon_triangle_arrow);
    }
}
