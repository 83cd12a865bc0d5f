package com.lornelix.commons.hsm.sim;

import com.lornelix.commons.crypto.CertificateSubject;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.crypto.KeyReader;
import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.HsmException;
import com.lornelix.commons.util.DateTimeUtil;

import java.math.BigInteger;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SoftHsmManagerBC extends SoftHsmManager {

    private static final Provider BC_PROVIDER = new BouncyCastleProvider();

    @Override
    public byte[] getSelfCertificate(KeyPair keyPair, CertificateSubject subject, String notBefore, String notAfter) {
        try {
            byte[] b = keyPair.getPrivateKeyBytes();
            byte[] c = keyPair.getPublicKeyBytes();

            // 私钥解密
            RSAPrivateKey privateKey = KeyReader.toRSAPrivateKey(TripleDES.decode(b, getLMK()));
            RSAPublicKey publicKey = KeyReader.toRSAPublicKey(c);

            Date beginDate = DateTimeUtil.toDate(notBefore);
            Date endDate = DateTimeUtil.toDate(notAfter);
            endDate.setTime(endDate.getTime() + 24 * 60 * 60 * 1000L - 1000L); // +最后一天

            X500Name name = new X500Name(subject.getSubject());
            X509v1CertificateBuilder v1CertGen = new JcaX509v1CertificateBuilder(
                    name,
                    BigInteger.valueOf(1),
                    beginDate,
                    endDate,
                    name,
                    publicKey);

            X509CertificateHolder x509CertificateHolder = v1CertGen.build(new JcaContentSignerBuilder("SHA1withRSA").setProvider(BC_PROVIDER).build(privateKey));
            JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
            certificateConverter.setProvider(BC_PROVIDER);
            X509Certificate x509Certificate = certificateConverter.getCertificate(x509CertificateHolder);

            return x509Certificate.getEncoded();
        } catch (Exception ex) {
            throw new HsmException(ex.getMessage());
        }
    }

    @Override
    public byte[] issuingCertificate(KeyPair caKeyPair, byte[] caCert, KeyPair keyPair, CertificateSubject subject, String notBefore, String notAfter, int serialNumber) {
        try {
            byte[] b = caKeyPair.getPrivateKeyBytes();
            byte[] c = keyPair.getPublicKeyBytes();

            // 私钥解密
            RSAPrivateKey privateKey = KeyReader.toRSAPrivateKey(TripleDES.decode(b, getLMK()));
            PublicKey publicKey = KeyReader.toRSAPublicKey(c);

            Date beginDate = DateTimeUtil.toDate(notBefore);
            Date endDate = DateTimeUtil.toDate(notAfter);
            endDate.setTime(endDate.getTime() + 24 * 60 * 60 * 1000L - 1000L); // +最后一天

            X509CertificateHolder cah = new X509CertificateHolder(caCert);
            X500Name issuer = cah.getSubject();

            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    issuer,
                    serialNumber > 0 ? BigInteger.valueOf(serialNumber) : BigInteger.valueOf(System.currentTimeMillis()),
                    beginDate,
                    endDate,
                    new X500Name(subject.getSubject()),
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));

            X509CertificateHolder x509CertificateHolder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC_PROVIDER).build(privateKey));
            JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
            certificateConverter.setProvider(BC_PROVIDER);
            X509Certificate x509Certificate = certificateConverter.getCertificate(x509CertificateHolder);

            return x509Certificate.getEncoded();
        } catch (Exception ex) {
            throw new HsmException(ex.getMessage());
        }
    }
    
}
