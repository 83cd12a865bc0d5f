package com.lornelix.commons.util;

import java.util.UUID;

public class JUUID {

    /**
     * A random UUID as 32 hex characters without dashes.
     */
    public static String randomStringUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
