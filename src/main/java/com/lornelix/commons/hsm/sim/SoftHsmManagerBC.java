/*
 * Variant of SoftHsmManager that changes only how certificates are built. Self-signed certificates
 * become X.509 v1 with serial 1 and SHA1withRSA, and issued ones stay v3 but are signed with
 * SHA256withRSA. Keys, the LMK and the default ZMK are inherited through the implicit no-argument
 * constructor.
 */
package com.lornelix.commons.hsm.sim;

import com.lornelix.commons.crypto.CertificateSubject;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.hsm.HsmException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;

public class SoftHsmManagerBC extends SoftHsmManager {

    @Override
    public byte[] getSelfCertificate(KeyPair keyPair, CertificateSubject subject, String notBefore, String notAfter) {
        X500Name name = new X500Name(subject.getSubject());
        return buildCertificate(keyPair, name, 1, keyPair, name, notBefore, notAfter, "SHA1withRSA", true);
    }

    @Override
    public byte[] issuingCertificate(KeyPair caKeyPair, byte[] caCert, KeyPair keyPair, CertificateSubject subject, String notBefore, String notAfter, int serialNumber) {
        try {
            X500Name issuer = new X509CertificateHolder(caCert).getSubject();
            // A serial of 0 or less is replaced by the current time in milliseconds before
            // buildCertificate sees it, so the base class's start-date fallback never applies
            // here.
            return buildCertificate(caKeyPair, issuer, serialNumber > 0 ? serialNumber : System.currentTimeMillis(),
                    keyPair, new X500Name(subject.getSubject()), notBefore, notAfter, "SHA256withRSA", false);
        } catch (java.io.IOException ex) {
            throw new HsmException(ex.getMessage());
        }
    }
    
}
