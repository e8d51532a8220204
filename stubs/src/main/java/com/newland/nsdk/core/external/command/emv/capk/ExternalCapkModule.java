/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.capk;

import com.newland.nsdk.core.api.common.emv.EMVErrorCode;
import com.newland.nsdk.core.api.common.exception.NSDKException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The external module's CA public keys, found by RID and index, kept in memory and shared by
 * every instance; a key loaded with the same RID and index replaces the one before.
 */
public class ExternalCapkModule {
    private static final Map<String, ExtCapkEntry> KEYS = Collections.synchronizedMap(new LinkedHashMap<String, ExtCapkEntry>());

    private static String key(byte[] rid, int index) {
        return Arrays.toString(rid) + "/" + index;
    }

    public void loadCAPK(ExtCapkEntry entry) {
        KEYS.put(key(entry.getRid(), entry.getIndex()), entry);
    }

    public ExtCapkEntry getCAPK(byte[] rid, int index) throws NSDKException {
        ExtCapkEntry entry = KEYS.get(key(rid, index));
        if (entry == null) {
            throw new NSDKException(EMVErrorCode.EMV_ERR_NOT_FOUND, "no such CA key");
        }
        return entry;
    }

    public void removeCAPK(byte[] rid, int index) {
        KEYS.remove(key(rid, index));
    }

    public void removeAllCAPK() {
        KEYS.clear();
    }

    public ArrayList<ExtCapkEntry> getCAPKList() {
        synchronized (KEYS) {
            return new ArrayList<ExtCapkEntry>(KEYS.values());
        }
    }
}
