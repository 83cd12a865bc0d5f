/*
 * Declares the operations a key-handling backend offers: key pairs and certificates, signing, key
 * creation returning KeyInfo, key and PIN translation, data, PIN and track encryption, and several
 * MAC variants. Many operations come as overload families whose shorter forms omit a trailing
 * scheme, algorithm, flag or key-type argument. Keys travel as Strings, payloads as Strings or
 * byte arrays. HsmManagerAdapter implements every method, mostly by throwing
 * UnsupportedOperationException, and HsmManagerProxy forwards a subset to another HsmManager, so a
 * subclass of the adapter need only override what it supports.
 */
package com.lornelix.commons.hsm;

import com.lornelix.commons.crypto.CertificateSubject;
import com.lornelix.commons.crypto.KeyPair;

import java.util.Map;

/**
 * The abstract modifier on this interface and on its methods is implied by the language and
 * changes nothing.
 */
public abstract interface HsmManager {
	public abstract KeyPair generateKeyPair();

	public abstract KeyPair generateKeyPair(int length);

	/**
	 * The begin and end arguments are plain Strings; this interface fixes no format for them.
	 */
	public abstract byte[] getSelfCertificate(KeyPair keyPair,
			CertificateSubject subject, String begin,
			String end);

	public abstract byte[] issuingCertificate(KeyPair signerKeyPair,
			byte[] signerCertificate, KeyPair keyPair,
			CertificateSubject subject, String begin,
			String end, int validity);

	/**
	 * Each sign and verifySign pair differs only by a trailing algorithm String, which the shorter
	 * form leaves out.
	 */
	public abstract byte[] sign(KeyPair keyPair, byte[] data,
			String algorithm);

	public abstract byte[] sign(KeyPair keyPair, byte[] data);

	public abstract boolean verifySign(KeyPair keyPair,
			byte[] data, byte[] signature,
			String algorithm);

	public abstract boolean verifySign(KeyPair keyPair,
			byte[] data, byte[] signature);

	public abstract KeyPair decryptPrivateKey(KeyPair keyPair);

	public abstract String getCheckValue(String key,
			String schemeID);

	public abstract String getCheckValue(String key);

	public abstract KeyInfo createTMK();

	public abstract KeyInfo createTMK(String keyScheme);

	public abstract KeyInfo createTMK(String zmk, String flag);

	public abstract KeyInfo createTPK(String key);

	public abstract KeyInfo createTPK(String zmk, String flag);

	public abstract KeyInfo createTAK(String key);

	public abstract KeyInfo createTAK(String zmk, String flag);

	public abstract KeyInfo createTDK(String key);

	public abstract KeyInfo createTDK(String zmk, String flag);

	public abstract KeyInfo createZMK(String keyScheme);

	public abstract KeyInfo createZMK(String keyScheme, String algorithm);

	public abstract KeyInfo createZPK(String key);

	public abstract KeyInfo createZPK(String key, String flag);

	public abstract KeyInfo createZAK(String zmk);

	public abstract KeyInfo createZAK(String zmk, String flag);

	public abstract KeyInfo createZEK(String key);

	public abstract KeyInfo createZEK(String key, String algorithm);

	/**
	 * Returns a raw Map, so no element types are stated and callers must cast what they read from
	 * it.
	 */
	public abstract Map createWorkKeys(String key);

	public abstract Map createWorkKeys(String zmk, String flag);

	public abstract byte[] encryptData(String key,
			byte[] data, String flag);

	public abstract byte[] decryptData(String key,
			byte[] data, String flag);

	public abstract String encryptPin(String zpk, String pin,
			String pan, String algorithm);

	public abstract String encryptPin(String zpk, String pin,
			String pan);

	public abstract String decryptPin(String zpk, String pinBlock,
			String pan, String algorithm);

	public abstract String decryptPin(String zpk, String pinBlock,
			String pan);

	/**
	 * HsmManagerAdapter gives this method and decryptTrack a default that runs only an 8-byte
	 * window of the track through encryptData or decryptData.
	 */
	public abstract String encryptTrack(String key,
			String track, String flag);

	public abstract String decryptTrack(String key,
			String track, String flag);

	/**
	 * Both overloads take the data first and the key second.
	 */
	public abstract String genMac(String data, String mak);

	public abstract String genMac(byte[] data, String mak);

	/**
	 * Both overloads take the data, then the mac, then the key.
	 */
	public abstract boolean verifyMac(String data, String mac,
			String mak);

	public abstract boolean verifyMac(byte[] data,
			byte[] mac, String mak);

	public abstract String convertPin(String pin, String pan,
			String sourcePinSchemeID, String destPinSchemeID);

	public abstract String convertPin(String pin, String pan,
			String sourcePinSchemeID, String destPinSchemeID, String maxPinLen);

	/**
	 * Unlike the four- and five-argument forms, the third argument here is a pin block format and
	 * the key comes last.
	 */
	public abstract String convertPin(String pin, String pan,
			String pinBlockFormat, String zpkFlag, String sourcePinFormat,
			String maxPinLen, String zpk);

	public abstract String convertKeyToLMK(String zmk,
			String key);

	public abstract String convertKeyToLMK(String zmk,
			String key, String schemeID);

	public abstract String convertKeyToLMK(String zmk,
			String key, String schemeID, String flag);

	/**
	 * Takes two separate Strings, byte10 and byte11, where the four-argument form takes a single
	 * flag.
	 */
	public abstract String convertKeyToLMK(String zmk,
			String key, String srcSchemeID, String byte10,
			String byte11);

	public abstract String convertKeyToZMK(String zmk,
			String key);

	public abstract String convertKeyToZMK(String zmk,
			String key, String schemeID);

	public abstract String convertKeyToZMK(String zmk,
			String key, String schemeID, String flag);

	public abstract String convertKeyFrom3DESToSM4(String lmk,
			String cipher);

	/**
	 * HsmManagerProxy forwards only the two-argument forms of genMac919, genMac99, genMacEcb and
	 * genMacEncryptXor.
	 */
	public abstract String genMac919(byte[] data,
			String tak, String keyType);

	public abstract String genMac919(byte[] data,
			String tak);

	public abstract String genMac99(byte[] data,
			String tak, String macKeyType);

	public abstract String genMac99(byte[] data, String tak);

	public abstract String genMacEcb(byte[] data,
			String tak, String macKeyType);

	public abstract String genMacEcb(byte[] data, String mak);

	public abstract String genMacEncryptXor(byte[] data,
			String tak, String macKeyType);

	public abstract String genMacEncryptXor(byte[] data,
			String mak);

	/**
	 * HsmManagerAdapter implements both genMacXor overloads by calling the matching
	 * genMacEncryptXor overload.
	 */
	public abstract String genMacXor(byte[] data,
			String tak, String algorithm);

	public abstract String genMacXor(byte[] data, String mak);
}
