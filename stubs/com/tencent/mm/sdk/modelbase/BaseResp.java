// Stand-in for the WeChat SDK's BaseResp (not the real SDK).
package com.tencent.mm.sdk.modelbase;

/**
 * Lacks errStr and transaction, which WeChat's BaseResp has.
 */
public abstract class BaseResp {

    /** 0 success, -2 cancelled by the user, other negative values failures. */
    public int errCode;

    /** 5 for a pay response. */
    public abstract int getType();
}
