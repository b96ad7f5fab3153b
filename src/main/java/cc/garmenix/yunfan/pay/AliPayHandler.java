/*
 * Runs an Alipay purchase in two stages. startPayment checks the stored registration flag and
 * network access, picks the amount to charge, and calls createAliPayOrder. createAliPayOrder posts
 * the order and device details as JSON to the session server. When the server answers with result
 * true, its payparam string goes to the private pay method, which runs the SDK payment on a
 * background thread and reports the outcome to the caller's Handler through MessageSender. The
 * dialog field holds the loading dialog while the order request is in flight.
 */
package cc.garmenix.yunfan.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.pay2.PayListener;
import cc.garmenix.yunfan.payment.MessageSender;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.alipay.sdk.app.PayTask;
import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPayHandler implements PayListener {

	private Context context;
	/**
	 * Created in onStart of the order request. A response callback dismisses it and sets it to
	 * null only when the app is in the foreground, so it can stay set otherwise.
	 */
	private Dialog dialog;
	
	/**
	 * The context is cast to Activity for PayTask and runOnUiThread, so it must be an Activity or
	 * those casts throw ClassCastException.
	 */
	public AliPayHandler(Context context) {
		this.context = context;
	}
	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	private void pay( final String payParam, Handler handler ) {
		
		final Handler aHandler = handler; 
		
		// PayTask.pay blocks until the payment flow returns, so it runs on its own thread and any
		// UI work must be posted back to the main thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask( (Activity)context );
				// 调用支付接口，获取支付结果
				String result = alipay.pay( payParam, true );
				
				com.alipay.sdk.g.b_2 payResult = new com.alipay.sdk.g.b_2(result);
				
				payResult.b();
				
                // TextUtils.equals returns false when the status is null, so a missing status
                // falls through to the failure branch.
                String resultStatus = payResult.a();
                
                // resultStatus 为“9000”则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // Success is reported only here. The pending 8000 case below shows a toast and
                    // sends the handler no message.
                    MessageSender.notifySuccess( aHandler );
                } else {
                    // "8000"代表支付结果还在等待确认
                    if (TextUtils.equals(resultStatus, "8000")) {
                          // Toast 只能在主线程显示
                          ((Activity) context).runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  Toast.makeText( context,
                                          "支付结果确认中", Toast.LENGTH_SHORT)
                                          .show();
                              }
                          });
                   } else {
                	   // 其他值判断为支付失败
                	   MessageSender.notifyFailure( aHandler, null );
                   }
                }
			}
		};

		// 异步调用
		Thread payThread = new Thread( payRunnable );
		payThread.start();
	}
	
	/**
	 * The version is sent to the server as alisdkversion. Building the PayTask needs the context
	 * to be an Activity.
	 */
	public String getAliPayVersion() {
		final PayTask payTask = new PayTask( (Activity)context );
		String version = payTask.getVersion();
		return version;
	}
	
	/**
	 * Posts to the createRoyalAliSDKOrder endpoint under SessionUtils.sessionUrl. totalFee is the
	 * amount startPayment already chose, while the nested order object still carries price,
	 * adjustedprice and the adjust flag.
	 */
	private void createAliPayOrder( String sdkVersion, final Handler handler, String subject, String body, String totalFee, OrderInfo order ) {
		String url = SessionUtils.sessionUrl + "createRoyalAliSDKOrder";
		final AsyncHttpClient client;
		StringEntity entity = null;
		if( SessionUtils.isEnabled()) {
			client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry( context ));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(10 * 1000);
		// Up to 2 retries spaced 10 s apart, so one call can make up to three attempts before a
		// failure callback runs.
		client.setMaxRetriesAndTimeout(2, 10 * 1000);
		
		try {
			
			JSONObject deviceInfo = SessionUtils.buildDeviceInfo( context );
			
			JSONObject jsonReq = new JSONObject();
			
			jsonReq.put("alisdkversion", sdkVersion);
			jsonReq.put("userdeviceinfo", deviceInfo);
			jsonReq.put("subject", subject);
			jsonReq.put("body", body);
			jsonReq.put("total_fee", totalFee);
			
			JSONObject jsonOrder = new JSONObject();
        	jsonOrder.put("plantype", order.planType);
        	jsonOrder.put("id", order.id);
        	jsonOrder.put("name", order.name);
        	jsonOrder.put("price", order.price);
        	jsonOrder.put("adjustedprice", order.adjustedPrice );
        	jsonOrder.put("adjust", order.adjust );
        	
        	jsonReq.put("order", jsonOrder);
			
			entity = new StringEntity( jsonReq.toString(), "utf-8" );
		} catch (UnsupportedEncodingException | JSONException e1) {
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
				if ( dialog != null && SessionUtils.isAppForeground( context )) {
					dialog.dismiss();
					dialog = null;
				}
				
				// pay error
				MessageSender.notifyFailure( handler, null );
					
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if ( dialog != null && SessionUtils.isAppForeground( context )) {
					dialog.dismiss();
					dialog = null;
				}
				
				MessageSender.notifyFailure( handler, null );
						
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if ( dialog != null && SessionUtils.isAppForeground( context )) {
					dialog.dismiss();
					dialog = null;
				}
				MessageSender.notifyFailure( handler, null );
			}
			
			@Override
			public void onUserException(Throwable throwable) {
				super.onUserException(throwable);
				if ( dialog != null && SessionUtils.isAppForeground( context )) {
					dialog.dismiss();
					dialog = null;
				}
				MessageSender.notifyFailure( handler, null );

			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject aliCreateResponse) {
				if ( dialog != null && SessionUtils.isAppForeground( context )) {
					dialog.dismiss();
					dialog = null;
				}

		    	// The library can call onSuccess for other 2xx codes, and anything but exactly 200
		    	// is reported as a failure with no message.
		    	if ( statusCode == 200 ) {
		    		boolean result = false;
		    		
		    		try {
		    			// getBoolean throws when result is missing or not a boolean. The error
		    			// dialog is then shown, result stays false, and the else branch also
		    			// reports a failure, usually with a null message.
		    			result = aliCreateResponse.getBoolean("result");
		    		} catch (JSONException e) {
		    			DialogHelper.showDialog( context, 153 );
		    		}
		    			    		
		    		if ( result ) {
		    			try {
		    				// pay only starts the background thread, so this catch covers the log
		    				// line and thread start, not errors inside the SDK call.
		    				String alipayParam = aliCreateResponse.optString("payparam");
		    				
		    				Log.i("RoyalSDKAliPay", "payparam: " + alipayParam.toString());
		    				
		    				pay( alipayParam, handler );
		    			} catch ( Exception e ) {
		    				DialogHelper.showDialog( context, 153 );
		    			}
		    		} else {
		    			String error = null;
		    			try {
		    				error = aliCreateResponse.getString("error_message");
		    			}catch (JSONException e) {
		    			}		    			
		    			// create order error
		    			MessageSender.notifyFailure( handler, error );
		    		}
		    	} else {
		    		// create order error
		    		MessageSender.notifyFailure( handler, null );
		    	}
			}
		});
		
	}
	
	@Override
	public void pay(JSONObject userData) {
		
	}

	/**
	 * Needs the account preference user_registered to be true and a network to be available;
	 * otherwise it shows a hint dialog and sends nothing. adjust equal to 1 charges adjustedPrice
	 * and any other value charges price. For example, adjust 1, price "30" and adjustedPrice "25"
	 * send total_fee "25". The name is used as both subject and body.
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
					createAliPayOrder(getAliPayVersion(), handler, order.name, order.name,
			    			order.adjustedPrice, order);
				}else{
			    	createAliPayOrder(getAliPayVersion(), handler, order.name, order.name,
			    			order.price, order);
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
