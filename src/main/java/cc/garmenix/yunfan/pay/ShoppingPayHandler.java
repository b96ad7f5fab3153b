/*
 * Creates a server-side shopping order whose payment continues in ShoppingPayActivity.
 * startPayment checks the registration flag and network, then createShoppingOrder posts the order,
 * device info and two pixel sizes to the createShoppingOrder endpoint. When the server returns
 * result true and a non-empty codeurl, the activity is started with that URL and the order JSON.
 * Failure callbacks, a false result and an empty codeurl report through MessageSender instead.
 */
package cc.garmenix.yunfan.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.pay2.PayListener;
import cc.garmenix.yunfan.payment.MessageSender;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.view.activity.ShoppingPayActivity;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import com.d.a.a.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingPayHandler implements PayListener {

	private Context context;
	/**
	 * Set before the request only when the splash screen is not showing. The callbacks dismiss it
	 * without a foreground check.
	 */
	private Dialog dialog;
	
	/**
	 * The context must be an Activity, since createShoppingOrder casts it to read display metrics.
	 */
	public ShoppingPayHandler( Context context ) {
		this.context = context;
	}
	
	private void createShoppingOrder(final OrderInfo order, final Handler handler) {
		
		
		// While the splash is showing no dialog is created, so the callbacks find dialog null and
		// skip dismissal.
		if(!SessionUtils.isSplashShowing()){
			dialog = VpnDialog.createLoadingDialog( context,
					R.string.vpn_loading );
		}
    	final DisplayMetrics dm = new DisplayMetrics(); 
    	((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    	final float density = dm.density;
    	// getDimension returns pixels already scaled for the screen, and the cast truncates. For
    	// example, a 200dp dimension at density 1.5 gives 300. These values are sent as width and
    	// height.
    	final int width = (int)context.getResources().getDimension(R.dimen.wechat_scan_qrcode_width);
    	final int height = (int)context.getResources().getDimension(R.dimen.wechat_scan_qrcode_heigh);
    	String url = SessionUtils.sessionUrl + "createShoppingOrder";
		final AsyncHttpClient client;
		
		if( SessionUtils.isEnabled() ) {
			client = new AsyncHttpClient(SessionUtils.buildSchemeRegistry( context ));
		} else {
			client = new AsyncHttpClient();
		}
		// setTimeout sets both connect and response timeouts, which the next two lines set again
		// to the same 20 s. There are up to 2 retries 10 s apart.
		client.setTimeout(20 * 1000);
		client.setConnectTimeout(20 * 1000);
		client.setResponseTimeout(20 * 1000);
		client.setMaxRetriesAndTimeout(2, 10 * 1000);
		
		JSONObject deviceInfo = SessionUtils.buildDeviceInfo( context );
		// Built outside the try block and kept final because onSuccess passes it to
		// ShoppingPayActivity as requestEntity.
		final JSONObject jsonOrder = new JSONObject();
    	StringEntity entity = null;
    	try {
    		JSONObject jsonReq = new JSONObject();
    		jsonOrder.put("plantype", order.planType);
    		jsonOrder.put("id", order.id);
    		jsonOrder.put("name", order.name);
    		jsonOrder.put("price", order.price);
    		jsonOrder.put("adjust", order.adjust );
    		jsonOrder.put("adjustedprice", order.adjustedPrice );
    			
    		jsonReq.put("order", jsonOrder);
    		jsonReq.put("userdeviceinfo", deviceInfo);
    		jsonReq.put("width", width);
    		jsonReq.put("height", height);
    			
    		entity = new StringEntity( jsonReq.toString(), "UTF-8" );
    		
    	} catch ( Exception e ) {
    		DialogHelper.showDialog( context, 153 );
    	}

		client.post( context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			// The dialog was already created before the request, so onStart only calls the parent.
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				MessageSender.notifyFailure( handler, null );
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				MessageSender.notifyFailure( handler, null);
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				MessageSender.notifyFailure( handler, null);
				
			}
			
			@Override
			public void onUserException(Throwable throwable) {
				super.onUserException(throwable);
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				MessageSender.notifyFailure( handler, null);
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject createOrderResponse) {
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				
				if ( statusCode == 200 ) {
					boolean result = false;
					// optBoolean gives false for a missing or non-boolean result, so this read
					// needs no exception handling.
					result = createOrderResponse.optBoolean("result");
					
		    		if ( result ) {
		    			String codeUrl = createOrderResponse.optString("codeurl");
		    			// A missing or empty codeurl counts as a failed order.
		    			if(codeUrl==null || "".equals(codeUrl) || codeUrl.length()<1){
		    				MessageSender.notifyFailure( handler, null);
		    			}else{
		    				// Payment continues in the started activity. This handler sends the
		    				// caller no success message. The order JSON goes in as requestEntity
		    				// and the URL as codeurl.
		    				Intent intent = new Intent( context, ShoppingPayActivity.class );
				    		intent.putExtra("requestEntity", jsonOrder.toString());
				    		intent.putExtra("codeurl", codeUrl);
				    		context.startActivity(intent);
		    			}
		    			
		    		} else {
		    			String errorMessage = null;
		    			try {
		    				// error_message is optional, and without it the failure carries a null
		    				// message.
		    				errorMessage = createOrderResponse.getString("error_message");
		    			} catch ( JSONException e ) {
		    			}
		    			MessageSender.notifyFailure( handler, errorMessage);
		    		}
		    	}
			}
		});
	}
	
	/**
	 * Uses the same registration and network gate as the other pay handlers. It does not choose
	 * between price and adjustedPrice; both go to the server with the adjust flag.
	 */
	@Override
	public void startPayment(OrderInfo order, Handler handler) {
		SharedPreferences app_preferences = context.getSharedPreferences(
				"account", Context.MODE_PRIVATE);
		
		
		boolean userRegisted = app_preferences.getBoolean("user_registered", false);
		if ( userRegisted ) {
			boolean hasNetwork = SessionUtils.hasNetworkConnection(context);
			if(hasNetwork){
		    		
		    		createShoppingOrder( order, handler );
		    			    		
			}else{
				VpnDialog.createCustomDialog(context, R.string.vpn_hint,
						R.string.vpn_check_network);
			}
		}else{
			VpnDialog.createCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_register_first);
		}
		
	}

	@Override
	public void pay(JSONObject userdata) {
	}
}
