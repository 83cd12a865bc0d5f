/*
 * Gives HsmManager a base implementation in which all but a few operations throw
 * UnsupportedOperationException, so a subclass overrides only the operations it performs. The
 * exceptions are the two track methods, both genMacXor overloads and getDigest. encryptTrack and
 * decryptTrack hex-decode the track, pass one 8-byte window through encryptData or decryptData and
 * hex-encode the result, so they start working once a subclass supplies those two methods.
 * genMacXor likewise depends on a subclass overriding genMacEncryptXor, and getDigest is a helper
 * for subclasses that need a MessageDigest.
 */
package com.lornelix.commons.hsm;

import com.lornelix.commons.crypto.CertificateSubject;
import com.lornelix.commons.crypto.KeyPair;
import com.lornelix.commons.util.HexDump;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HsmManagerAdapter implements HsmManager {

	@Override
	public String convertKeyToLMK(String zmk, String plainText3Des, String schemeID, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertKeyToLMK(String zmk, String plainText3Des, String schemeID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertKeyToLMK(String zmk, String plainText3Des) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertKeyToLMK(String zmk, String plainText3Des, String srcSchemeID, String byte10, String byte11) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertKeyToZMK(String zmk, String plainTextLmk, String schemeID, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertKeyFrom3DESToSM4(String lmk, String cipher) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertKeyToZMK(String zmk, String plainTextLmk, String destSchemeID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertKeyToZMK(String zmk, String plainTextLmk) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertPin(String pin, String pan, String sourcePinSchemeID, String destPinSchemeID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertPin(String pin, String pan, String sourcePinSchemeID, String destPinSchemeID, String maxPinLen) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String convertPin(String pin, String pan, String pinBlockFormat, String zpkFlag, String sourcePinFormat, String maxPinLen, String zpk) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTAK(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTAK(String zmk, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTDK(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTDK(String zmk, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTMK() {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTMK(String keyType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTMK(String zmk, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTPK(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createTPK(String zmk, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map createWorkKeys(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map createWorkKeys(String zmk, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZAK(String zmk) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZAK(String zak, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZEK(String keyType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZEK(String keyType, String algorithim) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZMK(String keyScheme) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZMK(String keyScheme, String algorithim) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZPK(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyInfo createZPK(String key, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] decryptData(String zak, byte[] data, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String decryptPin(String zpk, String pinBlock, String pan) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String decryptPin(String zpk, String pinBlock, String pan, String algorithm) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Mirrors encryptTrack: the hex track becomes bytes, the 8-byte window is replaced by
	 * decryptData's output, and the bytes become hex again with every 'D' turned into '='.
	 * Example: a 37-digit track is padded to 38 digits, which is 19 bytes; pos is 19 - 8 - 1 = 10,
	 * so bytes 10 to 17 are decrypted and byte 18 is left alone.
	 */
	@Override
	public String decryptTrack(String pvk, String encryptedTrack, String flag) {
		// StringUtils.length counts a null track as 0.
		int trackLen = StringUtils.length(encryptedTrack);
		// An odd digit count gets a trailing '0' so the hex decodes into whole bytes; tmp records
		// this so the pad can be cut off afterwards.
		int tmp = trackLen % 2;
		byte[] track = HexDump.toByteArray((tmp != 0) ? (encryptedTrack + "0") : encryptedTrack);
		byte[] encryptedData = new byte[8];
		// the 8 bytes before the last byte of the track are encrypted
		int pos = (track.length - 8) - 1;
		// The track must decode to at least 9 bytes (18 hex digits); shorter input makes pos
		// negative and this copy throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 8; i++) {
			encryptedData[i] = track[pos + i];
		}
		// decryptData throws UnsupportedOperationException in this class, so this method only
		// works in a subclass that overrides it.
		byte[] data = decryptData(pvk, encryptedData, flag);
		// Writes back as many bytes as decryptData returned; 9 bytes fit from pos to the end of
		// the array, so an 8-byte result keeps the last track byte unchanged.
		for (int i = 0; i < data.length; i++) {
			track[pos + i] = data[i];
		}
		String trackOut = HexDump.toHexString(track);
		if (tmp != 0) {
			// Drops the '0' pad added above, for example 38 digits back to 37.
			trackOut = StringUtils.left(trackOut, trackLen);
		}
		// Every 'D' in the output string becomes '=', undoing the swap encryptTrack makes before
		// encoding.
		return trackOut.replace('D', '=');
	}

	@Override
	public byte[] encryptData(String zak, byte[] data, String flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String encryptPin(String zpk, String pin, String pan, String algorithm) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String encryptPin(String zpk, String pin, String pan) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Turns '=' into the hex digit 'D' so the whole track parses as hex, then encrypts the same
	 * window decryptTrack decrypts. Example: 40 digits give 20 bytes, pos is 11, and bytes 11 to
	 * 18 are encrypted.
	 */
	@Override
	public String encryptTrack(String pvk, String plainTrack, String flag) {
		// A null track fails here with NullPointerException before any length is taken.
		plainTrack = plainTrack.replace('=', 'D');
		int trackLen = StringUtils.length(plainTrack);
		int tmp = trackLen % 2;
		byte[] track = HexDump.toByteArray((tmp != 0) ? (plainTrack + "0") : plainTrack);
		byte[] data = new byte[8];
		// the 8 bytes before the last byte of the track are encrypted
		int pos = (track.length - 8) - 1;
		for (int i = 0; i < 8; i++) {
			data[i] = track[pos + i];
		}
		// encryptData throws in this class, so a subclass must override it for this method to
		// work.
		byte[] encryptedData = encryptData(pvk, data, flag);
		for (int i = 0; i < encryptedData.length; i++) {
			track[pos + i] = encryptedData[i];
		}
		String trackOut = HexDump.toHexString(track);
		if (tmp != 0) {
			trackOut = StringUtils.left(trackOut, trackLen);
		}
		// Unlike decryptTrack, the result is returned without turning 'D' back into '='.
		return trackOut;
	}

	@Override
	public String genMac(String data, String mak) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMac(byte[] data, String mak) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verifyMac(String data, String mac, String mak) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verifyMac(byte[] data, byte[] mac, String mak) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMac919(byte[] data, String tak, String keyType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMac919(byte[] data, String tak) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMac99(byte[] data, String tak, String macKeyType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMac99(byte[] data, String tak) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMacEcb(byte[] data, String tak, String macKeyType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMacEcb(byte[] data, String mak) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMacEncryptXor(byte[] data, String tak, String macKeyType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String genMacEncryptXor(byte[] data, String mak) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Both genMacXor overloads call the genMacEncryptXor overload with the same arguments, so a
	 * subclass that overrides genMacEncryptXor gets genMacXor as well.
	 */
	@Override
	public String genMacXor(byte[] data, String tak, String algorithim) {
		return this.genMacEncryptXor(data, tak, algorithim);
	}

	@Override
	public String genMacXor(byte[] data, String mak) {
		return this.genMacEncryptXor(data, mak);
	}

	@Override
	public String getCheckValue(String lmk, String schemeID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCheckValue(String cipher) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyPair generateKeyPair() {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyPair generateKeyPair(int length) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getSelfCertificate(KeyPair keyPair, CertificateSubject subject, String begin, String end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] issuingCertificate(KeyPair signerKeyPair, byte[] signerCertificate, KeyPair keyPair,
			CertificateSubject subject, String begin, String end, int validity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] sign(KeyPair keyPair, byte[] data, String algorithm) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] sign(KeyPair keyPair, byte[] data) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verifySign(KeyPair keyPair, byte[] data, byte[] signature, String algorithm) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verifySign(KeyPair keyPair, byte[] data, byte[] signature) {
		throw new UnsupportedOperationException();
	}

	@Override
	public KeyPair decryptPrivateKey(KeyPair keyPair) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks up a MessageDigest by standard algorithm name, such as SHA-256, and returns a new
	 * instance on each call, so callers need not share one between threads. An unknown name
	 * becomes an unchecked RuntimeException that carries only the original message, without the
	 * exception as its cause.
	 */
	protected MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
