/*
 * Turns HsmManagerAdapter into a forwarding wrapper: each overridden method passes its arguments
 * unchanged to the HsmManager returned by getProxy and returns that result. getProxy is called
 * afresh on every call, so a subclass may return one fixed delegate or choose one per call.
 * Overloads not overridden here keep the adapter's behaviour: most throw
 * UnsupportedOperationException, and genMacXor reaches the delegate only through the two-argument
 * genMacEncryptXor forwarded below.
 */
package com.lornelix.commons.hsm;

import java.util.Map;

public abstract class HsmManagerProxy extends HsmManagerAdapter {

	@Override
	public String convertKeyToLMK(String zmk, String plainText3Des, String flag) {
		return getProxy().convertKeyToLMK(zmk, plainText3Des, flag);
	}

	@Override
	public String convertKeyToZMK(String lmk, String plainText3Des, String schemeID) {
		return getProxy().convertKeyToZMK(lmk, plainText3Des, schemeID);
	}

	@Override
	public String convertPin(String pin, String pan, String sourcePinSchemeID, String destPinSchemeID) {
		return getProxy().convertPin(pin, pan, sourcePinSchemeID, destPinSchemeID);
	}

	@Override
	public KeyInfo createTMK() {
		return getProxy().createTMK();
	}

	@Override
	public KeyInfo createTMK(String keyScheme) {
		return getProxy().createTMK(keyScheme);
	}

	@Override
	public KeyInfo createTAK(String lmk) {
		return getProxy().createTAK(lmk);
	}

	@Override
	public KeyInfo createTPK(String lmk) {
		return getProxy().createTPK(lmk);
	}

	@Override
	public KeyInfo createTDK(String lmk) {
		return getProxy().createTDK(lmk);
	}

	@Override
	public Map createWorkKeys(String lmk) {
		return getProxy().createWorkKeys(lmk);
	}

	@Override
	public KeyInfo createZMK(String lmk) {
		return getProxy().createZMK(lmk);
	}

	@Override
	public KeyInfo createZAK(String zmk) {
		return getProxy().createZAK(zmk);
	}

	@Override
	public KeyInfo createZPK(String zmk) {
		return getProxy().createZPK(zmk);
	}

	@Override
	public KeyInfo createZEK(String zmk) {
		return getProxy().createZEK(zmk);
	}

	@Override
	public byte[] decryptData(String zak, byte[] data, String flag) {
		return getProxy().decryptData(zak, data, flag);
	}

	@Override
	public byte[] encryptData(String zak, byte[] data, String flag) {
		return getProxy().encryptData(zak, data, flag);
	}

	@Override
	public String decryptPin(String zpk, String pinBlock, String pan) {
		return getProxy().decryptPin(zpk, pinBlock, pan);
	}

	@Override
	public String encryptPin(String zpk, String pin, String pan) {
		return getProxy().encryptPin(zpk, pin, pan);
	}

	/**
	 * Forwards the whole track operation, so the adapter's hex-window logic is bypassed and the
	 * delegate's own decryptTrack and encryptTrack apply.
	 */
	@Override
	public String decryptTrack(String pvk, String data, String flag) {
		return getProxy().decryptTrack(pvk, data, flag);
	}

	@Override
	public String encryptTrack(String pvk, String data, String flag) {
		return getProxy().encryptTrack(pvk, data, flag);
	}

	@Override
	public String genMac(String data, String mak) {
		return getProxy().genMac(data, mak);
	}

	@Override
	public String genMac(byte[] data, String mak) {
		return getProxy().genMac(data, mak);
	}

	@Override
	public boolean verifyMac(String data, String mac, String mak) {
		return getProxy().verifyMac(data, mac, mak);
	}

	@Override
	public boolean verifyMac(byte[] data, byte[] mac, String mak) {
		return getProxy().verifyMac(data, mac, mak);
	}

	/**
	 * Only the two-argument MAC forms are forwarded; the forms taking a key type throw
	 * UnsupportedOperationException unless a subclass overrides them.
	 */
	@Override
	public String genMac919(byte[] data, String tak) {
		return getProxy().genMac919(data, tak);
	}

	@Override
	public String genMac99(byte[] data, String tak) {
		return getProxy().genMac99(data, tak);
	}

	@Override
	public String genMacEncryptXor(byte[] data, String tak) {
		return getProxy().genMacEncryptXor(data, tak);
	}

	@Override
	public String genMacEcb(byte[] data, String tak) {
		return getProxy().genMacEcb(data, tak);
	}

	@Override
	public String getCheckValue(String key) {
		return getProxy().getCheckValue(key);
	}

	/**
	 * Must return a non-null HsmManager on every call; a null result makes each forwarding method
	 * throw NullPointerException.
	 */
	protected abstract HsmManager getProxy();
}
