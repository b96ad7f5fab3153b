package cc.garmenix.yunfan.glide;

import com.a.a.d.a.c_2;
import com.a.a.d.c.d_2;
import com.a.a.i_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches an {@link InputStream} using the okhttp library.
 */
public class OkHttpStreamFetcher implements c_2<InputStream> {
    private final OkHttpClient client;
    private final d_2 model;
    private InputStream stream;
    private ResponseBody response;

    public OkHttpStreamFetcher(OkHttpClient client, d_2 model) {
        this.client = client;
        this.model = model;
    }

    public InputStream loadStream(i_2 priority) throws IOException {
        Request.Builder requestBuilder =
                new Request.Builder().url(model.b());
        for (Map.Entry<String, String> headerEntry : model.c().entrySet()) {
            requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        this.response = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }

        long contentLength = this.response.contentLength();
        stream = com.a.a.j.b_2.a(this.response.byteStream(), contentLength);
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
