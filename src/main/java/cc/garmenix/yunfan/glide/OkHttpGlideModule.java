/*
 * Configures Glide so that its GlideUrl-to-InputStream loads run through an OkHttp client and its
 * disk cache lives in the app's internal cache directory. Glide calls applyOptions while it builds
 * its instance and registerComponents to install loaders. registerComponents builds the client
 * from the SSL context that createSslContext returns and from OkHttp's standard hostname verifier,
 * then registers an OkHttpUrlLoader factory that wraps that client.
 */
package cc.garmenix.yunfan.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * A {@link GlideModule} that uses OkHttp to make network requests and sets the cache size
 * to 52428800 bytes.
 */
public class OkHttpGlideModule implements GlideModule {
    private SSLContext createSslContext() {
        // The system's trusted certificates check the chains
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // Passing null managers makes the context use the platform defaults, and the
            // SecureRandom seeds the handshakes.
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            // On any failure it logs and returns null instead of throwing.
            Log.e(OkHttpGlideModule.class.getSimpleName(), "");
            sslContext = null;
        }

        return sslContext;


    }


    @Override
    public void registerComponents(Context context, Glide registry) {
        // Server certificates are checked against the context's trust settings, and host names by
        // OkHostnameVerifier.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().sslSocketFactory(createSslContext().getSocketFactory()).hostnameVerifier(OkHostnameVerifier.INSTANCE);
        // From here on, every GlideUrl that Glide loads as an InputStream goes through this
        // client.
        registry.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(builder.build()));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 52428800 bytes is 50 * 1024 * 1024, a 50 MiB limit.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 52428800));
    }
}
