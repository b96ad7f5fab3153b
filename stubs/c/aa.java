// Thin stand-in: okhttp3.ResponseBody under its shrunk name; hands the work on to OkHttp.
package c;

import java.io.Closeable;
import java.io.InputStream;

import okhttp3.ResponseBody;

public final class aa implements Closeable {
    private final ResponseBody body;

    aa(ResponseBody body) {
        this.body = body;
    }

    /** contentLength */
    public long b() {
        return body.contentLength();
    }

    /** byteStream */
    public InputStream c() {
        return body.byteStream();
    }

    @Override
    public void close() {
        body.close();
    }
}
