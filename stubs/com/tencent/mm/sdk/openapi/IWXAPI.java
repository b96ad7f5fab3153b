// Stand-in for the WeChat SDK's IWXAPI (not the real SDK).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Only four methods here; WeChat's IWXAPI also has isWXAppInstalled and openWXApp.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    /** 0 when the WeChat app is not installed. */
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
