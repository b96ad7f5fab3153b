// Thin stand-in: okhttp3.OkHttpClient under its shrunk name; hands the work on to OkHttp.
package c;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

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
            try {
                builder.sslSocketFactory(factory);
            } catch (RuntimeException offDevice) {
                // Off a device (JDK 9+, Robolectric) OkHttp cannot read the factory's trust
                // manager. It only uses one to clean chains for certificate pinning, which the app
                // does not use, so the system's default one is given.
                builder.sslSocketFactory(factory, defaultTrustManager());
            }
            return this;
        }

        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                return (X509TrustManager) factory.getTrustManagers()[0];
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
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
