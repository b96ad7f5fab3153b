// Thin stand-in: loopj android-async-http's JsonHttpResponseHandler (1.4.8) with its shrunk
// callback names. The library calls the real callbacks; each hands on to its shrunk name, whose
// default runs the real one. onUserException hands on to a(Throwable), whose default hands on to
// onFailure(Throwable) (gone from 1.4.5 on; here it only logs) instead of throwing.
package com.d.a.a;

import android.util.Log;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
    @Override
    public void onStart() {
        a();
    }

    /** onStart */
    public void a() {
        super.onStart();
    }

    @Override
    public void onUserException(Throwable error) {
        a(error);
    }

    /** onUserException */
    public void a(Throwable error) {
        onFailure(error);
    }

    /** The failure callback of loopj 1.4.4 and older. */
    public void onFailure(Throwable error) {
        Log.w("JsonHttpResponseHandler", "A response callback threw", error);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        a(statusCode, headers, response);
    }

    /** onSuccess */
    public void a(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        a(statusCode, headers, response);
    }

    /** onSuccess */
    public void a(int statusCode, Header[] headers, JSONArray response) {
        super.onSuccess(statusCode, headers, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
        a(statusCode, headers, responseString, error);
    }

    /** onFailure */
    public void a(int statusCode, Header[] headers, String responseString, Throwable error) {
        super.onFailure(statusCode, headers, responseString, error);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray response) {
        a(statusCode, headers, error, response);
    }

    /** onFailure */
    public void a(int statusCode, Header[] headers, Throwable error, JSONArray response) {
        super.onFailure(statusCode, headers, error, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
        a(statusCode, headers, error, response);
    }

    /** onFailure */
    public void a(int statusCode, Header[] headers, Throwable error, JSONObject response) {
        super.onFailure(statusCode, headers, error, response);
    }
}
