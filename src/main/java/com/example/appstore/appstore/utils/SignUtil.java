/*
 * Builds a request signature from the client secret followed by the hex output of
 * StringUtil.encrypt, which takes the data keyed with the timestamp as text. That string is hashed
 * once with SHA-256 over its UTF-8 bytes and returned as hex through Utils.byteArrayToHexStr.
 */
package com.example.appstore.appstore.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtil {
    /**
     * 普通签名
     */
    public static String sign(String data, long timestamp, String clientSecret) {
        String signSource = String.format("%s%s",
                clientSecret, StringUtil.encrypt(data, String.valueOf(timestamp), ""));
        // hex编码的摘要一次
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ignore) {
        }
        try {
            digest.update(signSource.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ignore) {
        }
        return Utils.byteArrayToHexStr(digest.digest());
    }
}
