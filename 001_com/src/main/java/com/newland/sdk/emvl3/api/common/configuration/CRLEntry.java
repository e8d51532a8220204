package com.newland.sdk.emvl3.api.common.configuration;

/**
 * A revoked issuer certificate: the RID and index of its CA key and its serial number.
 */
public class CRLEntry {
    private byte[] rid;
    private int index;
    private byte[] csn;

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getCsn() {
        return csn;
    }

    public void setCsn(byte[] csn) {
        this.csn = csn;
    }
}
