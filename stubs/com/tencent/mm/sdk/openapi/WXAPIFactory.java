// Stand-in for the WeChat SDK's WXAPIFactory (not the real SDK): no network; answers unpaid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The IWXAPI it creates reports the WeChat app as not installed (getWXAppSupportAPI() 0,
 * sendReq false), and handleIntent reports the payment cancelled (type 5, errCode -2). Only a
 * test that has called setPaidForTest(true) gets an installed app whose sendReq opens the app's
 * wxapi.WXPayEntryActivity the way WeChat does, and handleIntent then reports paid (errCode 0).
 */
public class WXAPIFactory {

    private static volatile boolean paid = false;

    /** For tests only: true makes WeChat pay answer paid; false (default) not installed, cancelled. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return paid;
            }

            @Override
            public int getWXAppSupportAPI() {
                return paid ? 0x22000001 : 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!paid) {
                    return false;
                }
                Intent intent = new Intent().setClassName(context,
                        context.getPackageName() + ".wxapi.WXPayEntryActivity");
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null) {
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
