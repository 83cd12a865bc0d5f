/*
 * Performs SM4 key management, PIN, MAC, track and data operations in software. Each working key
 * arrives as hex encrypted under the LMK; decodeKeyByLMK turns it into raw bytes, the operation
 * runs, and the result leaves as hex, either re-encrypted under the LMK or wrapped under another
 * key with a check value appended. The LMK is read from a static field on each call, so a change
 * made by SoftHsmManagerInitializer reaches every instance afterwards. Subclasses change behaviour
 * by overriding getLMK, getZMK and the create methods.
 */
package com.lornelix.commons.hsm.sm4;

import java.security.SecureRandom;

import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.crypto.SM4Utils;
import com.lornelix.commons.hsm.HsmManagerAdapter;
import com.lornelix.commons.hsm.KeyInfo;
import com.lornelix.commons.util.ArrayUtil;
import com.lornelix.commons.util.HexDump;

public class SoftHsmManager extends HsmManagerAdapter
{
    // 指定LMK
    protected static String LMK = "11111111111111112222222222222222";
    // 默认LMK
    protected static final String LMK_DEFAULT = "11111111111111112222222222222222";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Hex of the ZMK encrypted under the LMK; getZMK decrypts it again on each call instead of
     * caching it.
     */
    protected final String zmkByLMK;

    public SoftHsmManager()
    {
        // With no argument the LMK hex itself is taken as the encrypted ZMK, so getZMK yields the
        // LMK decrypted under itself.
        this(LMK);
    }

    public SoftHsmManager(String zmkByLMK)
    {
        this.zmkByLMK = zmkByLMK;
    }

    protected byte[] getLMK()
    {
        return HexDump.toByteArray(LMK);
    }

    protected byte[] getZMK()
    {
        return this.decodeKeyByLMK(zmkByLMK);
    }

    protected String getCheckValue(byte[] key)
    {
        // Encrypts a 16-byte zero block under the key and keeps the first 16 hex digits, i.e. the
        // first 8 bytes of the cipher; the create and convert methods share this routine, so their
        // check values match.
        return HexDump.toHexString(SM4.encode(new byte[16], key)).substring(0, 16);
    }

    protected byte[] decodeKeyByLMK(String keyByLMK)
    {
        // The LMK is fetched at call time, so the input must have been encrypted under the LMK in
        // force now.
        byte[] data = HexDump.toByteArray(keyByLMK);
        byte[] lmk = this.getLMK();
        return SM4.decode(data, lmk);
    }

    protected byte[] decodeKeyByZMK(String keyByZMK)
    {
        byte[] data = HexDump.toByteArray(keyByZMK);
        byte[] zmk = this.getZMK();
        return SM4.decode(data, zmk);
    }

    // 生成16字节随机密钥
    private static byte[] randomKey()
    {
        byte[] key = new byte[16];
        // SecureRandom fills all 16 bytes, giving a 128-bit SM4 key.
        RANDOM.nextBytes(key);
        return key;
    }

    @Override
    public String convertKeyToLMK(String sourceKeyByLMK, String targetKeyByZMK, String targetKeyCheckValue)
    {
        // The source key is recovered from LMK protection first and then used to unwrap the target
        // key, which is re-encrypted under the LMK.
        byte[] sourceKey = decodeKeyByLMK(sourceKeyByLMK);
        byte[] targetKey = SM4.decode(HexDump.toByteArray(targetKeyByZMK), sourceKey);
        byte[] targetKeyByLMKData = SM4.encode(targetKey, this.getLMK());
        //checkValue
        String checkValue = this.getCheckValue(targetKey);
        // The result is the LMK cipher hex followed by a check value computed from the unwrapped
        // key.
        return HexDump.toHexString(targetKeyByLMKData) + checkValue;
    }

    @Override
    public String convertKeyToZMK(String sourceKeyByLMK, String targetKeyByLMK, String checkValue)
    {
        // The reverse of convertKeyToLMK: the target key leaves LMK protection and is wrapped
        // under the key held in sourceKeyByLMK, with a freshly computed check value appended.
        byte[] targetKey = SM4.decode(HexDump.toByteArray(targetKeyByLMK), this.getLMK());
        byte[] targetKeyByZMKData = SM4.encode(targetKey, this.decodeKeyByLMK(sourceKeyByLMK));
        //checkValue
        String localCheckValue = this.getCheckValue(targetKey);
        return HexDump.toHexString(targetKeyByZMKData) + localCheckValue;
    }

    @Override
    public String convertPin(String sourcePinKeyByLMK, String targetPinKeyByLMK, String pinBlock, String account)
    {
        byte[] sourceKey = SM4.decode(HexDump.toByteArray(sourcePinKeyByLMK), this.getLMK());
        byte[] targetKey = SM4.decode(HexDump.toByteArray(targetPinKeyByLMK), this.getLMK());

        // The block is decrypted with the source key and the account, and the PIN is re-encrypted
        // with the target key, all in one expression.
        pinBlock = HexDump.toHexString(SM4Utils.encodePin(SM4Utils.decodePin(HexDump.toByteArray(pinBlock), account, sourceKey), account, targetKey));
        return pinBlock;
    }


    @Override
    public String convertPin(String sourcePinKeyByLMK, String targetPinKeyByLMK, String pinBlock, String oldAccount, String account)
    {
        byte[] sourceKey = SM4.decode(HexDump.toByteArray(sourcePinKeyByLMK), this.getLMK());
        byte[] targetKey = SM4.decode(HexDump.toByteArray(targetPinKeyByLMK), this.getLMK());
        // Decoding uses oldAccount and encoding uses account, so the PIN block moves to the new
        // account number.
        pinBlock = HexDump.toHexString(SM4Utils.encodePin(SM4Utils.decodePin(HexDump.toByteArray(pinBlock), oldAccount, sourceKey), account, targetKey));

        return pinBlock;
    }

    @Override
    public KeyInfo createTAK(String keyByLMK)
    {
        // Each call makes a fresh random key, and its ZMK-side cipher is made under the key
        // decrypted from keyByLMK.
        byte[] keyByte = randomKey();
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
    public KeyInfo createTMK()
    {
        byte[] keyByte = randomKey();
        // This overload wraps under the instance ZMK; the other create methods wrap under the key
        // passed in.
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
        byte[] keyByte = randomKey();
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
        byte[] keyByte = randomKey();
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
    public KeyInfo createTDK(String keyByLMK)
    {
        byte[] keyByte = randomKey();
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
    public KeyInfo createZMK(String keyByLMK)
    {
        // The zone-key creators delegate to the terminal-key ones, so a subclass that overrides
        // createTMK, createTAK, createTPK or createTDK also changes these.
        return this.createTMK(keyByLMK);
    }

    @Override
    public KeyInfo createZAK(String keyByLMK)
    {
        return this.createTAK(keyByLMK);
    }

    @Override
    public KeyInfo createZPK(String keyByLMK)
    {
        return this.createTPK(keyByLMK);
    }

    @Override
    public KeyInfo createZEK(String keyByLMK)
    {
        return this.createTDK(keyByLMK);
    }

    @Override
    public String decryptPin(String pinKey, String pinBlock, String account)
    {
        byte[] pinKeyData = this.decodeKeyByLMK(pinKey);
        return SM4Utils.decodePin(HexDump.toByteArray(pinBlock), account, pinKeyData);
    }

    @Override
    public String encryptPin(String pinKey, String plainPin, String account)
    {
        return HexDump.toHexString(SM4Utils.encodePin(plainPin, account, this.decodeKeyByLMK(pinKey)));
    }

    @Override
    public String genMac(String data, String macKeyByLMK)
    {
        return this.genMac(HexDump.toByteArray(data), macKeyByLMK);
    }

    @Override
    public String genMac(byte[] data, String macKeyByLMK)
    {
        return this.genMacEcb(data, macKeyByLMK);
    }

    @Override
    public String genMac919(byte[] data, String macKeyByLMK)
    {
        // Always throws, as does genMac99; the MAC forms offered here are genMacEcb and
        // genMacEncryptXor.
        throw new UnsupportedOperationException();
    }

    @Override
    public String genMac99(byte[] data, String macKeyByLMK)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String genMacEcb(byte[] data, String macKeyByLMK)
    {
        return HexDump.toHexString(SM4Utils.mac(data, this.decodeKeyByLMK(macKeyByLMK)));
    }

    @Override
    public String genMacEncryptXor(byte[] data, String macKeyByLMK)
    {
        byte[] macKeyData = this.decodeKeyByLMK(macKeyByLMK);
        byte[] xor = ArrayUtil.xorPer16Bytes(data);
        // The first 16 hex digits (8 bytes) of the encrypted block form the MAC.
        return HexDump.toHexString(SM4.encode(xor, macKeyData)).substring(0, 16);
    }

    @Override
    public String getCheckValue(String keyByZMK)
    {
        // Unlike the byte[] overload, this one takes a key encrypted under the ZMK, decrypts it
        // with getZMK and returns the check value of the plain key.
        return this.getCheckValue(this.decodeKeyByZMK(keyByZMK));
    }

    @Override
    public byte[] decryptData(String keyByLMK, byte[] data, String model)
    {
        byte[] key = this.decodeKeyByLMK(keyByLMK);
        return SM4.decode(data, key);
    }

    @Override
    public byte[] encryptData(String keyByLMK, byte[] data, String model)
    {
        byte[] key = this.decodeKeyByLMK(keyByLMK);
        return SM4.encode(data, key);
    }

    @Override
    public String decryptTrack(String track2KeyByLMK, String cipherTrackData, String atc)
    {
        byte[] key = this.decodeKeyByLMK(track2KeyByLMK);
        // The track key leaves LMK protection first; the track text itself is decoded by
        // SM4Utils.decodeTrack.
        return SM4Utils.decodeTrack(cipherTrackData, key);
    }

    @Override
    public String encryptTrack(String track2KeyByLMK, String plainTrackData, String atc)
    {
        byte[] key = this.decodeKeyByLMK(track2KeyByLMK);
        return SM4Utils.encodeTrack(plainTrackData, key);
    }
}
