package com.newland.sdk.emvl3.api.common.configuration;

/**
 * Identifies one AID record: the AID (9F06), extern check flag (1F8101), kernel ID (DF37) and
 * transaction type (DF7D).
 */
public class AIDEntry {
    private byte[] aid;
    private int aidLen;
    private byte externCheckFlag;
    private byte[] kernelId;
    private byte transactionType;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public int getAidLen() {
        return aidLen;
    }

    public void setAidLen(int aidLen) {
        this.aidLen = aidLen;
    }

    public byte getExternCheckFlag() {
        return externCheckFlag;
    }

    public void setExternCheckFlag(byte externCheckFlag) {
        this.externCheckFlag = externCheckFlag;
    }

    public byte[] getKernelId() {
        return kernelId;
    }

    public void setKernelId(byte[] kernelId) {
        this.kernelId = kernelId;
    }

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }
}
