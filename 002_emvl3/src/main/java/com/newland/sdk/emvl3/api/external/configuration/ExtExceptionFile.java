/*
 * Declares an exception list keyed by PAN and panNumber, whose entries are loaded, checked for
 * existence, removed singly or flushed together.
 */
package com.newland.sdk.emvl3.api.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;

public interface ExtExceptionFile {
    void load(ExceptionFileEntry entry)throws NSDKException;

    boolean  isExist(byte[] pan, byte panNumber)throws NSDKException;

    void remove(byte[] pan ,byte panNumber)throws NSDKException;

    void flush()throws NSDKException;
}
