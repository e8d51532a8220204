/*
 * Drives the magnetic-stripe path of a transaction. It asks the UI listener to confirm the card's
 * PAN and to enter a PIN, then judges the online authorisation response. Each method returns 0 on
 * success or an ErrorCode, and names the next transaction state by writing nextTransState[0].
 */
package com.newland.sdk.emvl3.internal.transaction;

import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.EmvTLV;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.common.util.TLVUtils;

class MagstripeHandler {
    private UiListenerHolder listener;

    public MagstripeHandler() {
    }

    public void setListener(UiListenerHolder listener) {
        this.listener = listener;
    }

    public int prepare() {
        return 0;
    }

    public int processMsr(EmvTLV[] emvDataList, int[] nextTransState) {
        int ret;
        LoggerUtils.v("111 into MSR");
        byte[] pan = CardDetector.getInstance().getPan();
        // A PAN missing from the card detector is passed on as null, not as a string.
        ret = listener.confirmPan(pan == null ? null : new String(pan));
        LoggerUtils.v("111 confirmPAN, ret=" + ret);
        if (ret != 0) {
            return ret;
        }

        ret = listener.getPin(0, 0, null, null);
        LoggerUtils.v("111 listener.getPIN, ret=" + ret);
        // Only negative results other than bypass stop the flow. A bypassed PIN or any
        // non-negative result goes on to state 5.
        if ((ret < 0) && (ret != ErrorCode.L3_ERR_BYPASS)) {
            return ret;
        }

        nextTransState[0] = 5;
        return 0;
    }

    public int checkAuthResponse(boolean online, EmvTLV[] emvDataList, int[] nextTransState) {
        if (online) {
            // tag 0x8A: authorisation response code, "00" means approved
            byte[] tlv = TLVUtils.getValueFromTLVlist(0x8A, emvDataList);
            // A response with no 8A tag is treated as a parameter error and goes to state 3.
            if (tlv == null) {
                nextTransState[0] = 3;
                return ErrorCode.L3_ERR_PARAM;
            } else if (BytesUtils.compareBytes(tlv, new byte[]{'0', '0'}, 2)) {
                nextTransState[0] = 4;
                return 0;
            }
            // Any other response code, for example "05", goes to state 3 with ONLINE_FAIL.
            nextTransState[0] = 3;
            return ErrorCode.L3_ERR_ONLINE_FAIL;
        }

        // If the transaction did not go online, the result is state 3 with ONLINE_UNABLE, whatever
        // emvDataList holds.
        nextTransState[0] = 3;
        return ErrorCode.L3_ERR_ONLINE_UNABLE;
    }

    public int complete() {
        return 0;
    }
}
