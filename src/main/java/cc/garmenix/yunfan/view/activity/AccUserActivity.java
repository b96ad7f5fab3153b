/*
 * Shows the stored account username and copies it to the clipboard when tapped. It reads the
 * "account" preferences that AccSwitchActivity writes. The registered flag is read once in
 * onCreate, so the click handler acts on that value even if the preferences change later.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

public class AccUserActivity extends VpnBaseActivity{
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccuser);
		((ImageButton)findViewById(R.id.toolbar_title_back))
				.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		((TextView)findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_account_name);
		initToolbar();

		TextView name = (TextView)findViewById(R.id.vpnaccuser_copy);
		TextView copyHint = (TextView)findViewById(R.id.vpnaccuser_copy_hint);
		
		TextView user_name = (TextView)findViewById(R.id.vpnaccuser_name);
		
		final SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
		final boolean registered = preferences.getBoolean("user_registered", false);
		// When no account is registered, the name view keeps the layout's default text.
		if(registered){
			user_name.setText(preferences.getString("username", null));
		}
		
		name.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The hint dialog is shown first, and the username is then read from preferences
				// again at click time for the clip.
				if(registered){
					//拷贝用户名到粘贴板
					VpnDialog.createCustomDialog(AccUserActivity.this, R.string.vpn_hint, R.string.vpn_account_copy_name_hint);
					ClipboardManager clipboard = (ClipboardManager)AccUserActivity.this.getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("copy name", preferences.getString("username", null));
					 clipboard.setPrimaryClip(clip);
				}
				else{
					// Without a registered account nothing is copied, and the user is told to
					// register first.
					VpnDialog.createCustomDialog(AccUserActivity.this, R.string.vpn_hint, R.string.vpn_register_first);
				}
			}
		});
	}

}
