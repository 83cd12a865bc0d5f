/*
 * Replaces SoftHsmManager's random key generation with fixed hex keys held in fields, so repeated
 * calls give the same key material. Each getter parses its hex field on every call, so a setter
 * takes effect on the next create call. Each create method returns a KeyInfo holding the key
 * encrypted under the LMK and, for the ZMK-side cipher, encrypted under a wrapping key with the
 * check value appended. The parent's createZMK, createZAK, createZPK and createZEK call these
 * overrides, so they also return the fixed keys.
 */
package com.lornelix.commons.hsm.sm4;

import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.HexDump;

public class FixedKeyHsmManager extends SoftHsmManager
{
    /**
     * Copied from the static LMK when the object is built, so a later change to
     * SoftHsmManager.LMK, such as the one SoftHsmManagerInitializer makes, does not reach an
     * existing instance.
     */
    protected String lmk = LMK;
    protected String zmk = LMK;
    /**
     * The setters store any string as given; it is parsed into bytes only when the matching getter
     * runs.
     */
    protected String tmk = "11111111111111110000000000000000";
    protected String pik = "22222222222222223333333333333333";
    protected String mak = "33333333333333334444444444444444";
    protected String tdk = "44444444444444445555555555555555";

    public FixedKeyHsmManager()
    {
    }

    public FixedKeyHsmManager(String zmkByLMK)
    {
        super(zmkByLMK);
    }

    @Override
    protected byte[] getLMK()
    {
        return HexDump.toByteArray(this.lmk);
    }

    @Override
    protected byte[] getZMK()
    {
        return HexDump.toByteArray(this.zmk);
    }

    private byte[] getTMK()
    {
        return HexDump.toByteArray(this.tmk);
    }

    private byte[] getMAK()
    {
        return HexDump.toByteArray(this.mak);
    }

    private byte[] getPIK()
    {
        return HexDump.toByteArray(this.pik);
    }

    private byte[] getTDK()
    {
        return HexDump.toByteArray(this.tdk);
    }

    public void setLmk(String lmk)
    {
        this.lmk = lmk;
    }

    public void setZmk(String zmk)
    {
        this.zmk = zmk;
    }

    public void setTmk(String tmk)
    {
        this.tmk = tmk;
    }

    public void setPik(String pik)
    {
        this.pik = pik;
    }

    public void setMak(String mak)
    {
        this.mak = mak;
    }

    public void setTdk(String tdk)
    {
        this.tdk = tdk;
    }

    @Override
    public KeyInfo createTAK(String keyByLMK)
    {

        // The key is the fixed mak, and its ZMK-side cipher is made under the tmk field rather
        // than under a key decrypted from keyByLMK as in the parent.
        byte[] keyByte = this.getMAK();
        byte[] keyByZmk = SM4.encode(keyByte, this.getTMK());
        byte[] keyByLmk = SM4.encode(keyByte, this.getLMK());
        String checkValue = this.getCheckValue(keyByte);
        String keyByZmkHex = HexDump.toHexString(keyByZmk);
        String keyByLmkHex = HexDump.toHexString(keyByLmk);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCipherByLMK(keyByLmkHex);
        // The 16-hex-digit check value follows the cipher, so a caller splits cipherByZMK at its
        // last 16 characters.
        keyInfo.setCipherByZMK(keyByZmkHex + checkValue);
        return keyInfo;
    }

    @Override
    public KeyInfo createTMK()
    {
        byte[] keyByte = this.getTMK();
        // getZMK resolves to this class's override, so the TMK is wrapped under the zmk field in
        // plain form.
        byte[] keyByZmk = SM4.encode(keyByte, this.getZMK());
        byte[] keyByLmk = SM4.encode(keyByte, this.getLMK());
        String checkValue = this.getCheckValue(keyByte);
        String keyByZmkHex = HexDump.toHexString(keyByZmk);
        String keyByLmkHex = HexDump.toHexString(keyByLmk);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCipherByLMK(keyByLmkHex);
        keyInfo.setCipherByZMK(keyByZmkHex + checkValue);
        return keyInfo;
    }

    @Override
    public KeyInfo createTMK(String keyByLMK)
    {
        byte[] keyByte = this.getTMK();
        // Only this overload takes its wrapping key from the argument, decrypting it under the
        // LMK.
        byte[] keyByZmk = SM4.encode(keyByte, this.decodeKeyByLMK(keyByLMK));
        byte[] keyByLmk = SM4.encode(keyByte, this.getLMK());
        String checkValue = this.getCheckValue(keyByte);
        String keyByZmkHex = HexDump.toHexString(keyByZmk);
        String keyByLmkHex = HexDump.toHexString(keyByLmk);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCipherByLMK(keyByLmkHex);
        keyInfo.setCipherByZMK(keyByZmkHex + checkValue);
        return keyInfo;
    }


    @Override
    public KeyInfo createTPK(String keyByLMK)
    {
        byte[] keyByte = this.getPIK();
        byte[] keyByZmk = SM4.encode(keyByte, this.getTMK());
        byte[] keyByLmk = SM4.encode(keyByte, this.getLMK());
        String checkValue = this.getCheckValue(keyByte);
        String keyByZmkHex = HexDump.toHexString(keyByZmk);
        String keyByLmkHex = HexDump.toHexString(keyByLmk);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCipherByLMK(keyByLmkHex);
        keyInfo.setCipherByZMK(keyByZmkHex + checkValue);
        return keyInfo;
    }


    @Override
    public KeyInfo createTDK(String keyByLMK)
    {
        byte[] keyByte = this.getTDK();
        // The data key is also wrapped under the tmk field, and the parent's createZEK reaches
        // this method too.
        byte[] keyByZmk = SM4.encode(keyByte, this.getTMK());
        byte[] keyByLmk = SM4.encode(keyByte, this.getLMK());
        String checkValue = this.getCheckValue(keyByte);
        String keyByZmkHex = HexDump.toHexString(keyByZmk);
        String keyByLmkHex = HexDump.toHexString(keyByLmk);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCipherByLMK(keyByLmkHex);
        keyInfo.setCipherByZMK(keyByZmkHex + checkValue);
        return keyInfo;
    }
}
