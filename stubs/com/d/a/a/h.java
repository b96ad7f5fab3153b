// Thin stand-in: loopj's JsonHttpResponseHandler under its true shrunk name (same as
// com.d.a.a.JsonHttpResponseHandler).
package com.d.a.a;

public class h extends JsonHttpResponseHandler {
}
