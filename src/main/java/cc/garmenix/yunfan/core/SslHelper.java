/*
 * Builds one shared OkHttpClient.Builder configured for TLS. getClient creates it on first use by
 * calling initClient under a class lock and returns the same builder afterwards; initClient can
 * also be called directly to replace it. When SessionUtils.sslMode is "0" the platform default key
 * and trust setup is used; any other value loads a BKS keystore from the app assets for both key
 * and trust managers. Either way, a hostname verifier is installed that accepts OkHttp's standard
 * check or an exact CN match on the leaf certificate.
 */
package cc.garmenix.yunfan.core;

import android.content.Context;

import cc.garmenix.yunfan.config.SessionUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.OkHostnameVerifier;

public class SslHelper {
    private static OkHttpClient.Builder client = null;

    public static OkHttpClient.Builder getClient(Context context) {
        if (client == null) {
            synchronized (SslHelper.class) {
                if (client == null) {
                    initClient(context);
                }
            }
        }
        return client;
    }

    public static void initClient(Context context) {
        // Assigned before the try block, so if setup throws, callers still get a builder without
        // the TLS settings that were not yet applied.
        client = new OkHttpClient.Builder();
        try {
            // SSL
            SSLContext sslContext = SSLContext.getInstance("TLS");
            if ("0".equals(SessionUtils.sslMode)){  // 用系统信任的证书验证
                // Null managers and random source make the context use the default key managers,
                // trust managers and SecureRandom.
                sslContext.init(null, null, null);
            } else {
                // 加载证书
                KeyStore clientKeyStore = KeyStore.getInstance("BKS");
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(clientKeyStore);
                InputStream keyStoreStream = context.getAssets().open("nginx1.bks");
                clientKeyStore.load(keyStoreStream, "nginx2".toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientKeyStore, "nginx2".toCharArray());


                // The key managers supply client credentials, and the trust managers judge the
                // server chain, both from the same keystore.
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            }
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp takes the trust manager together with the socket factory, so it is recovered
            // here from the factory just built.
            X509TrustManager x509TrustManager = Platform.get().trustManager(sslSocketFactory);
            client.sslSocketFactory(sslSocketFactory, x509TrustManager);

            client.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    // 证书主机名须与请求的主机一致
                    if (OkHostnameVerifier.INSTANCE.verify(hostname, sslSession)) {
                        return true;
                    }
                    try {
                        X509Certificate[] peerCertificates = (X509Certificate[]) sslSession.getPeerCertificates();
                        if (peerCertificates.length > 0) {
                            X509Certificate x509Certificate = peerCertificates[0];
                            // The distinguished name is split on commas and each part compared
                            // case-insensitively with "CN=" plus the hostname, so a subject
                            // "CN=api.example.com,O=Example" matches the host api.example.com.
                            String[] cns = x509Certificate.getSubjectX500Principal().getName().split(",");
                            for (String cn : cns) {
                                if (cn.trim().equalsIgnoreCase("CN=" + hostname)) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    }
                    // Reached when the peer sent no certificates or getPeerCertificates threw, so
                    // the host is rejected.
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }
}
