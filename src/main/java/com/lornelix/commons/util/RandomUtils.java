package com.lornelix.commons.util;

import java.security.SecureRandom;

public class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Random upper-case hex of the given number of characters; keys are made from it.
     */
    public static String randomHex(int length) {
        byte[] bytes = new byte[(length + 1) / 2];
        RANDOM.nextBytes(bytes);
        return HexDump.toHexString(bytes).substring(0, length);
    }
}
