/*
 * Switches the process-wide default socket factory and hostname verifier of HttpsURLConnection,
 * and puts them back. The constructor snapshots the defaults in place when the object is created.
 * setTrustAllCerts(false) and restoreDefaultSsl reinstall that snapshot. Connections opened later
 * pick up whichever pair was set last.
 */
package com.lanvifen.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 切换 HttpsURLConnection 的默认 SSL 配置
 */

public class SslConfig {
	private SSLSocketFactory defaultSocketFactory = null;
	private HostnameVerifier defaultVerifier = null;

	public SslConfig() {
		defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	private static X509TrustManager createTrustAllManager() {
		try {
			// Initialising with a null KeyStore loads the platform's default trust anchors, and
			// the first X509 manager found is returned. If none is found, it raises
			// IllegalStateException.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	public void setTrustAllCerts(boolean trustAllCerts) throws Exception {
		HostnameVerifier defaultVerfier;
		SSLSocketFactory defaultFactory;
		if (trustAllCerts) {
			TrustManager[] trustAllCertsArray = new TrustManager[]{createTrustAllManager()};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// The new factory therefore checks certificates against those default anchors.
			sslContext.init(null, trustAllCertsArray, new SecureRandom());
			defaultFactory = sslContext.getSocketFactory();
			defaultVerfier = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					// localhost 直接放行，其余主机仍使用默认校验
					HostnameVerifier hv = defaultVerifier;
					if (hostname.equals("localhost")) {
						return true;
					} else {
						return hv.verify(hostname, session);
					}
				}
			};
		} else {
			defaultFactory = defaultSocketFactory;
			defaultVerfier = defaultVerifier;
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(defaultVerfier);
	}

	public void restoreDefaultSsl() {
		// Null snapshot values are skipped here, unlike in the false branch of setTrustAllCerts.
		if (defaultSocketFactory != null)
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
		if (defaultVerifier != null)
			HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);

	}
}
