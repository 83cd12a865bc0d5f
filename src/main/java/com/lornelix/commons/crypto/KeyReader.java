package com.lornelix.commons.crypto;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Reads RSA keys from their DER encodings, as SignUtils does inline.
 */
public class KeyReader {

    /** @param pkcs8 PKCS#8 DER; trailing zero padding to a multiple of 8 is accepted */
    public static RSAPrivateKey toRSAPrivateKey(byte[] pkcs8) throws Exception {
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** @param x509 X.509 SubjectPublicKeyInfo DER */
    public static RSAPublicKey toRSAPublicKey(byte[] x509) throws Exception {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
    }
}
