// Thin stand-in: okhttp3.RequestBody under its shrunk name; hands the work on to OkHttp.
package c;

import okhttp3.RequestBody;

public final class y {
    final RequestBody body;

    private y(RequestBody body) {
        this.body = body;
    }

    /** create */
    public static y a(t type, String content) {
        return new y(RequestBody.create(type.type, content));
    }
}
