/*
 * Replaces the shared LMK once, before use: the supplied 32-hex-digit value is TripleDES-decrypted
 * under a fixed KEK, and the result becomes the LMK for every instance.
 */
package com.lornelix.commons.hsm.sim;

import com.lornelix.commons.crypto.TripleDES;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

public class SoftHsmManagerInitializer extends SoftHsmManager {

    private static final String KEK = "B73E2DAF460AAA804AD2291596D2FC02";

    public SoftHsmManagerInitializer(String kmk) {
        // LMK still equals LMK_DEFAULT only before the first successful run, so a second
        // construction throws.
        if (!LMK_DEFAULT.equals(LMK)) {
            throw new IllegalStateException("请勿重复执行");
        }
        if (!StringUtil.isHexDump(kmk, 32)) {
            throw new IllegalArgumentException("LMK格式错");
        }

        byte[] kek = HexDump.toByteArray(KEK);
        // The implicit super() has already run, so this object's zmkByLMK is the previous LMK
        // string.
        LMK = HexDump.toHexString(TripleDES.decode(HexDump.toByteArray(kmk), kek));
    }
}
