/*
 * Declares storage of AID entries and terminal configuration: raw bytes are loaded, entries are
 * looked up or removed by AIDEntry, and the whole set can be listed, counted or flushed, with each
 * call able to throw NSDKException.
 */
package com.newland.sdk.emvl3.api.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;

import java.util.ArrayList;

public interface ExtAID {
    void loadAID(byte[] aidEntryData) throws NSDKException;

    byte[] getAID(AIDEntry aid) throws NSDKException;

    void remove(AIDEntry aid)throws NSDKException;

    void flush() throws NSDKException;

    void flushAID() throws NSDKException;

    void flushTerminalConfig() throws NSDKException;

    ArrayList<AIDEntry> getAIDList() throws NSDKException;

    void loadTerminalConfig(byte[] terminal) throws NSDKException;

    byte[] getTerminalConfig() throws NSDKException;

    int getAidCount()throws NSDKException;

}
