package cc.garmenix.yunfan.glide;

import android.content.Context;
import android.util.Log;

import com.a.a.d.b.b.f;
import com.a.a.d.c.d_2;
import com.a.a.g_2;
import com.a.a.h_2;

import java.io.InputStream;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * A {@link com.a.a.f.a_2} that uses OkHttp to make network requests and sets the cache size
 * to 52428800 bytes.
 */
public class OkHttpGlideModule implements com.a.a.f.a_2 {
    private SSLContext createSslContext() {
        // The system's trusted certificates check the chains
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            Log.e(OkHttpGlideModule.class.getSimpleName(), "");
            sslContext = null;
        }

        return sslContext;


    }


    @Override
    public void a(Context context, g_2 registry) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().sslSocketFactory(createSslContext().getSocketFactory()).hostnameVerifier(OkHostnameVerifier.INSTANCE);
        registry.a(d_2.class, InputStream.class, new OkHttpUrlLoader.Factory(builder.build()));
    }

    @Override
    public void a(Context context, h_2 builder) {
        builder.a(new f(context, 52428800));
    }
}
