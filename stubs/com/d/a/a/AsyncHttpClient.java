// Thin stand-in: loopj android-async-http's AsyncHttpClient with its shrunk member names; hands
// the work on to the real client (1.4.8).
package com.d.a.a;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;
import org.apache.http.conn.scheme.SchemeRegistry;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
    public AsyncHttpClient() {
    }

    public AsyncHttpClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    /** setTimeout */
    public void a(int timeout) {
        setTimeout(timeout);
    }

    /** setConnectTimeout */
    public void b(int timeout) {
        setConnectTimeout(timeout);
    }

    /** setResponseTimeout */
    public void c(int timeout) {
        setResponseTimeout(timeout);
    }

    /** setMaxRetriesAndTimeout */
    public void a(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    /** post */
    public RequestHandle a(Context context, String url, HttpEntity entity, String contentType,
                           ResponseHandlerInterface responseHandler) {
        return post(context, url, entity, contentType, responseHandler);
    }
}
