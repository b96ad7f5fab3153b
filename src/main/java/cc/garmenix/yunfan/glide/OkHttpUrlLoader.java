package cc.garmenix.yunfan.glide;

import android.content.Context;

import com.a.a.d.a.c_2;
import com.a.a.d.c.d_2;
import com.a.a.d.c.l;
import com.a.a.d.c.m;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class OkHttpUrlLoader implements l<d_2, InputStream> {
    private final OkHttpClient client;

    public OkHttpUrlLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public c_2<InputStream> a(d_2 model, int width, int height) {
        return new OkHttpStreamFetcher(client, model);
    }

    /**
     * The default factory for {@link OkHttpUrlLoader}s.
     */
    public static class Factory implements m<d_2, InputStream> {
        private static volatile OkHttpClient sInternalClient;
        private OkHttpClient client;

        /**
         * Constructor for a new Factory that runs requests using a static singleton client.
         */
        public Factory() {
            this(getInternalClient());
        }

        /**
         * Constructor for a new Factory that runs requests using given client.
         *
         * @param client this is typically an instance of {@link OkHttpClient}.
         */
        public Factory(OkHttpClient client) {
            this.client = client;
        }

        /**
         * Lazily creates and returns instance of {@link OkHttpClient}
         */
        private static OkHttpClient getInternalClient() {
            if (sInternalClient == null) {
                synchronized (Factory.class) {
                    if (sInternalClient == null) {
                        sInternalClient = new OkHttpClient();
                    }
                }
            }
            return sInternalClient;
        }


        @Override
        public l<d_2, InputStream> a(Context context, com.a.a.d.c.c_2 multiFactory) {
            return new OkHttpUrlLoader(client);
        }

        @Override
        public void a() {
            // Do nothing, this instance doesn't own the client.
        }
    }
}
