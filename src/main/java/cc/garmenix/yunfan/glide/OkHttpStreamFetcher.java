package cc.garmenix.yunfan.glide;

import c.aa;
import c.u;
import c.x;
import c.z;

import com.a.a.d.a.c_2;
import com.a.a.d.c.d_2;
import com.a.a.i_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Fetches an {@link InputStream} using the okhttp library.
 */
public class OkHttpStreamFetcher implements c_2<InputStream> {
    private final u client;
    private final d_2 model;
    private InputStream stream;
    private aa response;

    public OkHttpStreamFetcher(u client, d_2 model) {
        this.client = client;
        this.model = model;
    }

    public InputStream loadStream(i_2 priority) throws IOException {
        x.a_2 requestBuilder =
                new x.a_2().a(model.b());
        for (Map.Entry<String, String> headerEntry : model.c().entrySet()) {
            requestBuilder.b(headerEntry.getKey(), headerEntry.getValue());
        }
        x request = requestBuilder.c();
        z response = client.a(request).b();
        this.response = response.g();
        if (!response.c()) {
            throw new IOException("Request failed with code: " + response.b());
        }

        long contentLength = this.response.b();
        stream = com.a.a.j.b_2.a(this.response.c(), contentLength);
        return stream;
    }

    @Override
    public void a() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignored
            }
        }
        if (response != null) {
            response.close();
        }
    }

    @Override
    public InputStream b(i_2 priority) throws IOException {
        return loadStream(priority);
    }

    @Override
    public void c() {
        // TODO: call cancel on the client when this is called on a background thread.
    }

    @Override
    public String b() {
        return model.d();
    }
}
