/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.exceptionlist;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The external module's exception list: PANs (ASCII digits; the zero bytes that pad a fixed-size
 * PAN buffer are ignored) with their sequence numbers, kept in memory and shared by every instance.
 */
public class ExternalExceptionListModule {
    private static final Set<String> LISTED = ConcurrentHashMap.newKeySet();

    private static String key(byte[] pan, byte sequence) {
        return new String(pan, StandardCharsets.ISO_8859_1).replaceAll("\\x00+$", "") + "/" + sequence;
    }

    public void updateExceptionList(byte[] pan, byte sequence) {
        LISTED.add(key(pan, sequence));
    }

    public boolean checkExceptionList(byte[] pan, byte sequence) {
        return LISTED.contains(key(pan, sequence));
    }

    public void removeExceptionList(byte[] pan, byte sequence) {
        LISTED.remove(key(pan, sequence));
    }

    public void removeAllExceptionList() {
        LISTED.clear();
    }
}
