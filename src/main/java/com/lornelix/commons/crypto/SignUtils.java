/*
 * Produces and checks RSA signatures over byte arrays with SHA-1 or SHA-256 digests. Sign
 * overloads that take raw key bytes or a key file path decode a PKCS#8 private key and hand it to
 * the PrivateKey overload, which does the Signature work. Verify overloads that take raw bytes
 * decode an X.509 public key, and those that take a path parse an X.509 certificate, before
 * delegating to the PublicKey or Certificate overload. No state is kept: a fresh Signature is
 * created on every call, and checked failures propagate as Exception.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.FileUtil;
import com.lornelix.commons.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * <pre>
 * RSA签名/验签
 * 
 * </pre>
 */
public final class SignUtils {

	/** 签名算法MD5WithRSA */
	public static final String SIG_ALG_MD5WITHRSA = "MD5WithRSA";
	
	/**
	 * JCA algorithm names are case-insensitive, so this spelling resolves to the standard
	 * SHA1withRSA used by every SHA-1 sign and verify method.
	 */
	public static final String SIG_ALG_SHA1WITHRSA = "SHA1WithRSA";
	
	public static final String SIG_ALG_SHA256WITHRSA = "SHA256WithRSA";
	
	/**
	 * SHA1WithRSA签名
	 * @param privKey PKCS8编码的私钥
	 * */
	public static byte[] signSHA1WithRSA(byte[] privKey, byte[] data) throws Exception {
		// The bytes must be DER-encoded PKCS#8; a non-RSA or malformed encoding makes
		// generatePrivate throw before any signing happens.
		RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privKey));
		return signSHA1WithRSA(priKey, data);
	}
	
	/**
	 * SHA1WithRSA签名
	 * */
	public static byte[] signSHA1WithRSA(PrivateKey priKey, byte[] data) throws Exception {
		// initSign, update and sign must run in this order; the result is the raw RSA signature,
		// as long as the key modulus, e.g. 256 bytes for a 2048-bit key.
		Signature signature = Signature.getInstance(SIG_ALG_SHA1WITHRSA);
		signature.initSign(priKey);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * SHA1WithRSA签名
	 * @param keyFile PKCS8编码的私钥文件
	 * */
	public static byte[] signSHA1WithRSA(String keyFile, byte[] data) throws Exception {
		// 读取PKCS8私钥
		byte[] privKey = FileUtil.readBytes(new File(keyFile));
		// The whole file is read and must hold DER bytes, not PEM text, because
		// PKCS8EncodedKeySpec expects the binary encoding.
		RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privKey));
		return signSHA1WithRSA(priKey, data);
	}
	
	/**
	 * SHA256WithRSA签名
	 * @param privKey PKCS8编码的私钥
	 * */
	public static byte[] signSHA256WithRSA(byte[] privKey, byte[] data) throws Exception {
		RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privKey));
		return signSHA256WithRSA(priKey, data);
	}
	
	/**
	 * SHA256WithRSA签名
	 * */
	public static byte[] signSHA256WithRSA(PrivateKey priKey, byte[] data) throws Exception {
		// 签名
		Signature signature = Signature.getInstance(SIG_ALG_SHA256WITHRSA);
		signature.initSign(priKey);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * SHA256WithRSA签名
	 * @param keyFile PKCS8编码的私钥文件
	 * */
	public static byte[] signSHA256WithRSA(String keyFile, byte[] data) throws Exception {
		// 读取PKCS8私钥
		byte[] privKey = FileUtil.readBytes(new File(keyFile));
		RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privKey));
		return signSHA256WithRSA(priKey, data);
	}
	
	/**
	 * SHA1WithRSA验签
	 * @param pubKey X.509编码的公钥
	 * */
	public static boolean verifySHA1WithRSA(byte[] pubKey, byte[] data, byte[] sign) throws Exception {
		// Expects a DER X.509 SubjectPublicKeyInfo, the form PublicKey.getEncoded returns for RSA
		// keys.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKey);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(keySpec);
		return verifySHA1WithRSA(publicKey, data, sign);
	}
	
	/**
	 * SHA1WithRSA验签
	 * */
	public static boolean verifySHA1WithRSA(Certificate cert, byte[] data, byte[] sign) throws Exception {
		Signature signature = Signature.getInstance(SIG_ALG_SHA1WITHRSA);
		// Uses the public key inside the certificate; if the certificate has a key-usage extension
		// without digitalSignature, initVerify throws InvalidKeyException.
		signature.initVerify(cert);
		signature.update(data);
		// A mismatch returns false, while a signature that cannot be parsed may raise
		// SignatureException instead.
		return signature.verify(sign);
	}
	
	/**
	 * SHA1WithRSA验签
	 * */
	public static boolean verifySHA1WithRSA(PublicKey pubKey, byte[] data, byte[] sign) throws Exception {
		Signature signature = Signature.getInstance(SIG_ALG_SHA1WITHRSA);
		signature.initVerify(pubKey);
		signature.update(data);
		return signature.verify(sign);
	}
	
	/**
	 * SHA1WithRSA验签
	 * @param certFile X.509证书文件
	 * */
	public static boolean verifySHA1WithRSA(String certFile, byte[] data, byte[] sign) throws Exception {
		// 读入证书
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Certificate cert;
		FileInputStream certInput = null;
		try {
			// The X.509 factory accepts DER or PEM certificate content from this stream.
			certInput = new FileInputStream(certFile);
			cert = certificateFactory.generateCertificate(certInput);
		} finally {
			// Runs whether parsing succeeds or throws, so the file is released before verification
			// starts; certInput is still null here if opening the file failed.
			IOUtil.closeQuietly(certInput);
		}
		return verifySHA1WithRSA(cert, data, sign);
	}
	
	/**
	 * SHA256WithRSA验签
	 * @param pubKey X.509编码的公钥
	 * */
	public static boolean verifySHA256WithRSA(byte[] pubKey, byte[] data, byte[] sign) throws Exception {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKey);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(keySpec);
		return verifySHA256WithRSA(publicKey, data, sign);
	}
	
	/**
	 * SHA256WithRSA验签
	 * */
	public static boolean verifySHA256WithRSA(Certificate cert, byte[] data, byte[] sign) throws Exception {
		// 验签
		Signature signature = Signature.getInstance(SIG_ALG_SHA256WITHRSA);
		// Same steps as the SHA-1 variant, so a signature made with one digest does not verify
		// under the other.
		signature.initVerify(cert);
		signature.update(data);
		return signature.verify(sign);
	}
	
	/**
	 * SHA256WithRSA验签
	 * */
	public static boolean verifySHA256WithRSA(PublicKey pubKey, byte[] data, byte[] sign) throws Exception {
		// 验签
		Signature signature = Signature.getInstance(SIG_ALG_SHA256WITHRSA);
		signature.initVerify(pubKey);
		signature.update(data);
		return signature.verify(sign);
	}

	/**
	 * SHA256WithRSA验签
	 * @param certFile X.509证书文件
	 * */
	public static boolean verifySHA256WithRSA(String certFile, byte[] data, byte[] sign) throws Exception {
		// 读入证书
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Certificate cert;
		FileInputStream certInput = null;
		try {
			certInput = new FileInputStream(certFile);
			cert = certificateFactory.generateCertificate(certInput);
		} finally {
			IOUtil.closeQuietly(certInput);
		}
		return verifySHA256WithRSA(cert, data, sign);
	}
	
}
