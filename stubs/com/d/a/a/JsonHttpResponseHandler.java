// Base of the app's JSON response handlers, over loopj android-async-http's
// JsonHttpResponseHandler (1.4.8). AccountManager's handlers override onFailure(Throwable), the
// failure callback of loopj 1.4.4 and older (gone from 1.4.5 on), and all handlers rest on a
// callback that throws being logged: so onUserException hands on to onFailure(Throwable), which
// here only logs, where the library's own onUserException would throw.
package com.d.a.a;

import android.util.Log;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
    @Override
    public void onUserException(Throwable error) {
        onFailure(error);
    }

    /** The failure callback of loopj 1.4.4 and older. */
    public void onFailure(Throwable error) {
        Log.w("JsonHttpResponseHandler", "A response callback threw", error);
    }
}
