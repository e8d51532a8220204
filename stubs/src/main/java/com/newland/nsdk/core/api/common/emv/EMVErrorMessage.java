/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.common.emv;

public class EMVErrorMessage {

    /** The text of an EMVErrorCode value, or null for any other code. */
    public static String getMessageByKeyId(int code) {
        switch (code) {
            case EMVErrorCode.EMV_ERR_NO_APP:
                return "no matching application";
            case EMVErrorCode.EMV_ERR_DECLINED:
                return "card declined";
            case EMVErrorCode.EMV_ERR_NO_CARD:
                return "no card";
            case EMVErrorCode.EMV_ERR_NOT_FOUND:
                return "no such record";
            case EMVErrorCode.EMV_ERR_CANCELLED:
                return "transaction cancelled";
            default:
                return null;
        }
    }
}
