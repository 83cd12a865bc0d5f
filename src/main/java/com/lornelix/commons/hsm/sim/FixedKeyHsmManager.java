/*
 * Simulates a key manager whose working keys are fixed hex strings held in fields, so repeated
 * create calls return the same key material until a setter changes it. Each create method converts
 * a fixed key from hex and encrypts it with TripleDES under a protecting key (ZMK, TMK or a
 * decoded key) and under the LMK. It returns both ciphers with the clear key's check value
 * appended. Getters reconvert the fields on every call, so a setter affects the very next call.
 */
package com.lornelix.commons.hsm.sim;

import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

public class FixedKeyHsmManager extends SoftHsmManager {
	protected String lmk = LMK;
	/**
	 * The ZMK starts with the same value as the LMK until setZmk is called.
	 */
	protected String zmk = LMK;
	protected String tmk = "11111111111111112222222222222222";
	protected String pik = "22222222222222223333333333333333";
	protected String mak = "44444444444444445555555555555555";
	protected String tdk = "55555555555555556666666666666666";
	
	public FixedKeyHsmManager() {
		
	}
	
	public FixedKeyHsmManager(String zmkCipher) {
		super(zmkCipher);
	}

	@Override
	protected byte[] getLMK() {
		return HexDump.toByteArray(this.lmk);
	}
	
	@Override
	protected byte[] getZMK() {		
		return HexDump.toByteArray(this.zmk);
	}
	
	private byte[] getTMK() {
		return HexDump.toByteArray(this.tmk);
	}
	
	private byte[] getMAK() {
		// With a TAK length of 16 or less, only the first 16 hex characters of a longer MAK string
		// are used, so the default 32-character value loses its second half; otherwise the whole
		// string is converted.
		if (this.takLen <= 16 && StringUtil.length(this.mak) > 16) {
			return HexDump.toByteArray(this.mak.substring(0, 16));
		}
		else {
			return HexDump.toByteArray(this.mak);
		}	
	}
	
	private byte[] getPIK() {
		return HexDump.toByteArray(this.pik);
	}
	
	private byte[] getTDK() {
		return HexDump.toByteArray(this.tdk);
	}

	public void setLmk(String lmk) {
		this.lmk = lmk;
	}

	public void setZmk(String zmk) {
		this.zmk = zmk;
	}

	public void setTmk(String tmk) {
		this.tmk = tmk;
	}

	public void setPik(String pik) {
		this.pik = pik;
	}

	public void setMak(String mak) {
		this.mak = mak;
	}

	public void setTdk(String tdk) {
		this.tdk = tdk;
	}
	
	@Override
	public KeyInfo createTMK() {
		byte[] tmkByZMK = TripleDES.encode(this.getTMK(), this.getZMK());
		byte[] tmkByLMK = TripleDES.encode(this.getTMK(), this.getLMK());
		String checkValue = this.getCheckValue(this.getTMK());
		String cipherByZMK = HexDump.toHexString(tmkByZMK);
		String cipherByLMK = HexDump.toHexString(tmkByLMK);
		
		KeyInfo keyInfo = new KeyInfo();
		// Each stored value is the hex cipher followed directly by the check value, with no
		// separator.
		keyInfo.setCipherByLMK(cipherByLMK + checkValue);
		keyInfo.setCipherByZMK(cipherByZMK + checkValue);
		return keyInfo;
	}
	
	@Override
	public KeyInfo createTMK(String cipherByLMK) {
		// Unlike the no-argument form, the ZMK-side cipher uses the key recovered from the given
		// LMK cipher by decodeKeyByLMK instead of the ZMK field.
		byte[] tmkByZMK = TripleDES.encode(this.getTMK(), this.decodeKeyByLMK(cipherByLMK));
		byte[] tmkByLMK = TripleDES.encode(this.getTMK(), this.getLMK());
		String checkValue = this.getCheckValue(this.getTMK());
		String cipherByZMK = HexDump.toHexString(tmkByZMK);
		String cipherLMK = HexDump.toHexString(tmkByLMK);
		
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.setCipherByLMK(cipherLMK + checkValue);
		keyInfo.setCipherByZMK(cipherByZMK + checkValue);
		return keyInfo;
	}
	
	@Override
	public KeyInfo createTAK(String cipherByLMK) {
		byte[] mak = this.getMAK();
		// For a TAK length of 16 or less, only the first 8 bytes of the MAK are encrypted, and
		// below both ciphers get the hex of 8 zero bytes appended before the check value.
		if (this.takLen <= 16) {
			byte[] temp = new byte[8];
			System.arraycopy(mak, 0, temp, 0, 8);
			mak = temp;
		}
		byte[] takByTMK = TripleDES.encode(mak, this.getTMK());
		byte[] takByLMK = TripleDES.encode(mak, this.getLMK());
		String  checkValue = this.getCheckValue(mak);
		// This "ZMK" cipher is encrypted under the TMK; createTPK, createTDK and createZAK store
		// their TMK-encrypted ciphers the same way.
		String cipherByZMK = HexDump.toHexString(takByTMK);
		String cipherLMK = HexDump.toHexString(takByLMK);
		
		if (this.takLen <= 16) {
			String zeros = HexDump.toHexString(new byte[8]);
			cipherByZMK += zeros;
			cipherLMK += zeros;
		}
		
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.setCipherByLMK(cipherLMK + checkValue);
		keyInfo.setCipherByZMK(cipherByZMK + checkValue);
		return keyInfo;
	}
	
	@Override
	public KeyInfo createTPK(String cipherByLMK) {
		byte[] pikByTMK = TripleDES.encode(this.getPIK(), this.getTMK());
		byte[] pikByLMK = TripleDES.encode(this.getPIK(), this.getLMK());
		String checkValue = this.getCheckValue(this.getPIK());
		String cipherByZMK = HexDump.toHexString(pikByTMK);
		String cipherByLMK2 = HexDump.toHexString(pikByLMK);
		
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.setCipherByLMK(cipherByLMK2 + checkValue);
		keyInfo.setCipherByZMK(cipherByZMK + checkValue);
		return keyInfo;
	}
	
	@Override
	public KeyInfo createTDK(String cipherByLMK) {
		byte[] tdkByTMK = TripleDES.encode(this.getTDK(), this.getTMK());
		byte[] tdkByLMK = TripleDES.encode(this.getTDK(), this.getLMK());
		String checkValue = this.getCheckValue(this.getTDK());
		String cipherByZMK = HexDump.toHexString(tdkByTMK);
		String cipherByLMK2 = HexDump.toHexString(tdkByLMK);
		
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.setCipherByLMK(cipherByLMK2 + checkValue);
		keyInfo.setCipherByZMK(cipherByZMK + checkValue);
		return keyInfo;
	}
	
	@Override
	public KeyInfo createZAK(String cipherByLMK) {
		// Uses getMAK without createTAK's 8-byte trim or zero padding, so with a TAK length of 16
		// or less the key is the first 16 hex characters of the MAK string.
		byte[] makByTMK = TripleDES.encode(this.getMAK(), this.getTMK());
		byte[] makByLMK = TripleDES.encode(this.getMAK(), this.getLMK());
		String checkValue = this.getCheckValue(this.getMAK());
		String cipherByZMK = HexDump.toHexString(makByTMK);
		String cipherLMK = HexDump.toHexString(makByLMK);
		
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.setCipherByLMK(cipherLMK + checkValue);
		keyInfo.setCipherByZMK(cipherByZMK + checkValue);
		return keyInfo;
	}
	
	/**
	 * Gives the fixed MAK encrypted under the LMK in hex, the fallback key cipher for the MAC
	 * methods below.
	 */
	private String getMakByLMK() {
		return HexDump.toHexString(TripleDES.encode(this.getMAK(), this.getLMK()));
	}
	
	@Override
	public String genMac919(byte[] data, String keyCipher) {
		// A key cipher that StringUtil.isEmpty rejects selects the fixed MAK; any other value goes
		// to the superclass unchanged.
		return super.genMac919(data, StringUtil.isEmpty(keyCipher) ? this.getMakByLMK() : keyCipher);
	}
	
	@Override
	public String genMac99(byte [] data, String keyCipher) {
		return super.genMac99(data, StringUtil.isEmpty(keyCipher) ? this.getMakByLMK() : keyCipher);
	}
	
	@Override
	public String genMacEcb(byte[] data, String keyCipher) {
		return super.genMacEcb(data, StringUtil.isEmpty(keyCipher) ? this.getMakByLMK() : keyCipher);
	}
	
	@Override
	public String genMacEncryptXor(byte[] data, String keyCipher) {
		return super.genMacEncryptXor(data, StringUtil.isEmpty(keyCipher) ? this.getMakByLMK() : keyCipher);
	}
}
