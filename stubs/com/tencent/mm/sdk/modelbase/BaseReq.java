// Stand-in for the WeChat SDK's BaseReq (not the real SDK).
package com.tencent.mm.sdk.modelbase;

/**
 * Empty in this stub, unlike WeChat's BaseReq, which has transaction, openId and getType.
 */
public abstract class BaseReq {
}
