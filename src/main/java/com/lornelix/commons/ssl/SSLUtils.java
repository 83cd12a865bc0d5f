/*
 * Builds JSSE trust managers and TLS socket factories from certificates, from a KeyStore or from
 * ready trust managers. The certificate overloads load an empty in-memory key store of the default
 * type and add each certificate as a trusted entry. They pass it to the KeyStore overloads, which
 * initialise a TrustManagerFactory with the default algorithm. The socket-factory path ends in the
 * TrustManager overload, which initialises a TLS SSLContext. Runtime exceptions pass through
 * unchanged, and checked exceptions are wrapped in IllegalStateException.
 */
package com.lornelix.commons.ssl;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SSLUtils {

    /**
     * Accepts only a factory result holding exactly one X509TrustManager; more than one, or one of
     * another type, throws IllegalStateException.
     */
    public static TrustManager createTrustManager(Certificate ... certs) {
        TrustManager[] trustManagers = createTrustManagers(certs);

        if(trustManagers.length>1 || !(trustManagers[0] instanceof X509TrustManager)){
            throw new IllegalStateException("Unexpected trust managers:" + Arrays.toString(trustManagers));
        }

        return trustManagers[0];
    }

    public static TrustManager[] createTrustManagers(Certificate ... certs) {
        TrustManager[] trustManagers = null;
        // Create a "default" JSSE X509TrustManager.
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

            // Loading with a null stream creates an empty key store; a KeyStore must be loaded
            // before entries can be set.
            ks.load(null, null);

            for(int i = 0; i < certs.length; i++){
                // Aliases are the array indexes ("0", "1", ...), so each certificate gets a
                // distinct alias, and an empty array leaves the store empty.
                ks.setCertificateEntry(String.valueOf(i),certs[i]);
            }

            trustManagers = createTrustManagers(ks);
        }catch (RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Create trust managers failed.",e);
        }
        return trustManagers;
    }

    public static TrustManager[] createTrustManagers(KeyStore ks) {
        TrustManager[] trustManagers = null;
        // Create a "default" JSSE X509TrustManager.
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // The certificate entries of the store become the trust anchors; a null store makes
            // the factory fall back to the platform's default trust material.
            tmf.init(ks);

            trustManagers = tmf.getTrustManagers();
        }catch (RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Create trust managers failed.",e);
        }
        return trustManagers;
    }

    public static SSLSocketFactory createSSLSocketFactory(Certificate ... certs) {
        SSLSocketFactory sslFactory = null;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

            ks.load(null, null);

            for(int i = 0; i < certs.length; i++){
                ks.setCertificateEntry(String.valueOf(i),certs[i]);
            }

            sslFactory = createSSLSocketFactory(ks);

        }catch (RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Create SSLSocketFactory failed.",e);
        }
        return sslFactory;
    }

    public static SSLSocketFactory createSSLSocketFactory(KeyStore ks) {
        SSLSocketFactory sslFactory = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmf.init(ks);

            TrustManager[] trustManagers = tmf.getTrustManagers();

            sslFactory = createSSLSocketFactory(trustManagers);
        }catch (RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Create SSLSocketFactory failed.",e);
        }
        return sslFactory;
    }

    public static SSLSocketFactory createSSLSocketFactory(TrustManager ... trustManagers ) {
        SSLSocketFactory sslFactory;
        try{
            SSLContext ctx = SSLContext.getInstance("TLS");

            // Null key managers mean no client certificate is offered, null trust managers select
            // the installed default trust, and null randomness selects the default SecureRandom.
            ctx.init(null, trustManagers, null);

            sslFactory = ctx.getSocketFactory();
        }catch (RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Create SSLSocketFactory failed.",e);
        }
        return sslFactory;
    }

    public static SSLSocketFactory createSSLSocketFactory(){
        // The cast selects the TrustManager varargs overload and passes a null array, so the
        // context is built with default trust.
        return createSSLSocketFactory((TrustManager[]) null);
    }

}
