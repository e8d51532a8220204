/*
 * Drives a manually keyed card entry. It confirms the stored PAN with the listener, asks for the
 * remaining manual data and a PIN, and then judges the online response. It uses the same
 * nextTransState outputs and return codes as the magnetic-stripe path.
 */
package com.newland.sdk.emvl3.internal.transaction;

import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.EmvTLV;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.common.util.TLVUtils;

class ManualHandler {
    /**
     * This field is static, so all instances share it and it lasts until clearManualPan runs.
     * UiListenerHolder.onEvent fills it when event 2 carries data.
     */
    private static String manualPan;
    private UiListenerHolder listener;

    public ManualHandler() {
    }

    public static void setManualPan(String pan) {
        manualPan = pan;
    }

    public void setListener(UiListenerHolder listener) {
        this.listener = listener;
    }

    public int clearManualPan() {
        manualPan = null;
        return 0;
    }

    public int processManualPan(EmvTLV[] emvDataList, int[] nextTransState) {
        int ret;
        // Only whether a PAN is present is logged; the digits are masked.
        LoggerUtils.d("111 manualPan:" + (manualPan == null ? null : "****"));
        ret = listener.confirmPan(manualPan);
        if (ret != 0) {
            return ret;
        }

        // This step runs only after the PAN is confirmed. Any non-zero reply, including a cancel,
        // ends the flow with that code.
        ret = listener.getManualData();
        if (ret != 0) {
            return ret;
        }

        ret = listener.getPin(0, 0, null, null);
        // A bypassed PIN counts as success, as on the magnetic-stripe path, and the flow goes on
        // to state 5.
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
            // A missing 8A tag is a parameter error and goes to state 3. An approval "00" goes to
            // state 4.
            if (tlv == null) {
                nextTransState[0] = 3;
                return ErrorCode.L3_ERR_PARAM;
            } else if (BytesUtils.compareBytes(tlv, new byte[]{'0', '0'}, 2)) {
                nextTransState[0] = 4;
                return 0;
            }
            nextTransState[0] = 3;
            return ErrorCode.L3_ERR_ONLINE_FAIL;
        }

        // Offline outcome: state 3 with ONLINE_UNABLE.
        nextTransState[0] = 3;
        return ErrorCode.L3_ERR_ONLINE_UNABLE;
    }
}
