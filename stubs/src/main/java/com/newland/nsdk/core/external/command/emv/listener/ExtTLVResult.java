/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.listener;

/** Tag data read from the external module: status 0 when every tag asked for was returned. */
public class ExtTLVResult {
    private final int dataStatus;
    private final byte[] data;

    public ExtTLVResult(int dataStatus, byte[] data) {
        this.dataStatus = dataStatus;
        this.data = data;
    }

    public int getDataStatus() {
        return dataStatus;
    }

    public int getActualDataLen() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }
}
