/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.internal;

import com.newland.nsdk.core.api.common.Module;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.beeper.Beeper;
import com.newland.nsdk.core.api.internal.crypto.Crypto;
import com.newland.nsdk.core.api.internal.led.LED;
import com.newland.nsdk.core.internal.cardreader.CardReaderImpl;
import com.newland.nsdk.core.internal.emvl2.EMVL2ServiceImpl;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the device modules by name: EMV_L2_SERVICE, CARD_READER, LED, BEEPER and CRYPTO.
 * The LED and the beeper print what they would show or sound.
 */
public class NSDKModuleManagerImpl {
    private static NSDKModuleManagerImpl instance;
    private final Map<String, Module> modules = new HashMap<String, Module>();

    private NSDKModuleManagerImpl() {
        modules.put("EMV_L2_SERVICE", new EMVL2ServiceImpl());
        modules.put("CARD_READER", new CardReaderImpl());
        modules.put("LED", (LED) (colors, state) -> System.out.println("LED " + Arrays.toString(colors) + " " + state));
        modules.put("BEEPER", (Beeper) (frequency, durationMs) -> System.out.println("BEEP " + frequency + " Hz " + durationMs + " ms"));
        modules.put("CRYPTO", (Crypto) length -> {
            byte[] random = new byte[length];
            new SecureRandom().nextBytes(random);
            return random;
        });
    }

    public static synchronized NSDKModuleManagerImpl getInstance() {
        if (instance == null) {
            instance = new NSDKModuleManagerImpl();
        }
        return instance;
    }

    public void init() throws NSDKException {
    }

    /** The module of that name, or null. */
    public Module getModule(String name) {
        return modules.get(name);
    }
}
