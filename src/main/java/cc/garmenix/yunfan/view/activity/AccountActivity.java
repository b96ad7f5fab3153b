/*
 * Account screen that opens either the user-switch screen or the recharge-record screen. The back
 * button and title are wired by hand in onCreate. The activity itself is the click listener for
 * both rows, so onClick tells them apart by view id.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.garmenix.yunfan.R;

public class AccountActivity extends VpnBaseActivity implements View.OnClickListener{

	/**
	 * Only delegates to the default behaviour; the toolbar back button calls it.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnacc);

		ImageButton backBtn = (ImageButton) findViewById(R.id.toolbar_title_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		TextView title = (TextView) findViewById(R.id.toolbar_title_name);
		title.setText(R.string.vpn_account_account);

		LinearLayout switcher = (LinearLayout) findViewById(R.id.maintab_account_switch);
		LinearLayout rechargeRecord = (LinearLayout) findViewById(R.id.maintab_account_rechargerecord);

		switcher.setOnClickListener(this);
		rechargeRecord.setOnClickListener(this);
		initToolbar();

	}


	/**
	 * Any id other than the two rows falls to the default case and does nothing.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.maintab_account_switch:
			startActivity(new Intent(this, AccSwitchActivity.class));
			break;
		case R.id.maintab_account_rechargerecord:
			startActivity(new Intent(this, AccRechargeRecordActivity.class));
			break;
		default:
			break;
		}
	}

}
