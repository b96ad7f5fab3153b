/*
 * Receives payment results from the WeChat SDK and reports them with a toast. onCreate builds the
 * API object with a key chosen by distribution channel and hands the launching intent to it.
 * onNewIntent does the same for later intents, and the SDK then calls back onReq or onResp, where
 * a payment response shows a message and closes the screen.
 */
package cc.garmenix.yunfan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	private TextView statusText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wxpay_result);
		// 是否内外两版
		if("googleplay".equals(SessionUtils.getChannel(this))){
			api = WXAPIFactory.createWXAPI(this, SessionUtils.hostKey);
		}else{
			api = WXAPIFactory.createWXAPI(this, SessionUtils.sessionKey);
		}
		
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent before it is handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * Incoming requests are ignored; only responses are acted on.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		Log.d("test", "onPayFinish, errCode = " + resp.errCode);

		// 5: 微信支付结果
		if (resp.getType() == 5) {

			// Code 0 shows successText, and -1 through -5 all show pendingNotice; each listed case
			// finishes the activity, while any other code leaves it open.
			switch (resp.errCode) {
			case 0:
				Toast.makeText(this, SessionUtils.successText, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case -2:
				Toast.makeText(this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case -1:
				Toast.makeText(this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case -3:
				Toast.makeText(this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case -4:
				Toast.makeText(this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case -5:
				Toast.makeText(this, SessionUtils.pendingNotice, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			}
		} else {
			// Responses of any other type close the screen without a message.
			finish();
		}
	}
}
