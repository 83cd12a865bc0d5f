/*
 * Shows that an HsmManagerProxy subclass hands each call to the manager returned by getProxy, here
 * a SoftHsmManager. It also shows that HsmManagerAdapter throws UnsupportedOperationException.
 */
package com.lornelix.commons.hsm;

import static org.junit.Assert.*;

import com.lornelix.commons.hsm.sim.SoftHsmManager;

import org.junit.Test;

public class HsmManagerProxyTest {

    @Test
    public void proxyForwardsToItsDelegateAndAdapterRefusesTheRest() {
        final SoftHsmManager target = new SoftHsmManager();
        HsmManagerProxy proxy = new HsmManagerProxy() {
            @Override
            protected HsmManager getProxy() {
                return target;
            }
        };
        // The keys come from target through the proxy, so values from the proxy and from target
        // can be mixed freely.
        String tmk = proxy.createTMK().getCipherByLMK();
        String zpk = proxy.createZPK(tmk).getCipherByLMK();
        String block = proxy.encryptPin(zpk, "4321", "6222020200112233445");
        assertEquals("4321", target.decryptPin(zpk, block, "6222020200112233445"));
        String zak = target.createZAK(tmk).getCipherByLMK();
        // genMacXor on the proxy is expected to give the same MAC as genMacEncryptXor on the
        // target.
        assertEquals(target.genMacEncryptXor("data".getBytes(), zak), proxy.genMacXor("data".getBytes(), zak));
        try {
            new HsmManagerAdapter().createTMK();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
