/*
 * Declares a revocation list whose entries are loaded from a CRLEntry and checked or removed by
 * RID, CAPK index and serial number.
 */
package com.newland.sdk.emvl3.api.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;

public interface ExtCertRevocation {

    void load(CRLEntry entry)throws NSDKException;

    boolean isExist(byte[] rid, byte capkIndex, byte[] serialNumber)throws NSDKException;

    void remove(byte[] rid, byte index, byte[] serialNumber)throws NSDKException;

    void flush()throws NSDKException;
}
