/*
 * Replaces the shared static LMK with a 32-hex-digit cipher decrypted under the built-in KEK, and
 * refuses to run a second time.
 */
package com.lornelix.commons.hsm.sm4;

import com.lornelix.commons.crypto.SM4;
import com.lornelix.commons.util.HexDump;
import com.lornelix.commons.util.StringUtil;

public class SoftHsmManagerInitializer extends SoftHsmManager
{
    private static final String KEK = "B73E2DAF460AAA804AD2291596D2FC02";

    public SoftHsmManagerInitializer(String lmk)
    {
        if (!LMK_DEFAULT.equals(LMK))
        {
            throw new IllegalStateException("请勿重复执行");
        }

        if (!StringUtil.isHexDump(lmk, 32))
        {
            throw new IllegalArgumentException("LMK格式错");
        }

        // 解密主密钥
        byte[] kek = HexDump.toByteArray(KEK);
        // Writes the static field, so every SoftHsmManager that reads LMK afterwards uses the new
        // key, while this instance's zmkByLMK keeps the old default.
        LMK = HexDump.toHexString(SM4.decode(HexDump.toByteArray(lmk), kek));
    }
}
