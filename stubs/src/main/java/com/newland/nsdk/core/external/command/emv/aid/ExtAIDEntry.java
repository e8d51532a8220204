/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.aid;

import java.util.Arrays;

/** What finds an AID record: its AID, extern check flag, kernel ID and transaction type. */
public class ExtAIDEntry {
    private byte[] aid;
    private byte externCheckFlag;
    private byte[] kernelId;
    private byte transactionType;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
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

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    String key() {
        return Arrays.toString(aid) + "/" + externCheckFlag + "/" + Arrays.toString(kernelId) + "/" + transactionType;
    }
}
