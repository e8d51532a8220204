/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.revocationlist;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The external module's revoked issuer certificates (RID, CA key index, serial number), kept in
 * memory and shared by every instance.
 */
public class ExternalRevocationListModule {
    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();

    private static String key(byte[] rid, byte index, byte[] serialNumber) {
        return Arrays.toString(rid) + "/" + index + "/" + Arrays.toString(serialNumber);
    }

    public void updateRevocationList(byte[] rid, byte index, byte[] serialNumber) {
        REVOKED.add(key(rid, index, serialNumber));
    }

    public boolean checkRevocationList(byte[] rid, byte index, byte[] serialNumber) {
        return REVOKED.contains(key(rid, index, serialNumber));
    }

    public void removeRevocationList(byte[] rid, byte index, byte[] serialNumber) {
        REVOKED.remove(key(rid, index, serialNumber));
    }

    public void removeAllRevocationList() {
        REVOKED.clear();
    }
}
