// Thin stand-in: loopj's AsyncHttpClient under its true shrunk name (same as com.d.a.a.AsyncHttpClient).
package com.d.a.a;

import org.apache.http.conn.scheme.SchemeRegistry;

public class a_2 extends AsyncHttpClient {
    public a_2() {
    }

    public a_2(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }
}
