/*
 * Thin wrapper that passes certificate revocation entries, identified by RID, key index and serial
 * number, to native storage through jniLoadCRL, with mode 0 update, 1 lookup, 2 remove or 3 flush.
 */
package com.newland.sdk.emvl3.internal.configuration;

import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.internal.configuration.CertRevocation;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;

public class CertRevocationImpl implements CertRevocation {
    /**
     * The entry goes to native code without any Java-side check, and the native code is returned
     * as is.
     */
    public int load(CRLEntry data) {
        int result = EmvConfigUtils.jniLoadCRL(data, 0);
        LoggerUtils.d("111 jniLoadCRL->CONFIG_UPT, ret=" + result);
        return result;
    }

    public Boolean isExist(byte[] rid, int publicKeyIndex, byte[] csn) {
        CRLEntry data = new CRLEntry();
        data.setRid(rid);
        data.setIndex(publicKeyIndex);
        // A null serial leaves csn unset on the fresh entry instead of setting it to null.
        if (csn != null) {
            data.setCsn(csn);
        }

        int result = EmvConfigUtils.jniLoadCRL(data, 1);
        LoggerUtils.d("111 jniLoadCRL->CONFIG_GET, ret=" + result);
        // Negative codes mean not found; zero and any positive code count as revoked, so the boxed
        // result is never null.
        if (result < 0) {
            return false;
        }
        return true;
    }

    public boolean remove(byte[] rid, int publicKeyIndex, byte[] csn) {
        CRLEntry data = new CRLEntry();
        data.setRid(rid);
        data.setIndex(publicKeyIndex);
        if (csn != null) {
            data.setCsn(csn);
        }
        int result = EmvConfigUtils.jniLoadCRL(data, 2);
        LoggerUtils.d("111 jniLoadCRL->CONFIG_RMV, ret=" + result);
        return result == 0;
    }

    public boolean flush() {
        int result = EmvConfigUtils.jniLoadCRL(null, 3);
        LoggerUtils.d("111 jniLoadCRL->CONFIG_FLUSH, ret=" + result);
        return result == 0;
    }
}
