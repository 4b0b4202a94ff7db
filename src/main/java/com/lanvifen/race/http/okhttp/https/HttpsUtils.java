/*
 * Builds the SSLSocketFactory and X509TrustManager pair that OkHttpClient.Builder.sslSocketFactory
 * expects. The pair comes from optional CA certificate streams and an optional BKS client key
 * store, and both are wired into one TLS SSLContext.
 */
package com.lanvifen.race.http.okhttp.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

    /**
     * Returned together because OkHttp needs the trust manager alongside the factory.
     */
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Trusts the given certificates, or the system's trusted authorities when none are given; bksFile with password
     * adds a client key.
     */
    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            SSLParams params = new SSLParams();
            // A non-null but empty array still goes to trustManagerOf, which then builds a key
            // store with no certificates in it.
            params.trustManager = certificates == null ? defaultTrustManager() : trustManagerOf(certificates);
            KeyManager[] keyManagers = null;
            // The same password opens the key store and unlocks its keys; a null password with a
            // non-null bksFile throws here and ends up as the AssertionError.
            if (bksFile != null) {
                KeyStore clientKeyStore = KeyStore.getInstance("BKS");
                clientKeyStore.load(bksFile, password.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientKeyStore, password.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented; a null SecureRandom lets
            // the platform choose its own source.
            sslContext.init(keyManagers, new X509TrustManager[]{params.trustManager}, null);
            params.sSLSocketFactory = sslContext.getSocketFactory();
            return params;
        } catch (Exception e) {
            // Every checked failure, such as a bad certificate, a wrong password or a missing
            // algorithm, is rethrown unchecked, so callers get no recoverable exception.
            throw new AssertionError(e);
        }
    }

    private static X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore loads the platform's default trusted authorities.
        tmf.init((KeyStore) null);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private static X509TrustManager trustManagerOf(InputStream[] certificates) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);
        for (int i = 0; i < certificates.length; i++) {
            // Each certificate is stored under its array index as alias ("0", "1", ...), so
            // aliases never collide; the streams are read but not closed here.
            keyStore.setCertificateEntry(Integer.toString(i), certificateFactory.generateCertificate(certificates[i]));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
