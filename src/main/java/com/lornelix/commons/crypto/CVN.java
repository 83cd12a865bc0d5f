/*
 * Derives a 3-digit verification value from the PAN, expiry date and service code. These are
 * joined, padded to 32 hex characters and split into two 8-byte blocks, which are chained through
 * DES. The result goes through decrypt and encrypt steps, and its hex form is mapped to digits.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

/**
 * 信用卡验证码生成算法
 * 
 */
public final class CVN {
    /**
     * 产生CVN
     * 
     * @param pan 卡号
     * @param expirationDate 有效期
     * @param serviceCode 服务代码
     */
    public static String genCVN(String pan, String expirationDate, String serviceCode, String singleDesKey,
            String modulateKey) {
        return genCVN(pan, expirationDate, serviceCode, HexDump.toByteArray(singleDesKey),
                HexDump.toByteArray(modulateKey));
    }
    
    /**
     * 产生CVN
     * 
     * @param pan 卡号
     * @param expirationDate 有效期
     * @param serviceCode 服务代码
     */
    public static String genCVN(String pan, String expirationDate, String serviceCode, byte[] singleDesKey,
            byte[] modulateKey) {
        return genCVN(pan + expirationDate + serviceCode, singleDesKey, modulateKey);
    }
    
    /**
     * 产生CVN
     * 
     */
    public static String genCVN(String uchData, byte[] singleDesKey, byte[] modulateKey) {
        
        if (uchData == null) {
            uchData = "";
        }
        
        // The substrings below need at least 32 characters.
        uchData = StringUtil.rightPad0ToBytes(uchData, 32);
        byte[] data1 = HexDump.toByteArray(uchData.substring(0, 16));
        byte[] data2 = HexDump.toByteArray(uchData.substring(16, 32));
        // The first block is encrypted and then XORed into the second, so both halves of the input
        // affect the result.
        byte[] tData = DES.encode(data1, singleDesKey);
        byte[] xData = new byte[8];
        for (int i = 0; i < xData.length; i++) {
            xData[i] = (byte) (tData[i] ^ data2[i]);
        }
        tData = DES.encode(xData, singleDesKey);
        // Decrypts under modulateKey and re-encrypts under singleDesKey before the digits are
        // taken.
        tData = DES.decode(tData, modulateKey);
        tData = DES.encode(tData, singleDesKey);
        String verifyResult = HexDump.toHexString(tData);
        StringBuffer verifyResult1 = new StringBuffer();
        // 首先取出0-9
        for (int i = 0; i < verifyResult.length(); i++) {
            char charAt = verifyResult.charAt(i);
            if (charAt >= '0' && charAt <= '9') {
                verifyResult1.append(charAt);
            }
        }
        // 取不足0-9的补齐
        for (int j = 0; j < verifyResult.length(); j++) {
            char ch = verifyResult.charAt(j);
            if (ch >= '0' && ch <= '9')
                continue;
            int tmpInt = 'A';
            ch = Character.toUpperCase(ch);
            int tmpInt2 = ch - tmpInt;
            verifyResult1.append(Integer.toString(tmpInt2));
        }
        // Sixteen hex characters always yield at least 16 digits, so the first 3 are always
        // present.
        return verifyResult1.substring(0, 3);
    }
}
