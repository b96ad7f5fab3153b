/*
 * Requests a prepaid order from the session server and passes the signed parameters returned to
 * the WeChat SDK. startPayment checks registration and network, picks adjustedPrice when adjust is
 * 1 and price otherwise, then chooses one of two request methods by install channel. The
 * googleplay channel registers the SDK with SessionUtils.hostKey, and any other channel uses
 * SessionUtils.sessionKey. Each method checks the API level of the installed WeChat app, posts to
 * createWxPreOrder, and on success builds a PayReq from the response and sends it through the same
 * IWXAPI instance. The two methods differ in how they report a retcode or a server error.
 */
package cc.garmenix.yunfan.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.pay2.PayListener;
import cc.garmenix.yunfan.payment.MessageSender;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPayHandler implements PayListener {

	private Context context;
	/**
	 * Created in onStart and cleared by whichever callback runs, but only while the app is in the
	 * foreground.
	 */
	private Dialog dialog;
	
	public WeChatPayHandler(Context context) {
		this.context = context;
	}
	
	@Override
	public void pay( final JSONObject userData ) {
		
	}
	

	/**
	 * Used for the googleplay channel. A retcode in a successful response shows
	 * SessionUtils.pendingNotice as a toast, and a server error_message is forwarded to the
	 * handler.
	 */
	private void createWxPreOrderGooglePlay( final Handler handler, final String subject,
    		final String body, final String total_fee, final OrderInfo order ) {
    	String url = SessionUtils.sessionUrl + "createWxPreOrder";
    	// The same key creates and registers the API object. It is final so onSuccess can send the
    	// PayReq through it.
    	final IWXAPI api = WXAPIFactory.createWXAPI( context, SessionUtils.hostKey );
		api.registerApp( SessionUtils.hostKey );
		// Compares the installed app's supported API level with a fixed threshold. Below it, only
		// a toast is shown and no request is made.
		if (  ((api.getWXAppSupportAPI() >= 0x22000001)?true:false) ) {
			
			Toast.makeText( context, "获取订单中...", Toast.LENGTH_SHORT ).show();
			
			final AsyncHttpClient client;
			StringEntity entity = null;
			if( SessionUtils.isEnabled() ) {
				client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry( context ));
			} else {
				client = new AsyncHttpClient();
			}
			// 30 s timeout with up to 3 retries 10 s apart, so one call can make up to four
			// attempts.
			client.setTimeout(30 * 1000);		
			client.setMaxRetriesAndTimeout(3, 10 * 1000);
			
			try {			
				JSONObject deviceInfo = SessionUtils.buildDeviceInfo( context );
				
				JSONObject jsonReq = new JSONObject();
				
				jsonReq.put("userdeviceinfo", deviceInfo);
	        	jsonReq.put("subject", subject);
	        	jsonReq.put("body", body);
	        	jsonReq.put("total_fee", total_fee);
	        	
	        	JSONObject jsonOrder = new JSONObject();
	        	jsonOrder.put("plantype", order.planType);
	        	jsonOrder.put("id", order.id);
	        	jsonOrder.put("name", order.name);
	        	jsonOrder.put("price", order.price);
	        	jsonOrder.put("adjustedprice", order.adjustedPrice );
	        	jsonOrder.put("adjust", order.adjust );
	        	
	        	jsonReq.put("order", jsonOrder);
				
				entity = new StringEntity( jsonReq.toString(), "utf-8" );
			} catch ( UnsupportedEncodingException | JSONException e) {
				DialogHelper.showDialog( context, 153 );
			}
			
			client.post( context, url, entity, "application/json", new JsonHttpResponseHandler() {
				
				@Override
				public void onStart() {
					super.onStart();
					dialog = VpnDialog.createLoadingDialog( context,
							R.string.vpn_loading );
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// Every callback closes the dialog only in the foreground. Each failure path
					// reports to the handler with no message.
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					MessageSender.notifyFailure( handler, null );
						
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					MessageSender.notifyFailure( handler, null );
						
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					MessageSender.notifyFailure( handler, null );
						
				}
				
				@Override
				public void onUserException(Throwable throwable) {
					super.onUserException(throwable);
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					MessageSender.notifyFailure( handler, null );

				}
		
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    		
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					// The library can call onSuccess for any 2xx code, but only exactly 200 is
					// processed; any other code is a failure.
					if ( statusCode == 200 ) {
						boolean result = false;
						try {
				    		// result is read only when present. A missing key leaves it false and
				    		// leads to the error branch.
				    		if ( response.has("result") ) {
				    			result = response.getBoolean("result");
			    			}
						
				    		if ( result ) {
				    			// A retcode field means no payment parameters were returned. The
				    			// user sees pendingNotice, and the handler gets no message.
				    			if ( response == null || response.has("retcode") ) {
				    				Toast.makeText( context, SessionUtils.pendingNotice, Toast.LENGTH_SHORT ).show();
				    			} else {
					    			PayReq req = new PayReq();
					    			
									// Each getString throws JSONException when its field is
									// missing. The catch below turns that into a failure, so a
									// partial response never reaches sendReq.
									req.appId = response.getString("appid");
									req.partnerId = response.getString("partnerid");
									req.prepayId = response.getString("prepayid");
									req.nonceStr = response.getString("noncestr");
									req.timeStamp = response.getString("timestamp");
									req.packageValue = response.getString("package");
									req.sign = response.getString("sign");
									// Joins name and price with '#'. For example, "Month" and "30"
									// give "Month#30". It always uses price, even when
									// adjustedPrice was charged.
									req.extData = order.name + "#" + order.price;
		
									// Hands the request to the WeChat app. This callback sends the
									// handler no success message.
									api.sendReq( req );
				    			}
				    		} else {
				    			// Without error_message the user gets a toast and the handler gets
				    			// no message.
				    			if ( response.has("error_message") ) {
				    				String error = response.getString("error_message");
				    				MessageSender.notifyFailure( handler, error );
				    			} else {
				    				Toast.makeText( context, "创建订单失败", Toast.LENGTH_SHORT ).show();
				    			}
				    		}
			    		} catch ( JSONException e ) {
			    			// Any JSON failure above ends here, including a result that is not a
			    			// boolean.
			    			MessageSender.notifyFailure( handler, null );
			    		}

			    	} else {
			    		MessageSender.notifyFailure( handler, null );
			    	}
				}
			});
		} else {
			Toast.makeText( context, "微信版本不支持", Toast.LENGTH_SHORT ).show();
		}
    }
	
	/**
	 * Used for every channel except googleplay, and registered with SessionUtils.sessionKey.
	 * Unlike the googleplay method, it reports a retcode response and a server error_message to
	 * the handler as failures with a null message.
	 */
	private void createWxPreOrderChina( final Handler handler, final String subject,
    		final String body, final String total_fee, final OrderInfo order ) {
    	String url = SessionUtils.sessionUrl + "createWxPreOrder";
    	final IWXAPI api = WXAPIFactory.createWXAPI( context, SessionUtils.sessionKey );
		api.registerApp( SessionUtils.sessionKey );
		if (  ((api.getWXAppSupportAPI() >= 0x22000001)?true:false) ) {
			Toast.makeText( context, "获取订单中...", Toast.LENGTH_SHORT ).show();
			
			final AsyncHttpClient client;
			StringEntity entity = null;
			if( SessionUtils.isEnabled() ) {
				client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry( context ));
			} else {
				client = new AsyncHttpClient();
			}
			// Same limits as the googleplay method: 30 s timeout and up to 3 retries 10 s apart.
			client.setTimeout(30 * 1000);		
			client.setMaxRetriesAndTimeout(3, 10 * 1000);
			
			try {			
				JSONObject deviceInfo = SessionUtils.buildDeviceInfo( context );
				
				JSONObject jsonReq = new JSONObject();
				
				jsonReq.put("userdeviceinfo", deviceInfo);
	        	jsonReq.put("subject", subject);
	        	jsonReq.put("body", body);
	        	jsonReq.put("total_fee", total_fee);
	        	
	        	JSONObject jsonOrder = new JSONObject();
	        	jsonOrder.put("plantype", order.planType);
	        	jsonOrder.put("id", order.id);
	        	jsonOrder.put("name", order.name);
	        	jsonOrder.put("price", order.price);
	        	jsonOrder.put("adjustedprice", order.adjustedPrice );
	        	jsonOrder.put("adjust", order.adjust );
	        	
	        	jsonReq.put("order", jsonOrder);
				
				entity = new StringEntity( jsonReq.toString(), "utf-8" );
			} catch ( UnsupportedEncodingException | JSONException e) {
				DialogHelper.showDialog( context, 153 );
			}
			
			client.post( context, url, entity, "application/json", new JsonHttpResponseHandler() {
				
				@Override
				public void onStart() {
					super.onStart();
					// The dialog is created when the request starts, and a later request replaces
					// the field.
					dialog = VpnDialog.createLoadingDialog( context,
							R.string.vpn_loading );
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					MessageSender.notifyFailure( handler, null );
						
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					MessageSender.notifyFailure( handler, null );
						
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					MessageSender.notifyFailure( handler, null );
						
				}
				
				@Override
				public void onUserException(Throwable throwable) {
					super.onUserException(throwable);
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					MessageSender.notifyFailure( handler, null );

				}
		
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    		
					if ( dialog != null && SessionUtils.isAppForeground( context ) ) {
						dialog.dismiss();
						dialog = null;
					}
					
					if ( statusCode == 200 ) {
						boolean result = false;
						try {
				    		if ( response.has("result") ) {
				    			result = response.getBoolean("result");
			    			}
						
				    		if ( result ) {
				    			// Here a retcode response is reported as a plain failure instead
				    			// of a toast.
				    			if ( response == null || response.has("retcode") ) {
				    				MessageSender.notifyFailure( handler, null );
				    			} else {
					    			PayReq req = new PayReq();
					    			
									req.appId = response.getString("appid");
									req.partnerId = response.getString("partnerid");
									req.prepayId = response.getString("prepayid");
									req.nonceStr = response.getString("noncestr");
									req.timeStamp = response.getString("timestamp");
									req.packageValue = response.getString("package");
									req.sign = response.getString("sign");
									// Built the same way as in the googleplay method, always from
									// price.
									req.extData = order.name + "#" + order.price;
		
									api.sendReq( req );
				    			}
				    		} else {
				    			if ( response.has("error_message") ) {
				    				// The server's message is dropped here, so the handler gets
				    				// null.
				    				MessageSender.notifyFailure( handler, null );
				    			} else {
				    				// Without error_message only this toast appears, and the
				    				// handler is not notified.
				    				Toast.makeText( context, "创建订单失败", Toast.LENGTH_SHORT ).show();
				    			}
				    		}
			    		} catch ( JSONException e ) {
			    			MessageSender.notifyFailure( handler, null );
			    		}

			    	} else {
			    		MessageSender.notifyFailure( handler, null );
			    	}
				}
			});
		} else {
			Toast.makeText( context, "微信版本不支持", Toast.LENGTH_SHORT ).show();
		}
    }
	
	/**
	 * There are four combinations. adjust 1 charges adjustedPrice and any other value charges
	 * price. Channel googleplay picks the hostKey method and any other channel the sessionKey
	 * method. For example, adjust 0 on googleplay calls createWxPreOrderGooglePlay with price as
	 * total_fee. The name is used as both subject and body.
	 */
	@Override
	public void startPayment(OrderInfo order, Handler handler) {
		
		SharedPreferences app_preferences = context.getSharedPreferences(
				"account", Context.MODE_PRIVATE);
				
		boolean userRegisted = app_preferences.getBoolean("user_registered", false);
		if ( userRegisted ) {
			boolean hasNetwork = SessionUtils.hasNetworkConnection(context);
			if(hasNetwork){
				if(order.adjust==1){
					// The constant is on the left, so a null channel selects the sessionKey method
					// instead of throwing.
					if("googleplay".equals(SessionUtils.getChannel(context))){
						createWxPreOrderGooglePlay( handler, order.name, order.name,
				    			order.adjustedPrice, order);
					}else{
						createWxPreOrderChina( handler, order.name, order.name,
				    			order.adjustedPrice, order);
					}
				}else{
					if("googleplay".equals(SessionUtils.getChannel(context))){
						createWxPreOrderGooglePlay( handler, order.name, order.name,
				    			order.price, order);
					}else{
						createWxPreOrderChina( handler, order.name, order.name,
				    			order.price, order);
					}
				}		
			}else{
				VpnDialog.createCustomDialog(context, R.string.vpn_hint,
						R.string.vpn_check_network);
			}
		}else{
			VpnDialog.createCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_register_first);
		}
	}
	
	

}
