/*
 * Plain holder for a TLV read: a status code, the actual data length and the data bytes. Setters
 * store values without checks, so the stored length and the array size may differ.
 */
package com.newland.sdk.emvl3.api.external;

/**
 * TLV结果对象
 */
public class TLVResult {
    private int dataStatus;

    private int actualDataLen;

    public int getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(int dataStatus) {
        this.dataStatus = dataStatus;
    }

    public int getActualDataLen() {
        return actualDataLen;
    }

    public void setActualDataLen(int actualDataLen) {
        this.actualDataLen = actualDataLen;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    private byte [] data;
}
