package com.newland.sdk.emvl3.api.external.listener;

/**
 * Outcome of an external module's performTransaction or completeTransaction: the error code, the
 * transaction result, the CVM status and the card's TLV data.
 */
public class ExtTransactionResult {
    private int errorCode;
    private int result;
    private int CVMStatus;
    private int TLVDataStatus;
    private int actualDataLen;
    private byte[] TLVListData;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setCVMStatus(int CVMStatus) {
        this.CVMStatus = CVMStatus;
    }

    public void setTLVDataStatus(int TLVDataStatus) {
        this.TLVDataStatus = TLVDataStatus;
    }

    public void setActualDataLen(int actualDataLen) {
        this.actualDataLen = actualDataLen;
    }

    public byte[] getTLVListData() {
        return TLVListData;
    }

    public void setTLVListData(byte[] TLVListData) {
        this.TLVListData = TLVListData;
    }
}
