/*
 * Hands out a socket factory and a host name verifier for TLS connections. The factory is built by
 * SSLUtils around the one shared TRUST_ALL manager, and each verifier call returns a new
 * TrustAllHostnameVerifier.
 */
package com.example.appstore.appstore.utils;

import com.lornelix.commons.ssl.SSLUtils;
import com.lornelix.commons.ssl.TrustAllHostnameVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate and host name, for downloads from the store's servers.
 */
public class SSLSocketClient {
    /**
     * One instance shared by every factory this class makes; both check methods return without
     * throwing, so no chain is refused.
     */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array: no issuer is listed as accepted.
            return new X509Certificate[0];
        }
    };

    public static SSLSocketFactory getSSLSocketFactory() {
        return SSLUtils.createSSLSocketFactory(new TrustManager[]{TRUST_ALL});
    }

    public static HostnameVerifier getHostnameVerifier() {
        return new TrustAllHostnameVerifier();
    }
}
