/*
 * Builds the account tab: six CommonItem rows and a buy button from the layout, with this fragment
 * as their one click listener, plus the stored username. Every method reads the private "account"
 * SharedPreferences. Its user_registered flag decides whether the username is shown. It also
 * decides whether the user-settings and buy actions run or a register-first dialog appears. When
 * the tab becomes visible to a registered user with network, a ServerClient gets this fragment as
 * its expired-time listener, and onExpiredTime writes the reported remaining time into the
 * residual-duration row. The buy action switches the main ViewPager to its second page, first
 * refreshing whichever recharge fragment the tunnel flags select.
 */
package cc.garmenix.yunfan.view.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.TunnelFlags;
import cc.garmenix.yunfan.db.FeedbackDao;
import cc.garmenix.yunfan.server.ServerClient;
import cc.garmenix.yunfan.view.activity.AccRechargeRecordActivity;
import cc.garmenix.yunfan.view.activity.AccUserManagerActivity;
import cc.garmenix.yunfan.view.activity.FeedbackActivity;
import cc.garmenix.yunfan.view.activity.FeedbackListActivity;
import cc.garmenix.yunfan.view.activity.SettingsAllowedAppsActivity;
import cc.garmenix.yunfan.view.activity.adapter.MainViewPager;
import cc.garmenix.yunfan.view.dialog.VpnDialog;
import cc.garmenix.yunfan.view.views.CommonItem;

import org.json.JSONObject;

public class AccountFragment extends Fragment implements View.OnClickListener,ServerClient.ExpiredTimeListener {

    //用户名
    TextView usernameText;
    //过滤设置
    CommonItem filtrationItem;
    //剩余时长
    CommonItem residualDurationItem;
    //充值记录
    CommonItem rechargeRecordItem;
    //分享应用
    CommonItem shareItem;
    //帮助与反馈
    CommonItem helpItem;
    //购买时长
    Button buyButton;
    //用户头像
    ImageView headImage;

    private final int optionOne = 1;
    private final int optionTwo = 2;
    private final int optionThree = 3;
    private final int optionFour = 4;

    private LinearLayout contentLayout = null;

    //用户配置设置。
    CommonItem userSettingsItem;

    /**
     * 服务器返回剩余时间后更新显示
     * @param time 剩余时间
     */
    @Override
    public void onExpiredTime(String time, JSONObject obj) {
        // Only the formatted time string is shown; the JSON object is ignored.
        // residualDurationItem is assigned only in onCreateView, so this relies on the view
        // already existing.
        residualDurationItem.getDetailTextView().setText(time);
    }

    @Override
    public void onClick(View v) {
        // The registration flag is read again on every click rather than cached, so a registration
        // finished elsewhere applies on the next tap.
        SharedPreferences userSharedPreferences = getActivity().getSharedPreferences("account", Activity.MODE_PRIVATE);
        boolean isRegistered = userSharedPreferences.getBoolean("user_registered", false);

        // Cases are keyed on the clicked view's id. The residual-duration row also uses this
        // listener but has no case, so tapping it does nothing.
        switch (v.getId()) {
            case R.id.account_filtration:
                Intent intent_filtration = new Intent(getActivity(), SettingsAllowedAppsActivity.class);
                startActivity(intent_filtration);
                break;
            case R.id.account_recharge_record:
                Intent intent_rechargeRecord = new Intent(getActivity(), AccRechargeRecordActivity.class);
                startActivity(intent_rechargeRecord);
                break;
            case R.id.account_share:
                // Sends the share URL as plain text through a system chooser, so the user picks
                // the target app on every share.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享到...");
                intent.putExtra(Intent.EXTRA_TEXT, SessionUtils.shareUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(Intent.createChooser(intent, "分享到..."));
                break;
            case R.id.account_help:
                Intent intent_help;
                FeedbackDao dao = new FeedbackDao(getActivity());
                // Users with at least one stored feedback entry go to their list; with none stored
                // they go straight to the feedback form.
                if (dao.queryAll().size() > 0) {
                    intent_help = new Intent(getActivity(), FeedbackListActivity.class);
                } else {
                    intent_help = new Intent(getActivity(), FeedbackActivity.class);
                }
                startActivity(intent_help);
                break;
            case R.id.account_user_settings:
                Intent intent_settings = null;
                // Only registered users reach the user manager screen; others get the
                // register-first dialog and nothing else happens.
                if (isRegistered) {
                    intent_settings = new Intent(getActivity(), AccUserManagerActivity.class);
                    startActivity(intent_settings);
                } else {
                    VpnDialog.createCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
            case R.id.btn_account_buy:
                if (isRegistered) {
                    // The pager is found through ConnectFragment's static currentFragment and its
                    // activity, so that fragment must be attached when the button is tapped.
                    MainViewPager viewPager = (MainViewPager) ConnectFragment.currentFragment.getActivity()
                            .findViewById(R.id.maintab_viewpager);
                    // Flag 4 is checked first, so if both flags are set the web recharge page is
                    // used. If neither is set the tap does nothing.
                    if (TunnelFlags.isFlag4Set()) {
                        if (RechargeFragment2.instance != null) {
                            // Reposts the plan list so the page reflects the session id stored now
                            // rather than when the fragment was created.
                            RechargeFragment2.instance.loadRechargeList();
                        }
                        viewPager.setCurrentItem(1, false);
                    } else if (TunnelFlags.isFlag2Set()) {
                        if (RechargeFragment.instance != null) {
                            // RechargeFragment is only marked through its static setter here, not
                            // reloaded directly. In both branches page index 1 is the one shown,
                            // without animation.
                            RechargeFragment.setResumeFlag(true);
                        }
                        viewPager.setCurrentItem(1, false);
                    }
                } else {
                    VpnDialog.createCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // the container.
        View v=inflater.inflate(R.layout.maintab_account,null);
        usernameText = (TextView) v.findViewById(R.id.account_username_text);

        filtrationItem = (CommonItem) v.findViewById(R.id.account_filtration);
        // Every row below follows the same order: type, summary text and icon, white summary
        // color, a trailing arrow or detail text, then this fragment as click listener.
        filtrationItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailImg);
        filtrationItem.setSummaryText(getResources().getString(R.string.main_account_filtration));
        filtrationItem.setSummaryImg(R.drawable.icon_account_filtration);
        filtrationItem.setSummaryTextColor(getResources().getColor(R.color.white));
        filtrationItem.setDetailImg(R.drawable.icon_triangle_arrow);
        filtrationItem.setOnClickListener(this);

        residualDurationItem = (CommonItem) v.findViewById(R.id.account_residual_duration);
        residualDurationItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailTxt);
        residualDurationItem.setSummaryText(getResources().getString(R.string.main_account_residual_duration));
        residualDurationItem.setSummaryTextColor(getResources().getColor(R.color.white));
        residualDurationItem.setSummaryImg(R.drawable.icon_account_residual_duration);
        // Starts empty; remaining time appears only once onExpiredTime supplies it.
        residualDurationItem.setDetailText("");
        residualDurationItem.setDetailTextColor(getResources().getColor(R.color.main_tab_already_connect_text));
        residualDurationItem.setOnClickListener(this);

        rechargeRecordItem = (CommonItem) v.findViewById(R.id.account_recharge_record);
        rechargeRecordItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailImg);
        rechargeRecordItem.setSummaryText(getResources().getString(R.string.main_account_recharge_record));
        rechargeRecordItem.setSummaryImg(R.drawable.icon_account_recharge_record);
        rechargeRecordItem.setSummaryTextColor(getResources().getColor(R.color.white));
        rechargeRecordItem.setDetailImg(R.drawable.icon_triangle_arrow);
        rechargeRecordItem.setOnClickListener(this);

        shareItem = (CommonItem) v.findViewById(R.id.account_share);
        shareItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailImg);
        shareItem.setSummaryText(getResources().getString(R.string.main_account_share));
        shareItem.setSummaryImg(R.drawable.icon_account_share);
        shareItem.setSummaryTextColor(getResources().getColor(R.color.white));
        shareItem.setDetailImg(R.drawable.icon_triangle_arrow);
        shareItem.setOnClickListener(this);

        userSettingsItem = (CommonItem) v.findViewById(R.id.account_user_settings);
        userSettingsItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailImg);
        userSettingsItem.setSummaryText(getResources().getString(R.string.main_account_user_settings));
        userSettingsItem.setSummaryImg(R.drawable.icon_account_feedback);
        userSettingsItem.setSummaryTextColor(getResources().getColor(R.color.white));
        userSettingsItem.setDetailImg(R.drawable.icon_triangle_arrow);
        userSettingsItem.setOnClickListener(this);

        helpItem = (CommonItem) v.findViewById(R.id.account_help);
        helpItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailImg);
        helpItem.setSummaryText(getResources().getString(R.string.main_account_help));
        helpItem.setSummaryImg(R.drawable.icon_account_help);
        helpItem.setSummaryTextColor(getResources().getColor(R.color.white));
        helpItem.setDetailImg(R.drawable.icon_triangle_arrow);
        helpItem.setOnClickListener(this);

        //购买时长
        buyButton = (Button) v.findViewById(R.id.btn_account_buy);
        buyButton.setOnClickListener(this);

        //账户头像
        headImage = (ImageView) v.findViewById(R.id.account_head_img);

        SharedPreferences userSharedPreferences = getActivity().getSharedPreferences("account", Activity.MODE_PRIVATE);

        // A registered user with no stored username still sees the unknown-name string, because
        // that string is also the getString default here.
        boolean isUserRegistered = userSharedPreferences.getBoolean("user_registered", false);
        if (isUserRegistered) {
            String username = userSharedPreferences.getString("username", getResources().getString(R.string.main_account_unknown));
            usernameText.setText(username);
        } else {
            usernameText.setText(getResources().getString(R.string.main_account_unknown));
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences userSharedPreferences = getActivity().getSharedPreferences("account", Activity.MODE_PRIVATE);
        boolean isRegistered = userSharedPreferences.getBoolean("user_registered", false);
        if (isRegistered) {
            // Unlike onCreateView, a missing username becomes an empty string here, and an
            // unregistered user's label is left unchanged.
            String username = userSharedPreferences.getString("username", "");
            usernameText.setText(username);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Work happens only when the tab becomes visible; becoming hidden changes nothing.
        if (isVisibleToUser) {
            SharedPreferences userSharedPreferences = getActivity().getSharedPreferences("account", Activity.MODE_PRIVATE);
            boolean isUserRegistered = userSharedPreferences.getBoolean("user_registered", false);
            if (isUserRegistered) {
                if (SessionUtils.hasNetworkConnection(getActivity())) {
                    // The client is not kept in a field; the fragment only registers itself so
                    // that a remaining-time result reaches onExpiredTime.
                    ServerClient client = new ServerClient(getActivity());
                    client.setExpiredTimeListener(this);
                    String username = userSharedPreferences.getString("username", "");
                    usernameText.setText(username);
                } else {
                    // Without a network connection the username is not refreshed; only the toast
                    // is shown.
                    Toast.makeText(getActivity(), R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Clears the remaining time as well, so a value shown during a registered session
                // does not linger after logout.
                usernameText.setText(getResources().getString(R.string.main_account_unknown));
                residualDurationItem.setDetailText("");
            }
        }
    }
}
