// Thin stand-in: okhttp3.OkHttpClient under its shrunk name; hands the work on to OkHttp.
package c;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

public class u {
    final OkHttpClient client;

    public u() {
        this(new OkHttpClient());
    }

    u(OkHttpClient client) {
        this.client = client;
    }

    /** newCall */
    public e a(x request) {
        return new e(client.newCall(request.request));
    }

    /** OkHttpClient.Builder */
    public static final class a_2 {
        private final OkHttpClient.Builder builder;

        public a_2() {
            this(new OkHttpClient.Builder());
        }

        /** Wraps a real builder, such as the one core.SslHelper sets up. */
        public a_2(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        /** sslSocketFactory */
        public a_2 a(SSLSocketFactory factory) {
            builder.sslSocketFactory(factory);
            return this;
        }

        /** hostnameVerifier */
        public a_2 a(HostnameVerifier verifier) {
            builder.hostnameVerifier(verifier);
            return this;
        }

        /** build */
        public u b() {
            return new u(builder.build());
        }
    }
}
