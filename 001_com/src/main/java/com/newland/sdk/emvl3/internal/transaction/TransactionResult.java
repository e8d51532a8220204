/*
 * Carries one card detection outcome: the error code, the interface and, for magstripe, the PAN,
 * tracks and service code, plus an expiry date parsed later. It is Serializable so that
 * CardDetector can pass it through a Bundle to its handler, and clearSensitiveData wipes its byte
 * arrays in place.
 */
package com.newland.sdk.emvl3.internal.transaction;

import java.io.Serializable;
import java.util.Arrays;

class TransactionResult implements Serializable {
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;
    private byte[] pan;
    private String serviceCode;
    private String expireDate;
    /**
     * 0 means success; otherwise CardDetector stores an ErrorCode value here.
     */
    private int errorCode = 0;
    /**
     * The detector's listener sets this to false; when it is true, the handler cancels the reader.
     */
    private boolean isExternal = false;
    /**
     * 1 magstripe, 2 contact, 4 contactless, and 0 when no interface was set.
     */
    private int currentInterface;

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public int getCurrentInterface() {
        return currentInterface;
    }

    public void setCurrentInterface(int currentInterface) {
        this.currentInterface = currentInterface;
    }

    public byte[] getTrack1() {
        return track1;
    }

    public void setTrack1(byte[] track1) {
        this.track1 = track1;
    }

    public byte[] getTrack2() {
        return track2;
    }

    public void setTrack2(byte[] track2) {
        this.track2 = track2;
    }

    public byte[] getTrack3() {
        return track3;
    }

    public void setTrack3(byte[] track3) {
        this.track3 = track3;
    }

    public byte[] getPan() {
        return pan;
    }

    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    /**
     * Overwrites the PAN and track arrays in place with 0x00, then 0xFF, then 0x00. They end
     * zero-filled but non-null and the same length. Null arrays are skipped, and the service code
     * and expiry strings are kept.
     */
    public void clearSensitiveData() {
        byte[][] sensitiveArrays = new byte[][]{
                pan, track1, track2, track3
        };

        for (byte[] data : sensitiveArrays) {
            if(data == null) {
                continue;
            }
            Arrays.fill(data, (byte) 0x00);
            Arrays.fill(data, (byte) 0xFF);
            Arrays.fill(data, (byte) 0x00);
        }
    }

}
