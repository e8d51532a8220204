/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.common.emv;

/** Error codes of the level-2 kernel stand-in, and of the external EMV module. */
public class EMVErrorCode {
    /** No card application matches the terminal AID list. */
    public static final int EMV_ERR_NO_APP = -1301;
    /** The card declined the transaction with an AAC. */
    public static final int EMV_ERR_DECLINED = -1302;
    /** No card is presented on the interface the kernel reads. */
    public static final int EMV_ERR_NO_CARD = -1303;
    /** The external module holds no record under the key asked for. */
    public static final int EMV_ERR_NOT_FOUND = -1304;
    /** The external module's transaction was cancelled, terminated or not answered in time. */
    public static final int EMV_ERR_CANCELLED = -1305;
}
