/*
 * Declares CA public key storage: keys are loaded as CAPKEntry objects, fetched or removed by RID
 * and index, listed, counted or flushed, and each call may throw NSDKException.
 */
package com.newland.sdk.emvl3.api.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;

import java.util.ArrayList;

public interface ExtCAPK {
    void load(CAPKEntry entry)throws NSDKException;

    CAPKEntry get(byte[] rid, int index)throws NSDKException;

    void remove(byte[] rid, int index)throws NSDKException;

    void flush()throws NSDKException;

    ArrayList<CAPKEntry> getCAPKList()throws NSDKException;

    int getCapkCount()throws NSDKException;

}
