/*
 * Generates a self-signed EC certificate with BouncyCastle, puts its key under alias "server" in a
 * new PKCS12 store, writes that store to the given file and returns the same store in memory for
 * the client side.
 */
package com.lornelix.commons.server;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Writes a PKCS12 key store with one self-signed EC key for "localhost" (its CN and DNS name), made at test time. */
public final class TestKeyStore {

    public static KeyStore create(File file, String password) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // A 256-bit key pair; the certificate is signed with its own private key, so issuer and
        // subject are the same name.
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        // The current millisecond time serves as the serial number and anchors the validity
        // window, from one minute earlier to one day (86400000 ms) later.
        long now = System.currentTimeMillis();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
                        new Date(now + 86400000L), name, kp.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false,
                                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and password makes an empty store ready for entries.
        ks.load(null, null);
        // The key is protected with the same password as the store, so one password opens both.
        ks.setKeyEntry("server", kp.getPrivate(), password.toCharArray(), new Certificate[] {cert});
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
        return ks;
    }

    private TestKeyStore() {
    }
}
