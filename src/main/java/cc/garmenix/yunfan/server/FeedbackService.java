/*
 * Sends feedback requests to the server as JSON POST bodies and applies the replies to the local
 * FeedbackDao store or to dialogs. Every method builds its own AsyncHttpClient. When
 * SessionUtils.isEnabled() is true, that client is built from SessionUtils.buildSchemeRegistry.
 * Each method posts SessionUtils.buildDeviceInfo plus its own fields to SessionUtils.sessionUrl
 * with an endpoint name appended. fetchFeedbacks and fetchUnreadFeedbackIds show nothing and only
 * write to the DAO; the other four methods share the loadingDialog field, which onStart sets and
 * the first success or failure callback dismisses and clears.
 */
package cc.garmenix.yunfan.server;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.db.FeedbackDao;
import cc.garmenix.yunfan.db.FeedbackRecord;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackService {

	/**
	 * Used for every client, DAO and dialog this class creates, including inside callbacks that
	 * run after the calling method has returned.
	 */
	private Context context;
	/**
	 * Shared by all requests of this instance: each onStart overwrites it, so with two requests in
	 * flight only the later dialog is still referenced. The failure callbacks show their error
	 * dialog only while it is non-null.
	 */
	private Dialog loadingDialog = null;

	public FeedbackService(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Replaces the locally stored feedback list with the server's copy. Runs silently: no loading
	 * or error dialog, and a status other than 200 or any failure leaves the DAO untouched.
	 */
	public void fetchFeedbacks() {
		String url = SessionUtils.sessionUrl + "getUserFeedback";
		try {
			AsyncHttpClient client;
			if (SessionUtils.isEnabled()) {
				client = new AsyncHttpClient(
						SessionUtils.buildSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			// 20000 ms socket timeout, then up to 3 retries with a 10000 ms retry timeout; the
			// interactive methods use 10000 ms and 2 retries instead.
			client.setTimeout(20 * 1000);
			client.setMaxRetriesAndTimeout(3, 1000 * 10);
			JSONObject jobject = SessionUtils.buildDeviceInfo(context);
			// No charset argument, so the body uses StringEntity's default charset, while the
			// other request methods pass "utf-8". An encoding failure here ends in the empty catch
			// below and nothing is sent.
			StringEntity entity = new StringEntity(jobject.toString());
			client.post(context, url, entity, "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (statusCode == 200) {
								// Entries that fail to parse are dropped, and a reply without the
								// list gives none. optInt and optString give 0 and "" for missing
								// fields.
								JSONArray array = response
										.optJSONArray("feedback");
								ArrayList<FeedbackRecord> records = new ArrayList<FeedbackRecord>();
								for (int i = 0; array != null && i < array.length(); i++) {
									try {
										JSONObject object = array
												.getJSONObject(i);
										FeedbackRecord record = new FeedbackRecord();
										record.setTitle(object
												.optString("title"));
										record.setCaseId(object.optInt("caseid"));
										record.setCreationDate(object
												.optString("createtime"));
										records.add(record);
									} catch (JSONException e) {
									}
								}
								// Called with the list even when it is empty, for example when
								// every entry failed to parse.
								FeedbackDao dao = new FeedbackDao(context);
								dao.replaceAll(records);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Asks the server to delete case caseId and, on a true "result", deletes it from the local
	 * store too. handler and what are only passed on to createTitledMessageDialog when the reply
	 * carries both message fields.
	 */
	public void deleteFeedback(final int caseId, final Handler handler,
			final int what) {
		try {
			String url = SessionUtils.sessionUrl + "deleteFeedback";
			AsyncHttpClient client;
			if (SessionUtils.isEnabled()) {
				client = new AsyncHttpClient(
						SessionUtils.buildSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			// 10000 ms for the overall, connect and response timeouts, then up to 2 retries.
			client.setTimeout(10000);
			client.setConnectTimeout(10000);
			client.setResponseTimeout(10000);
			client.setMaxRetriesAndTimeout(2, 1000 * 10);
			JSONObject jobject = SessionUtils.buildDeviceInfo(context);
			// put can throw JSONException; it is caught below and shows DialogHelper dialog 153
			// without sending anything.
			jobject.put("caseid", caseId);
			StringEntity entity = new StringEntity(jobject.toString(), "utf-8");
			client.post(context, url, entity, "application/json",
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							// Dismissed before the status check, so the loading dialog also closes
							// for a non-200 success, which otherwise shows nothing.
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}

							if (statusCode == 200) {
								try {
									// getBoolean throws if "result" is missing or not a boolean.
									// That is caught by the outer handler, which shows
									// DialogHelper dialog 153.
									boolean result = response
											.getBoolean("result");
									if (result) {
										try {
											FeedbackDao dao = new FeedbackDao(
													context);
											// The local row is deleted before the reply fields are
											// read, so a reply missing "reply_message_title" or
											// "reply_message" still deletes it and falls back to
											// the vpn_thanks dialog.
											dao.delete(caseId);
											String title = response
													.getString("reply_message_title");
											String message = response
													.getString("reply_message");
											VpnDialog
													.createTitledMessageDialog(
															context, title,
															message, handler,
															what);
										} catch (JSONException e) {
											VpnDialog
													.createCustomDialog(
															context,
															R.string.vpn_hint,
															R.string.vpn_thanks);
										}
									} else {
										try {
											// On a false "result", a true "use_server_info" shows
											// the server's title and message as an HTML dialog. A
											// false value, or any missing field, shows vpn_failed.
											// The local row is kept in every case of this branch.
											boolean use_server_info = response
													.getBoolean("use_server_info");
											if (use_server_info) {
												String title = response
														.getString("reply_message_title");
												String message = response
														.getString("reply_message");
												VpnDialog.createHtmlDialog(
														context, title, message);
											} else {
												VpnDialog.createCustomDialog(
														context,
														R.string.vpn_hint,
														R.string.vpn_failed);
											}
										} catch (JSONException e) {
											VpnDialog.createCustomDialog(
													context, R.string.vpn_hint,
													R.string.vpn_failed);
										}
									}
								} catch (JSONException e) {
									DialogHelper.showDialog(context, 153);
								}
							}
						}

						@Override
						public void onStart() {
							super.onStart();
							// Sets the shared field that every other callback checks and clears.
							loadingDialog = VpnDialog.createLoadingDialog(
									context, R.string.vpn_loading);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,
									throwable);
							// The error dialog appears only while a loading dialog is referenced;
							// if another callback already cleared the field, nothing is shown.
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onUserException(Throwable error) {
							super.onUserException(error);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							// This JSON-object failure variant shows vpn_timeout, while the string
							// and JSON-array variants show vpn_server_error.
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint, R.string.vpn_timeout);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			// Failure to build the request body shows DialogHelper dialog 153, the same dialog
			// used for a response without "result".
			DialogHelper.showDialog(context, 153);
		} catch (JSONException e) {
			DialogHelper.showDialog(context, 153);
		} finally {
			// Runs when this method returns, after post has queued the request, and also after
			// either catch branch.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/**
	 * Posts a follow-up message to the existing case caseId. Unlike submitFeedback it writes
	 * nothing to the local store; the reply only drives the dialogs.
	 */
	public void submitFeedbackDetail(final int caseId, final String message,
			final Handler handler, final int what) {
		try {
			String url = SessionUtils.sessionUrl + "submitFeedbackDetail";
			AsyncHttpClient client;
			if (SessionUtils.isEnabled()) {
				client = new AsyncHttpClient(
						SessionUtils.buildSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			client.setTimeout(10000);
			client.setConnectTimeout(10000);
			client.setResponseTimeout(10000);
			client.setMaxRetriesAndTimeout(2, 1000 * 10);
			JSONObject jobject = SessionUtils.buildDeviceInfo(context);
			jobject.put("caseid", caseId);
			// JSONObject.put with a null value removes the key, so a null message sends a body
			// without "message".
			jobject.put("message", message);
			StringEntity entity = new StringEntity(jobject.toString(), "utf-8");
			client.post(context, url, entity, "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}

							if (statusCode == 200) {
								try {
									boolean result = response
											.getBoolean("result");
									// A true result with both reply fields gives the titled
									// message dialog and passes handler and what on; a missing
									// field gives vpn_thanks instead.
									if (result) {
										try {
											String title = response
													.getString("reply_message_title");
											String info = response
													.getString("reply_message");
											VpnDialog
													.createTitledMessageDialog(
															context, title,
															info, handler, what);
										} catch (JSONException e) {
											VpnDialog
													.createCustomDialog(
															context,
															R.string.vpn_hint,
															R.string.vpn_thanks);
										}
									} else {
										// On false, the server text is shown as HTML with no
										// "use_server_info" check as in deleteFeedback; a missing
										// field gives vpn_failed.
										try {
											String title = response
													.getString("reply_message_title");
											String info = response
													.getString("reply_message");
											VpnDialog.createHtmlDialog(context,
													title, info);
										} catch (JSONException e) {
											VpnDialog.createCustomDialog(
													context, R.string.vpn_hint,
													R.string.vpn_failed);
										}
									}
								} catch (JSONException e) {
									DialogHelper.showDialog(context, 153);
								}
							}
						}

						@Override
						public void onStart() {
							super.onStart();
							loadingDialog = VpnDialog.createLoadingDialog(
									context, R.string.vpn_loading);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,
									throwable);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onUserException(Throwable error) {
							super.onUserException(error);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint, R.string.vpn_timeout);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			DialogHelper.showDialog(context, 153);
		} catch (JSONException e) {
			DialogHelper.showDialog(context, 153);
		} finally {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/**
	 * Opens a new feedback case with message as its text and, on success, stores it locally as
	 * read.
	 */
	public void submitFeedback(final String message, final Handler handler,
			final int what) {
		try {
			String url = SessionUtils.sessionUrl + "submitFeedback2";
			AsyncHttpClient client;
			if (SessionUtils.isEnabled()) {
				client = new AsyncHttpClient(
						SessionUtils.buildSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			client.setTimeout(10000);
			client.setConnectTimeout(10000);
			client.setResponseTimeout(10000);
			client.setMaxRetriesAndTimeout(2, 1000 * 10);
			JSONObject jobject = SessionUtils.buildDeviceInfo(context);
			jobject.put("message", message);
			StringEntity entity = new StringEntity(jobject.toString(), "utf-8");
			client.post(context, url, entity, "application/json",
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}

							if (statusCode == 200) {
								try {
									boolean result = response
											.getBoolean("result");
									if (result) {
										try {
											// optInt yields 0 when "caseid" is missing or not a
											// number. A value of 0 is treated as no case, so
											// nothing is inserted.
											int caseid = response.optInt("caseid");
											String createtime = response.optString("createtime");
											FeedbackRecord record = new FeedbackRecord();
											record.setCaseId(caseid);
											record.setCreationDate(createtime);
											// The submitted text is also stored as the title.
											// Unread 0 is the same value fetchFeedbackDetail
											// writes after a case is viewed.
											record.setTitle(message);
											record.setUnread(0);
											if(caseid != 0) {
												new FeedbackDao(context).insert(record);
											}
											// Insertion comes before these reads, so a reply
											// without its message fields still stores the case
											// before falling back to vpn_thanks.
											String title = response
													.getString("reply_message_title");
											String info = response
													.getString("reply_message");
											VpnDialog.createTitledMessageDialog(
													context, title, info,
													handler, what);
										} catch (JSONException e) {
											VpnDialog
													.createCustomDialog(
															context,
															R.string.vpn_hint,
															R.string.vpn_thanks);
										}
									} else {
										try {
											String title = response
													.getString("reply_message_title");
											String info = response
													.getString("reply_message");
											VpnDialog.createHtmlDialog(context,
													title, info);
										} catch (JSONException e) {
											VpnDialog.createCustomDialog(
													context, R.string.vpn_hint,
													R.string.vpn_failed);
										}
									}
								} catch (JSONException e) {
									DialogHelper.showDialog(context, 153);
								}
							}
						}

						@Override
						public void onStart() {
							super.onStart();
							loadingDialog = VpnDialog.createLoadingDialog(
									context, R.string.vpn_loading);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,
									throwable);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onUserException(Throwable error) {
							super.onUserException(error);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint, R.string.vpn_timeout);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			DialogHelper.showDialog(context, 153);
		} catch (JSONException e) {
			DialogHelper.showDialog(context, 153);
		} finally {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/**
	 * Marks the cases the server reports as unread by setting their flag to 1. Cases not listed
	 * keep their current flag and are never reset to 0 here. Like fetchFeedbacks it shows no
	 * dialogs.
	 */
	public void fetchUnreadFeedbackIds() {
		String url = SessionUtils.sessionUrl + "getUserFeedbackUnReaded";
		try {
			AsyncHttpClient client;
			if (SessionUtils.isEnabled()) {
				client = new AsyncHttpClient(
						SessionUtils.buildSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			client.setTimeout(20 * 1000);
			client.setMaxRetriesAndTimeout(3, 1000 * 10);
			JSONObject jobject = SessionUtils.buildDeviceInfo(context);
			StringEntity entity = new StringEntity(jobject.toString());
			client.post(context, url, entity, "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (statusCode == 200) {
								String unread_caseids = response
										.optString("unreaded_caseids");
								// optString returns "" for a missing key, so a reply without
								// "unreaded_caseids" skips the loop.
								if (unread_caseids != null
										&& !"".equals(unread_caseids)) {
									// Example: "12,0,7" splits into three entries, giving
									// updateUnread(12, 1) and updateUnread(7, 1), with 0 skipped.
									// Entries are not trimmed, so "12, 7" makes parseInt throw
									// NumberFormatException on " 7" after 12 has already been
									// updated.
									String[] caseidArray = unread_caseids
											.split(",");
									for (String caseid : caseidArray) {
										int caseId = Integer.parseInt(caseid);
										if (caseId != 0) {
											// A new DAO is created for each id in the list.
											new FeedbackDao(context)
													.updateUnread(caseId, 1);
										}
									}
								}
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Loads the detail of case caseId and hands the whole reply JSONObject to handler as message
	 * what. No "result" field is checked; any JSON object that arrives with status 200 is
	 * delivered.
	 */
	public void fetchFeedbackDetail(final int caseId, final Handler handler,
			final int what) {
		String url = SessionUtils.sessionUrl + "getUserFeedbackDetail";
		try {
			AsyncHttpClient client;
			if (SessionUtils.isEnabled()) {
				client = new AsyncHttpClient(
						SessionUtils.buildSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			client.setTimeout(10000);
			client.setConnectTimeout(10000);
			client.setResponseTimeout(10000);
			client.setMaxRetriesAndTimeout(2, 1000 * 10);
			JSONObject jobject = SessionUtils.buildDeviceInfo(context);
			jobject.put("caseid", caseId);
			StringEntity entity = new StringEntity(jobject.toString(), "utf-8");
			client.post(context, url, entity, "application/json",
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							loadingDialog = VpnDialog.createLoadingDialog(
									context, R.string.vpn_loading);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}

							if (statusCode == 200) {
								// Without a handler the reply is dropped and the case keeps its
								// unread flag, since the reset to 0 below only happens inside this
								// branch.
								if (handler != null) {
									Message message = handler.obtainMessage();
									message.what = what;
									message.obj = response;
									handler.sendMessage(message);
									// Clears the unread flag after the message is queued, the
									// reverse of updateUnread(caseId, 1) in
									// fetchUnreadFeedbackIds.
									new FeedbackDao(context)
											.updateUnread(caseId, 0);
								}
							}
						}

						@Override
						public void onUserException(Throwable error) {
							super.onUserException(error);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								// Shows vpn_timeout, as in the other methods' JSON-object failure
								// callbacks.
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint, R.string.vpn_timeout);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,
									throwable);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
								VpnDialog.createCustomDialog(context,
										R.string.vpn_hint,
										R.string.vpn_server_error);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			// Same dialog 153 as for a failed put of "caseid" in the catch just below.
			DialogHelper.showDialog(context, 153);
		} catch (JSONException e) {
			DialogHelper.showDialog(context, 153);
		} finally {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

}
