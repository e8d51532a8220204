/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.listener;

/**
 * Outcome of the external module's performTransaction or completeTransaction. result: 4 approved,
 * 3 declined, 5 online request, 1 ended without outcome (errorCode says why). CVMStatus: the CVM
 * code performed (from the card's 8E), 0 for none. The TLV list holds the transaction's data.
 */
public class TransactionResult {
    private final int errorCode;
    private final int result;
    private final int cvmStatus;
    private final byte[] tlv;

    public TransactionResult(int errorCode, int result, int cvmStatus, byte[] tlv) {
        this.errorCode = errorCode;
        this.result = result;
        this.cvmStatus = cvmStatus;
        this.tlv = tlv;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getResult() {
        return result;
    }

    public int getCVMStatus() {
        return cvmStatus;
    }

    /** 0: the TLV list is complete. */
    public int getTLVDataStatus() {
        return 0;
    }

    public int getActualDataLen() {
        return tlv.length;
    }

    public byte[] getTLVListData() {
        return tlv;
    }
}
