/*
 * Wraps native storage of CA public keys, each keyed by a 5-byte RID plus an index, using the
 * jniLoadCAPK mode argument for update, get, remove and flush. Unlike AidImpl it holds no handle,
 * and every call is static.
 */
package com.newland.sdk.emvl3.internal.configuration;

import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.internal.configuration.CAPK;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;

import java.util.ArrayList;

public class CapkImpl implements CAPK {
    @Override
    public int load(CAPKEntry data) {
        // All six fields must be non-null before the entry reaches native code; no length or range
        // checks happen here.
        if (data == null || data.getExpiredDate() == null || data.getExponent() == null || data.getModulus() == null || data.getRID() == null || data.getHash() == null) {
            return ErrorCode.L3_ERR_PARAM;
        }
        int result = EmvConfigUtils.jniLoadCAPK(data, 0);
        LoggerUtils.d("111 jniLoadCAPK->CONFIG_UPT, ret=" + result);
        return result;
    }

    @Override
    public CAPKEntry get(byte rid[], int publicKeyIndex) {
        if (rid == null) {
            return null;
        }
        CAPKEntry key = new CAPKEntry();
        key.setRID(rid);
        key.setIndex(publicKeyIndex);
        int result = EmvConfigUtils.jniLoadCAPK(key, 1);
        LoggerUtils.d("111 jniLoadCAPK->CONFIG_GET, ret=" + result);
        // The returned object is the same one passed to the native get, so its contents after that
        // call are the result; only negative codes give null, while zero or positive codes count
        // as found.
        if (result < 0) {
            return null;
        }
        return key;
    }

    @Override
    public boolean remove(byte[] rid, int publicKeyIndex) {
        if (rid == null) {
            return false;
        }
        CAPKEntry key = new CAPKEntry();
        key.setRID(rid);
        key.setIndex(publicKeyIndex);
        int result = EmvConfigUtils.jniLoadCAPK(key, 2);
        LoggerUtils.d("111 jniLoadCAPK->CONFIG_RMV, ret=" + result);
        return result == 0;
    }

    @Override
    public boolean flush() {
        int result = EmvConfigUtils.jniLoadCAPK(null, 3);
        LoggerUtils.d("111 jniLoadCAPK->CONFIG_FLUSH, ret=" + result);
        return result == 0;
    }

    @Override
    public int getCapkCount() {
        int capkNum = EmvConfigUtils.jniGetCapkCount();
        LoggerUtils.d("111 jniGetCapkCount=" + capkNum);
        if (capkNum <= 0) {
            return 0;
        }
        return capkNum;
    }

    @Override
    public ArrayList<CAPKEntry> getCAPKList() {
        // rid is read as back-to-back 5-byte RIDs and index as their matching indexes, with the
        // count taken from the return value; 2000 bytes hold 400 RIDs, matching the 400 index
        // slots.
        byte[] rid = new byte[2000];
        int[] index = new int[400];
        ArrayList<CAPKEntry> ret = new ArrayList<CAPKEntry>();
        int num = EmvConfigUtils.jniGetCapkList(rid, index);
        int startIndex = 0;
        for (int i = 0; i < num; i++) {
            CAPKEntry key = new CAPKEntry();
            byte[] realRid = new byte[5];
            // Entry i takes bytes 5i to 5i+4, so the third entry copies bytes 10 to 14; entries
            // carry only the RID and the index.
            System.arraycopy(rid, startIndex, realRid, 0, 5);
            key.setRID(realRid);
            startIndex += 5;
            key.setIndex(index[i]);
            ret.add(key);
        }
        return ret;
    }
}
