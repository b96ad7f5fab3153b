// Stand-in for the WeChat SDK's WXAPIFactory (not the real SDK): no network; answers unpaid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The IWXAPI it creates acts as an installed WeChat app: sendReq opens the app's
 * wxapi.WXPayEntryActivity the way WeChat does, and handleIntent reports the payment cancelled
 * (type 5, errCode -2) for an intent that sendReq made; other intents carry no result. Only a
 * test that has called setPaidForTest(true) gets paid (errCode 0).
 */
public class WXAPIFactory {

    private static final String RESULT = "_wxapi_command_type";

    private static volatile boolean paid = false;

    /** For tests only: true makes WeChat pay answer paid; false (default) cancelled. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                // This stub always returns a fixed nonzero value, so WeChat always looks
                // installed, unlike the real call, which returns 0 when it is not.
                return 0x22000001;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // The request is ignored and no WeChat app is reached; the stub starts the app's
                // own entry activity directly.
                Intent intent = new Intent().setClassName(context,
                        context.getPackageName() + ".wxapi.WXPayEntryActivity").putExtra(RESULT, 5);
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(RESULT)) {
                    return false;
                }
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return 5;
                    }
                };
                resp.errCode = paid ? 0 : -2;
                handler.onResp(resp);
                return true;
            }
        };
    }
}
