/*
 * Lets the user log in as another account and stops an active VPN session afterwards. The OK
 * button checks both fields and calls switchAccount, which posts the credentials together with
 * device info. On an "ok" reply it saves them in the "account" preferences. It then reports
 * success at once if the last VPN state seen was disconnected; otherwise it shows a loading dialog
 * and queues a stop. onStateChanged is registered only between onResume and onPause. It maps VPN
 * levels to codes, keeps the latest in the static lastStateCode and posts them to messageHandler,
 * whose disconnect case closes the loading dialog and shows the done dialog.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.OpenVPNService;
import cc.garmenix.yunfan.core.ProfileManager;
import cc.garmenix.yunfan.core.VpnStatus;
import cc.garmenix.yunfan.core.VpnStatus.ConnectionLevel;
import cc.garmenix.yunfan.core.VpnStatus.StateListener;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccSwitchActivity extends VpnBaseActivity implements StateListener  {
	/**
	 * Static, so the last state seen outlives this activity instance and is read by the next one.
	 * Its starting value 0 matches no code, counts as not disconnected, and so sends a switch down
	 * the stop path.
	 */
	private static int lastStateCode = 0;
	private final int connectedCode = 1;
	private final int disconnectedCode = 2;
	private final int noNetworkCode = 3;
	private final int connectingCode = 4;
	private final int restartCode = 5;
	/**
	 * Shared by the request callbacks and the disconnect message. Every path sets it to null after
	 * dismissing, so each dialog is dismissed at most once.
	 */
	private Dialog loadingDialog = null;
	/**
	 * Created at most once per activity instance, because nothing resets it to null.
	 */
	private Dialog doneDialog = null;
	private RelativeLayout toolbarLayout = null;
	
	/**
	 * Sends OpenVPNService the STOP_SERVICE action and clears the stored connected profile. The
	 * loading dialog opened before this call is closed only by messageHandler's disconnect case.
	 */
	private void stopVpn(Context context)
	{
		Intent intent = new Intent(context, OpenVPNService.class);
		intent.setAction("STOP_SERVICE");
		context.startService(intent);
		ProfileManager.clearConnectedProfile(context);
	}
	
	/**
	 * Built on the thread that creates the activity, so state codes posted here can update views
	 * and dialogs from handleMessage.
	 */
	private Handler messageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case connectedCode:
				toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			case connectingCode:
				toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			case noNetworkCode: 
				toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			case disconnectedCode:
				// The done dialog appears only when a switch is pending, marked by a non-null
				// loadingDialog, and only while the app is in the foreground. Otherwise the
				// loading dialog stays open.
				if (loadingDialog != null && SessionUtils.isAppForeground(AccSwitchActivity.this)) {
					loadingDialog.dismiss();
					loadingDialog = null;
					if (doneDialog == null) {
						doneDialog = VpnDialog.createCustomDialog(AccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_done);
					}
				}
				toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			case restartCode:
				stopVpn(AccSwitchActivity.this);
				break;
			}
		}
	};
	
	private void switchAccount(final String username, final String password) {
		try {
			String url = SessionUtils.sessionUrl + "switchAccount";
			com.loopj.android.http.AsyncHttpClient client = null;
			if (SessionUtils.isEnabled()) {
				client = new com.loopj.android.http.AsyncHttpClient(SessionUtils.buildSchemeRegistry(this));
			} 
			else {
				client = new com.loopj.android.http.AsyncHttpClient();
			}
			// Both calls use a 5000 ms value; the second also allows up to 3 retries of the
			// request.
			client.setTimeout(5 * 1000);
			client.setMaxRetriesAndTimeout(3, 5 * 1000);                 // 设置重连
			// The credentials go inside the device-info object, so the body is {"userdeviceinfo":
			// {device fields, "username", "password"}}.
			JSONObject info = SessionUtils.buildDeviceInfo(this);
			info.put("username", username);
			info.put("password", password);
			JSONObject body = new JSONObject();
			body.put("userdeviceinfo", info);
			client.post(AccSwitchActivity.this, url, new StringEntity(body.toString()), "application/json", new JsonHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							// Opened when the request starts; onSuccess and every failure callback
							// close it.
							loadingDialog = VpnDialog.createLoadingDialog(AccSwitchActivity.this, R.string.vpn_loading);
						}
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
							// Any other success status just ends here, after the dialog has
							// already been closed.
							if (statusCode == 200) {
								String reply;
								try {
									reply = response.getString("reply");
									if ("ok".equals(reply)) {
										// The streak count is stored as a decimal string, so 7
										// becomes "7". A missing key throws before anything is
										// saved and lands in the catch below.
										String continuousDays = Integer.toString(response.getInt("signcontinuousdays"));
										SharedPreferences preferences = AccSwitchActivity.this.getSharedPreferences("account",
												MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean("user_registered", true);
										editor.putString("username", username);
										editor.putString("password", password);
										editor.putString("sign_continous_days", continuousDays);
										editor.commit();
										// If the VPN is in any state but disconnected, a new
										// loading dialog covers the 500 ms delay before
										// restartCode stops the service, and the disconnect state
										// later closes it and shows the done dialog. If it is
										// already disconnected, the result is shown at once.
										if (lastStateCode != disconnectedCode) 
										{
											loadingDialog = VpnDialog.createLoadingDialog(AccSwitchActivity.this, R.string.vpn_loading);
											Message msg = AccSwitchActivity.this.messageHandler.obtainMessage();
											msg.what = restartCode;
											AccSwitchActivity.this.messageHandler.sendMessageDelayed(msg, 500);
										}
										else
										{
											VpnDialog.createCustomDialog(AccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_done);
										}
									} else {
										// Any reply other than "ok" is shown to the user as HTML
										// in a dialog.
										VpnDialog.createCustomHtmlDialog(AccSwitchActivity.this, R.string.vpn_account_hint, reply);
									}
								} catch (Exception e) {
									DialogHelper.showDialog(AccSwitchActivity.this, 153);
								}
							}
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString, throwable);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
						@Override
						public void onUserException(Throwable e) {
							super.onUserException(e);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
					});
		} 
		catch (UnsupportedEncodingException e) {
			DialogHelper.showDialog(this, 153);
		} 
		catch (JSONException e) {
			DialogHelper.showDialog(this, 153);
		}
	}

	@Override
	public void onStateChanged(String status, String logmessage, int localizedResId, ConnectionLevel level) {
		// Each branch posts its code and records it in lastStateCode. Levels outside these groups
		// post nothing and keep the previous code.
		Message msg = Message.obtain();
		if (level == ConnectionLevel.LEVEL_CONNECTED) {
			msg.what = connectedCode;
			messageHandler.sendMessage(msg);
			lastStateCode = connectedCode;
		} 
		else if (level == ConnectionLevel.LEVEL_NOTCONNECTED 
			|| level == ConnectionLevel.LEVEL_VPNPAUSED
			|| level == ConnectionLevel.UNKNOWN_LEVEL) {
			msg.what = disconnectedCode;
			messageHandler.sendMessage(msg);
			lastStateCode = disconnectedCode;
		} 
		else if (level == ConnectionLevel.LEVEL_AUTH_FAILED
				|| level == ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
				|| level == ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED
				|| "RECONNECTING".equals(status)) {
			msg.what = connectingCode;
			messageHandler.sendMessage(msg);
			lastStateCode = connectingCode;
		} 
		else if (level == ConnectionLevel.LEVEL_NONETWORK) {
			msg.what = noNetworkCode;
			messageHandler.sendMessage(msg);
			lastStateCode = noNetworkCode;
		} 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccswitch);
		final EditText accountInput = (EditText)findViewById(R.id.vpnaccswitch_username);
		
		final EditText passwordInput = (EditText)findViewById(R.id.vpnaccswitch_password);

		TextView findpwd = (TextView)findViewById(R.id.vpnaccswitch_find);
		
		((ImageButton)findViewById(R.id.toolbar_title_back))
			.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

		Button ok = (Button)findViewById(R.id.vpnaccswitch_btn_ok);
		
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String name = accountInput.getText().toString();
				String pwd = passwordInput.getText().toString();
				// An empty name is reported before an empty password; the request goes out only
				// when both fields are filled.
				if (name.equals("") || pwd.equals("")) 
				{
					if(name.equals(""))
					{
						VpnDialog.createCustomDialog(AccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_warning_name);
					}
					else
					{
						VpnDialog.createCustomDialog(AccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_warning_pwd);
					}
				} 
				else 
				{
					switchAccount(name, pwd);
				}
			}
			
		});
		
		findpwd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent it = new Intent(AccSwitchActivity.this, AccPwdFindActivity.class);
				startActivity(it);
			}
		});
		
		
		((TextView)findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_account_change);
		initToolbar();
}
	
	/**
	 * With the listener removed here and added in onResume, this instance hears state changes only
	 * while it is resumed.
	 */
	protected void onPause() {
		super.onPause();
		VpnStatus.removeStateListener(this);
	}
	
	protected void onResume() {
		super.onResume();
		// toolbarLayout is looked up before the listener is added, so no posted state reaches the
		// handler while the field is still null.
		toolbarLayout = (RelativeLayout)findViewById(R.id.toolbar_layout);
		VpnStatus.addStateListener(this);
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

}
