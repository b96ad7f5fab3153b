/*
 * Loads one GlideUrl as a byte stream with a blocking OkHttp call and releases the response
 * afterwards. Glide calls loadData, which hands off to loadStream, and later calls cleanup.
 * loadStream keeps the response body and the wrapped stream in fields so cleanup can close them,
 * so cleanup releases only what an earlier load reached. getId supplies the URL's cache key as the
 * identity of the fetch.
 */
package cc.garmenix.yunfan.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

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
public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    private final OkHttpClient client;
    private final GlideUrl model;
    /**
     * Set by loadStream and closed by cleanup; it stays null until a load gets that far.
     */
    private InputStream stream;
    private ResponseBody responseBody;

    public OkHttpStreamFetcher(OkHttpClient client, GlideUrl model) {
        this.client = client;
        this.model = model;
    }

    /**
     * Blocks the calling thread until the response headers arrive; priority is not used.
     */
    public InputStream loadStream(Priority priority) throws IOException {
        Request.Builder requestBuilder =
                new Request.Builder().url(model.toStringUrl());
        // Copies every header carried by the GlideUrl onto the request.
        for (Map.Entry<String, String> headerEntry : model.getHeaders().entrySet()) {
            requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        // The body is stored before the status check, so cleanup still closes it when a non-2xx
        // response throws below.
        this.responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }

        long contentLength = this.responseBody.contentLength();
        // ContentLengthInputStream compares the bytes read with the declared length, which OkHttp
        // reports as -1 when the server sends none.
        stream = ContentLengthInputStream.obtain(this.responseBody.byteStream(), contentLength);
        return stream;
    }

    @Override
    public void cleanup() {
        // Closes the wrapped stream first, then the response body.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignored
            }
        }
        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public InputStream loadData(Priority priority) throws IOException {
        return loadStream(priority);
    }

    @Override
    public void cancel() {
        // TODO: call cancel on the client when this is called on a background thread.
    }

    @Override
    public String getId() {
        // This key identifies the fetch to Glide's caches.
        return model.getCacheKey();
    }
}
