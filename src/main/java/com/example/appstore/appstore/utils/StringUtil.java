/*
 * Extends a library StringUtil and adds encrypt. encrypt passes the data and both keys through the
 * inherited addRightSpace with length 50. It then XORs the data's UTF-8 bytes with the first key's
 * bytes and then the second key's, and hex-encodes the result with the inherited hexDump.
 */
package com.example.appstore.appstore.utils;

import java.io.UnsupportedEncodingException;

public class StringUtil extends com.lornelix.commons.util.StringUtil {
    public static String encrypt(String data1, String keyChar1,
                                 String keyChar2) {
        byte[] dataStr, key2, key1;
        key1 = null;
        key2 = null;
        dataStr = null;
        try {
            dataStr = addRightSpace(data1, 50).getBytes(
                    "UTF-8");
            key1 = addRightSpace(keyChar1, 50).getBytes(
                    "UTF-8");
            key2 = addRightSpace(keyChar2, 50).getBytes(
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        }
        // The first loop needs key1 to be at least as long as dataStr, and the second needs
        // dataStr to be at least as long as key2.
        for (int i = 0; i < dataStr.length; i++) {
            dataStr[i] = (byte) (dataStr[i] ^ key1[i]);
        }
        for (int j = 0; j < key2.length; j++) {
            dataStr[j] = (byte) (dataStr[j] ^ key2[j]);
        }
        return hexDump(dataStr);
    }
}
