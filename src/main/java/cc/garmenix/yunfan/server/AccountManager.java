/*
 * Sends account requests as JSON POSTs and turns the replies into dialogs and stored preferences;
 * the requests are email binding, registration, password change, password recovery and saving a
 * mail after a failed registration. The public entry points check connectivity, and for email
 * binding the registered flag, before calling a private sender. Each sender builds an
 * AsyncHttpClient, using SessionUtils' scheme registry when SessionUtils reports it enabled, and
 * posts to a path appended to a base URL. All callbacks share one progressDialog field: onStart
 * shows a loading dialog, and the later callbacks dismiss it and null it before showing the
 * outcome. Results persist in the private "account" SharedPreferences, and registration also
 * reports its outcome through an optional Handler.
 */
package cc.garmenix.yunfan.server;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.view.activity.RegisterFailedActivity;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

	private Context context = null;
	private boolean loading = false;
	private int retryCount = 0;
	/**
	 * Shared by every request's callbacks and by the public entry points. A failure callback shows
	 * its error dialog only while this is non-null, so a failure that arrives after the field was
	 * cleared shows nothing.
	 */
	private Dialog progressDialog = null;

    /**
     * Base URL for registration when no session URL has been stored yet. sendRegister overwrites
     * this static with the decrypted "user_id" preference, so every instance sees the change.
     */
    public static String serverUrl = "http://127.0.0.1";
	
	
	public AccountManager(Context context) {
		super();

		this.context = context;
		
	}
	
	/**
	 * Posts {username, email} to the "bindemail" path under the session URL. The email is saved
	 * under "emailaddress" only on a 200 reply whose "result" is true, so a failed bind leaves the
	 * stored address as it was.
	 */
	private void sendBindEmail(String username, final String email){
		try {
			String urlStr = SessionUtils.sessionUrl + "bindemail";

			AsyncHttpClient client;
			if(SessionUtils.isEnabled())
				client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
			else
				client = new AsyncHttpClient();
			// The overall timeout is 20 seconds, and the retry setting allows up to 3 retries with
			// 10 seconds between them.
			client.setTimeout(1000 * 20);
			client.setMaxRetriesAndTimeout(3, 1000 * 10);

			JSONObject json = new JSONObject();
			json.put("username", username);
			json.put("email", email);
			// StringEntity declares UnsupportedEncodingException; the outer catch turns it, like a
			// JSON build error, into the generic error dialog and sends no request.
			StringEntity entity = new StringEntity(json.toString());

			client.post(context, urlStr, entity, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();

					progressDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_account_bindmail_binding);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// A success callback with any code other than 200 only dismisses the loading
					// dialog and shows nothing else.
					if (statusCode == 200){
						try {
							boolean result = response.getBoolean("result");
							if(result) {
								VpnDialog.createCustomDialog(context, R.string.vpn_hint,
										R.string.vpn_account_bindmail_done);

								SharedPreferences preferences = context.getSharedPreferences("account",
										Context.MODE_PRIVATE);
								Editor preferenceEditor = preferences.edit();
								preferenceEditor.putString("emailaddress", email);
								// apply() writes asynchronously; the value is visible in memory at
								// once.
								preferenceEditor.apply();
							}else {
								String errorMessage = response.getString("errormessage");
								// The server's message is shown as HTML, not as a string resource.
								VpnDialog.createCustomHtmlDialog(context, R.string.vpn_hint, errorMessage);
							}
						} catch (JSONException e) {
							DialogHelper.showDialog(context, 153);
						}

					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					super.onFailure(throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}
			});
		} catch (UnsupportedEncodingException | JSONException e) {
			DialogHelper.showDialog(context, 153);
		}
	}
	
	/**
	 * Chooses the endpoint from stored state. With no "session_id" preference this is first-time
	 * initialisation: the base is the decrypted "user_id" preference, and site probing runs around
	 * the request. Otherwise it posts to SessionUtils.sessionUrl. The Handler gets what = 8 on a
	 * successful registration and what = 2 on every failure path.
	 */
	private void sendRegister(String username, String password, final boolean showLoading, final Handler handler) {

		final SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		final Editor preferenceEditor = preferences.edit();

		String urlStr;
		String storedSessionUrl = preferences.getString("session_id", "");
		boolean userInit = false;
        // An empty "session_id" means no session URL has been saved yet, which selects the
        // initialisation path.
        if("".equals(storedSessionUrl)){
            try {
                String storedServiceUrl = preferences.getString("user_id", "");
                serverUrl = CryptoUtil.decrypt(SessionUtils.secretKey, storedServiceUrl);
                userInit = true;
            } catch (Exception e) {
                DialogHelper.showDialog(context, 153);
            }

            urlStr = serverUrl + "register";
        }else {
			userInit = false;
            urlStr = SessionUtils.sessionUrl + "register";
        }
		
		try {
			AsyncHttpClient client;
			if(SessionUtils.isEnabled())
				client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
			else
				client = new AsyncHttpClient();
			client.setTimeout(1000 * 20);
			client.setMaxRetriesAndTimeout(3, 1000 * 10);
			
			// The device description goes into the body as a nested JSON object under
			// "userdeviceinfo".
			JSONObject deviceInfo = SessionUtils.buildDeviceInfo(context);
				
			JSONObject json = new JSONObject();
			json.put("userdeviceinfo", deviceInfo);
			json.put("username", username);
			json.put("password", password);
			StringEntity entity = new StringEntity(json.toString());
			
			// On the initialisation path, probeSites runs before the post is queued and
			// probeOuterSites runs right after it.
			if (userInit) {
				SessionUtils.probeSites(context);
			}
			
			client.post(context, urlStr, entity, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					
					// With showLoading false no loading dialog is created. The failure callbacks
					// then show the server-error dialog only if progressDialog already held a
					// dialog.
					if (showLoading)
						progressDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_loading);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						if (statusCode == 200) {
							String sessionUrl = "";
							// The session fields are read in their own try. If session_url or
							// fileserver_port is missing, the error dialog is shown, but the
							// "result" field below is still handled.
							try {
								sessionUrl = response.getString("session_url");
								String sessionUrlEncryption = CryptoUtil.encrypt(SessionUtils.secretKey, sessionUrl);
								
								preferenceEditor.putString("session_id", sessionUrlEncryption);
								// commit() writes synchronously. The in-memory
								// SessionUtils.sessionUrl is set afterwards, so later requests
								// here that build URLs from it use the new base.
								preferenceEditor.commit();

								SessionUtils.sessionUrl = sessionUrl;

								String fileserverPort = response.getString("fileserver_port");
								String fileserverPortEncryption = CryptoUtil.encrypt(SessionUtils.secretKey, fileserverPort);
								// The file-server port is encrypted with the same key and stored
								// under "session_id2".
								preferenceEditor.putString("session_id2", fileserverPortEncryption).apply();
							}catch (Exception e){
								DialogHelper.showDialog(context, 153);
							}

							boolean registered = response.getBoolean("result");
							if (registered) {
								// This block shadows the outer preferences and editor. The
								// username and password sent back by the server replace what the
								// caller passed in. If either field is missing, the whole block is
								// skipped and "user_registered" is left unset.
								try {
									String registered_username = response.getString("username");
									String registered_password = response.getString("password");
	
									SharedPreferences preferences = context.getSharedPreferences("account",
											Context.MODE_PRIVATE);
									Editor preferenceEditor = preferences.edit();
									preferenceEditor.putBoolean("user_registered", true);
									preferenceEditor.putString("username", registered_username);
									preferenceEditor.putString("password", registered_password);
									preferenceEditor.commit();
								} catch (JSONException e) {
								}

								try {
									// The popup message is optional; if it is missing, only the
									// JSONException is swallowed and the handler is still notified
									// below.
									String popupMessage = response.getString("message");
									
									VpnDialog.createCustomHtmlDialog(context,
											R.string.vpn_hint, popupMessage);
									
								} catch (JSONException e) {
								}

								if (handler != null) {
									Message msg = handler.obtainMessage();
									// what = 8 tells the handler that registration succeeded.
									msg.what = 8;
									handler.sendMessage(msg);
								}
							} else {
								// The failure message is sent before the error detail is read. If
								// "error_message" is missing, getString throws, and the outer
								// catch shows the error dialog and sends what = 2 a second time.
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = 2;
									handler.sendMessage(msg);
								}

								String errorMessage = response.getString("error_message");
								if (errorMessage != null) {
									// The literal "failed" shows the server's
									// "error_message_detail" in a dialog. Any other message opens
									// RegisterFailedActivity and passes the message as the
									// "error_message" extra.
									if("failed".equals(errorMessage)){
										String failedErrorMessage = response.getString("error_message_detail");

										VpnDialog.createCustomHtmlDialog(context, R.string.vpn_hint, failedErrorMessage);
									}else {
										Intent i = new Intent(context, RegisterFailedActivity.class);
										i.putExtra("error_message", errorMessage);
										context.startActivity(i);
									}
								}
							}
						} else {
							// A success callback with a code other than 200 still counts as a
							// failure for the handler.
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 2;
								handler.sendMessage(msg);
							}
						}
						
					} catch (JSONException e) {
						DialogHelper.showDialog(context, 153);

						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
					
					// This dismissal runs after every branch of onSuccess, including a caught
					// JSONException, because it sits outside the try.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

				// Every failure overload does the same three things in order: it sends what = 2,
				// calls SessionUtils.requestSessionFallback with no first argument, and then shows
				// the server-error dialog only if a loading dialog was showing.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}

					SessionUtils.requestSessionFallback(null, context);

					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}

					SessionUtils.requestSessionFallback(null, context);

					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}

					SessionUtils.requestSessionFallback(null, context);

					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					super.onFailure(throwable);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}

					SessionUtils.requestSessionFallback(null, context);

					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}
			});
			
			if (userInit) {
				SessionUtils.probeOuterSites(context);
			}
		} catch (UnsupportedEncodingException e) {
			DialogHelper.showDialog(context, 153);
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			DialogHelper.showDialog(context, 153);
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Posts {username, password} to "updatepassword" with a shorter 5-second timeout and 5 seconds
	 * between up to 3 retries. Only after the server confirms with result true are both values
	 * written to local preferences.
	 */
	private void sendChangePassword(final String username, final String password) {
		try {
			String urlStr = SessionUtils.sessionUrl + "updatepassword";
			
			AsyncHttpClient client;
			if(SessionUtils.isEnabled())
				client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
			else
				client = new AsyncHttpClient();
			client.setTimeout(1000 * 5);
			client.setMaxRetriesAndTimeout(3, 1000 * 5);

			JSONObject json = new JSONObject();
			json.put("username", username);
			json.put("password", password);
			StringEntity entity = new StringEntity(json.toString());
			
			client.post(context, urlStr, entity, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					
					progressDialog = VpnDialog.createLoadingDialog(
							context, R.string.vpn_account_change_password_doing);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						
						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						
						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						
						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					try {
						if (statusCode == 200){
							boolean result = response.getBoolean("result");
							if(result) {
								// The success dialog is kept in progressDialog. A later entry
								// point or callback that dismisses progressDialog will close it.
								progressDialog = VpnDialog.createCustomDialog(context, R.string.vpn_account_change_hint,
										R.string.vpn_account_change_password_done);
								
								SharedPreferences preferences = context.getSharedPreferences("account",
										Context.MODE_PRIVATE);
								Editor preferenceEditor = preferences.edit();
								preferenceEditor.putString("username", username);
								preferenceEditor.putString("password", password);
								// commit() stores the new credentials synchronously, so the next
								// read of "username" and "password" sees them.
								preferenceEditor.commit();
							} else {
								VpnDialog.createCustomDialog(context, R.string.vpn_hint,
										R.string.vpn_account_change_password_error);
							}
						}
					} catch (JSONException e) {
						DialogHelper.showDialog(context, 153);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					super.onFailure(throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						
						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}
			});
			
		} catch (UnsupportedEncodingException | JSONException e) {
			DialogHelper.showDialog(context, 153);
		}	
	}
	
	/**
	 * Posts {emailaddress} to "getPassword". The success callback does nothing, and failures use
	 * the handler's default behaviour, so the outcome never reaches the user.
	 */
	private void requestPassword(String email) {
		try {
			String urlStr = SessionUtils.sessionUrl + "getPassword";

			AsyncHttpClient client;
			if(SessionUtils.isEnabled())
				client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
			else
				client = new AsyncHttpClient();
			client.setTimeout(1000 * 5);
			client.setMaxRetriesAndTimeout(3, 1000 * 5);
			
			JSONObject json = new JSONObject();
			json.put("emailaddress", email);
			StringEntity entity = new StringEntity(json.toString());

			client.post(context, urlStr, entity, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				}	
			});
			
		} catch (UnsupportedEncodingException e) {
			DialogHelper.showDialog(context, 153);
		} catch (JSONException e) {
			DialogHelper.showDialog(context, 153);
		}	
	}
	
	/**
	 * Checks run in this order: network first, then the stored "user_registered" flag. Only a
	 * registered user with network reaches sendBindEmail.
	 */
	public void bindEmail(String email) {
		SharedPreferences preferences = context.getSharedPreferences("account",
				Context.MODE_PRIVATE);
		boolean registered = preferences.getBoolean("user_registered", false);
		if (!SessionUtils.hasNetworkConnection(context)) {
			// Any dialog still held in progressDialog is closed first, so the network hint
			// replaces it rather than stacking on it.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = VpnDialog.createCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_check_network);
		}else if(registered) {
			// If no username is stored, this is null, and org.json's put with a null value leaves
			// the key out of the posted body.
			String username = preferences.getString("username", null);
			sendBindEmail(username ,email);
		}else {
			// For an unregistered user no request is sent; the register-first hint is kept in
			// progressDialog.
			progressDialog = VpnDialog.createCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_register_first);
		}
	}
	
	/**
	 * Without network no request is made, and the caller gets only the network hint dialog.
	 */
	public void changePassword(String username, String password) {
		if (!SessionUtils.hasNetworkConnection(context)) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = VpnDialog.createCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_check_network);
		}else {
			sendChangePassword(username, password);
		}		
	}
	
	/**
	 * Without network sendRegister is never called, so the handler gets no message, not even what
	 * = 2.
	 */
	public void register(String username, String password, boolean showLoading, Handler handler) {
		if (!SessionUtils.hasNetworkConnection(context)) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = VpnDialog.createCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_check_network);
		}else {
			sendRegister(username, password, showLoading, handler);
		}
	}

	/**
	 * The confirmation dialog is shown right after the request is queued, without waiting for a
	 * reply, so it appears even if the request later fails.
	 */
	public void findPassword(String email) {
		
		requestPassword(email);
		VpnDialog.createCustomDialog(context, R.string.vpn_hint,
				R.string.vpn_account_find_done);
	}
	
	/**
	 * Posts {emailaddress} to "saveRegisterFailedMail" under the session URL, with 5-second
	 * timeouts and up to 3 retries. A loading dialog shows until a reply comes back.
	 */
	public void saveFailedMail(String email) {
		try {
			String urlStr = SessionUtils.sessionUrl + "saveRegisterFailedMail";

			AsyncHttpClient client;
			if(SessionUtils.isEnabled())
				client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry(context));
			else
				client = new AsyncHttpClient();
			client.setTimeout(1000 * 5);
			client.setMaxRetriesAndTimeout(3, 1000 * 5);

			JSONObject json = new JSONObject();
			json.put("emailaddress", email);
			StringEntity entity = new StringEntity(json.toString());

			client.post(context, urlStr, entity, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();

					progressDialog = VpnDialog.createLoadingDialog(context, R.string.vpn_register_email_doing);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_register_email_failed);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_register_email_failed);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_register_email_failed);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// For a 200 reply, "result" picks the confirmation or the failure dialog.
					// Either one is kept in progressDialog, so the next dismissal closes it. Other
					// success codes show nothing.
					if (statusCode == 200){
						try {
							boolean result = response.getBoolean("result");
							if(result) {
								progressDialog = VpnDialog.createCustomDialog(context, R.string.vpn_hint,
										R.string.vpn_register_email_do);
							}else {
								progressDialog = VpnDialog.createCustomDialog(context, R.string.vpn_hint,
										R.string.vpn_register_email_failed);
							}
						} catch (JSONException e) {
							DialogHelper.showDialog(context, 153);
						}
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					super.onFailure(throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;

						VpnDialog.createCustomDialog(context, R.string.vpn_hint,
								R.string.vpn_register_email_failed);
					}
				}
			});
		} catch (UnsupportedEncodingException | JSONException e) {
			// A failure to build the body means no request is sent and the generic error dialog is
			// shown instead.
			DialogHelper.showDialog(context, 153);
		}
	}
}
