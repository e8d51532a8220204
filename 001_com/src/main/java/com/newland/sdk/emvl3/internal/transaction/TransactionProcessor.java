/*
 * Runs a contactless EMV card payment on top of an EMVL2ServiceImpl kernel service. preProcess
 * must run first: it rebuilds per-transaction state, loads AID and configuration records from the
 * AID store into the kernel, fills the amount, date and control fields, and runs entry-point
 * processing. performTransaction then runs the kernel, makes extra CVM decisions for kernels 7 and
 * 3, drives LEDs and UI callbacks, and maps the kernel outcome to a status code and an L3 result.
 * processOnlineResult passes the host's response back to the kernel, which may restart the card
 * session first. The shared entryParams and transData objects carry every step's input and output
 * to the kernel, and suspendKernels or deactivate ends the session.
 */
package com.newland.sdk.emvl3.internal.transaction;

import android.text.TextUtils;

import app.indicator.ErrorEvents;
import app.indicator.LedController;

import com.newland.nsdk.core.api.internal.emvl2.type.aidlist_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.config_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.ep_opt;
import com.newland.nsdk.core.api.internal.emvl2.type.rf_transdata;
import com.newland.nsdk.core.internal.emvl2.EMVL2ServiceImpl;
import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.EmvTLV;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.common.util.StringUtils;
import com.newland.sdk.emvl3.api.common.util.TLVUtils;
import com.newland.sdk.emvl3.api.common.util.TimeUtils;
import com.newland.sdk.emvl3.api.internal.configuration.AID;
import com.newland.sdk.emvl3.internal.configuration.AidImpl;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Core contactless transaction engine that orchestrates the EMV kernel flow.
 *
 * <p>Drives the NFC payment sequence: AID loading, entry-point processing,
 * kernel dispatch, CVM decision, online authorization, and transaction completion.</p>
 */
class TransactionProcessor {

    /**
     * Record store read by loadAidFromFile for the AID count and the raw records. resortAidList
     * may rewrite the same store through its own instance.
     */
    private AidImpl aidStore;
    private CardDetector cardDetector;
    private EMVL2ServiceImpl kernelService;

    /**
     * Kernel selected by the card, taken from the first byte of transData.usKernelId after
     * performTransaction. It picks the kernel-specific branches here and in the online step, and
     * resetState sets it back to 0.
     */
    private int kernelId;
    /**
     * Set only in the default branch of performTransaction, where -1422 on kernel 7 triggers the
     * see-phone handling.
     */
    private int lastError;
    /**
     * Written only for kernel 13, holding the raw performTransaction result. processOnlineResult
     * looks for 23 (0x17) to decide whether the Rupay kernel is restarted.
     */
    private int lastOutcome;
    /**
     * Set when the kernel returns 0x13 with L2 indication 5. The default branch then turns the
     * failure into L3_ERR_FALLBACK if terminalCtrl bit 0x80 is set.
     */
    private boolean erLimitExceeded;
    /**
     * Latched true by several CVM paths during one transaction and cleared only by resetState;
     * callers read it through isSignatureRequired.
     */
    private boolean signatureRequired;
    /**
     * Only bit 0x80 is tested: it allows kernel error -2105 (and the limit-exceeded case) to be
     * reported as L3_ERR_FALLBACK. initTransaction defaults it to 0x80 and input tag 1F8123 can
     * override it.
     */
    private int terminalCtrl;

    /**
     * Both objects are handed by reference to every kernel call and are recreated by
     * initTransaction. performTransaction and processOnlineResult therefore assume preProcess ran
     * first.
     */
    private rf_transdata transData;
    private ep_opt entryParams;
    /**
     * aidLists goes to the kernel and aidEntries to the callback handler. Both get one element per
     * AID record, in the same order.
     */
    private ArrayList<aidlist_clss> aidLists;
    private ArrayList<PendingAid> aidEntries;
    private EmvCallbackHandler callbackHandler;
    private UiListenerHolder uiListener;
    /**
     * Four capability bytes from input tag 1F8165. In byte 2, bit 0x08 triggers UI event 1, bit
     * 0x40 asks the UI to confirm the PAN, and bit 0x80 enables online PIN. Each copy requires
     * exactly four bytes.
     */
    private byte[] capabilities;

    /**
     * Starts at -1 and after preProcess holds its result: the AID-load error, L3_ERR_FALLBACK, the
     * mapped kernel error, or 0.
     */
    public int preProcessResult;
    /**
     * Static, so it is shared by every instance. Set by preProcess and cleared by suspendKernels
     * and deactivate.
     */
    private static boolean inProgress;

    /** Pairs a loaded contactless AID with its record offset in the AID file. */
    public class PendingAid {
        /**
         * The same object that loadAidFromFile appends to aidLists.
         */
        aidlist_clss aid;
        /**
         * File offset at which the record for this AID started, so the record can be found again.
         */
        int offset;

        public PendingAid() {
            aid = new aidlist_clss();
        }
    }

    public TransactionProcessor(EMVL2ServiceImpl kernelService) {
        // Only fixes the collaborators and neutral defaults. The working objects (entryParams,
        // transData, lists) stay null until preProcess calls initTransaction.
        this.aidStore = new AidImpl(4);
        this.kernelId = 0;
        this.terminalCtrl = 0;
        this.erLimitExceeded = false;
        this.signatureRequired = false;
        this.lastError = 0;
        this.preProcessResult = -1;
        this.lastOutcome = 0;
        this.capabilities = new byte[0];
        this.cardDetector = CardDetector.getInstance();
        this.kernelService = kernelService;
    }

    /* ---------------------------------------------------------------------- */
    /*  Initialization and state management                                    */
    /* ---------------------------------------------------------------------- */

    private int initTransaction() {
        // Allocates fresh lists and kernel structures so nothing carries over from a previous
        // card. It then restores the default capabilities and fallback control and clears the
        // outcome flags through resetState.
        LoggerUtils.d("111 contactless initTransaction->");
        this.aidLists = new ArrayList<aidlist_clss>();
        this.aidEntries = new ArrayList<PendingAid>();
        this.entryParams = new ep_opt();
        this.transData = new rf_transdata();
        // Fallback stays enabled unless tag 1F8123 in the preProcess input replaces it.
        this.terminalCtrl = 0x80;
        this.preProcessResult = -1;
        byte[] caps = new byte[4];
        caps[0] = 0x40; caps[1] = 0x00; caps[2] = 0x38; caps[3] = 0x00;
        this.capabilities = caps;
        return resetState();
    }

    private int resetState() {
        // Clears only the per-outcome flags. performTransaction calls it at its start, so a
        // retried performTransaction does not inherit a signature or limit flag.
        this.kernelId = 0;
        this.erLimitExceeded = false;
        this.signatureRequired = false;
        this.lastError = 0;
        this.lastOutcome = 0;
        return 0;
    }

    private int mapErrorCode() {
        // Reads the kernel's last error code, so each call queries the kernel again. A code of 0
        // becomes L3_ERR_KERNEL_ERR, so a failure path never reports 0 as its error.
        int errCode = getKernelErrorCode();
        LoggerUtils.d("" + errCode);
        return errCode == 0 ? ErrorCode.L3_ERR_KERNEL_ERR : errCode;
    }

    /* ---------------------------------------------------------------------- */
    /*  AID loading and file reading                                           */
    /* ---------------------------------------------------------------------- */

    private int loadAidFromFile() {
        // May rewrite the store before it is counted and read, so the records read below reflect
        // that reordering.
        resortAidList();
        int count = aidStore.getAidCount();
        LoggerUtils.d("" + count);
        // An empty store fails before any record is read or handed to the kernel.
        if (count < 1) {
            return -34;
        }

        // Records are read starting at byte offset 8 of the file.
        int recOffset = 8;
        while (true) {
            // A fresh 2000-byte buffer per record; dataLen receives the TLV payload length and
            // recLen the record length.
            byte[] fileBuf = new byte[2000];
            int[] dataLen = new int[1];
            int[] recLen = new int[1];
            // A negative result either ends the loop or skips the record; only non-negative
            // results are parsed.
            int ret = this.aidStore.getConfigFromFile(fileBuf, dataLen, recLen, recOffset);
            if (ret < 0) {
                // -5005 is the normal end of the loop. Only then are the collected lists passed to
                // the callback handler and the kernel, so earlier failures hand nothing over.
                if (ret == -5005) {
                    LoggerUtils.d("-----------aidList_l3.size()" + this.aidEntries.size());
                    this.callbackHandler.setAidList(this.aidEntries);
                    this.kernelService.NAPICLL2EntryPointSetTerminalAid(this.aidLists);
                    return 0;
                } else if (ret != -5010) {
                    LoggerUtils.d("111 GetAidFromFile fail, ret=" + ret);
                    return -1;
                }
                // Skipped records still advance the offset by their length plus three.
                recOffset += recLen[0] + 3;
            } else {
                LoggerUtils.d("" + dataLen[0]);
                LoggerUtils.d("" + BytesUtils.bytesToHex(fileBuf, 0, dataLen[0]));

                // The TLV list covers only the first dataLen bytes of the buffer.
                EmvTLV[] tlvs = TLVUtils.getTLVList(fileBuf, 0, dataLen[0]);
                aidlist_clss aidEntry = new aidlist_clss();
                PendingAid pending = new PendingAid();

                // Records accepted here go to the kernel as the EMV configuration and add no AID
                // entry.
                if (isPartialMatchAid(tlvs)) {
                    applyEmvConfig(tlvs);
                } else {
                    for (int i = 0; i < tlvs.length; i++) {
                        switch (tlvs[i].getTag()) {
                            case 0x9F06:
                                // The AID length comes from the TLV. Tags other than the ones
                                // listed are ignored.
                                System.arraycopy(tlvs[i].getValue(), 0, aidEntry.usAid, 0, tlvs[i].getLen());
                                aidEntry.ucAidLen = tlvs[i].getLen();
                                break;
                            case 0xDF01:
                                aidEntry.ucPartialMatch = tlvs[i].getValue()[0];
                                break;
                            case 0xDF20:
                                // Fixed-size copies: DF20 must carry at least 6 bytes and DF37 at
                                // least 8, or arraycopy throws.
                                System.arraycopy(tlvs[i].getValue(), 0, aidEntry.usDF20_CLlimit, 0, 6);
                                break;
                            case 0xDF27:
                                aidEntry.ucLimitExist = tlvs[i].getValue()[0];
                                break;
                            case 0xDF2F:
                                aidEntry.ucKernelConfig = tlvs[i].getValue()[0];
                                break;
                            case 0xDF37:
                                System.arraycopy(tlvs[i].getValue(), 0, aidEntry.usKernelId, 0, 8);
                                break;
                            case 0xDF3A:
                                aidEntry.ucZeroAmtFlag = tlvs[i].getValue()[0];
                                break;
                            case 0xDF3B:
                                aidEntry.ucExtendAidSupport = tlvs[i].getValue()[0];
                                break;
                            case 0xDF65:
                                aidEntry.ucTerminalPriority = tlvs[i].getValue()[0];
                                break;
                            case 0x1F8101:
                                aidEntry.ucTransTypeCheckFlag = tlvs[i].getValue()[0];
                                break;
                            case 0xDF7D:
                                aidEntry.ucTransType = tlvs[i].getValue()[0];
                                break;
                        }
                    }
                    // Appending to both lists together keeps aidLists and aidEntries
                    // index-aligned.
                    this.aidLists.add(aidEntry);
                    pending.aid = aidEntry;
                    pending.offset = recOffset;
                    this.aidEntries.add(pending);
                }
                // The next record starts after this one plus three bytes. For example, a record at
                // offset 8 with recLen 60 puts the next read at 71.
                recOffset += recLen[0] + 3;
            }
        }
    }

    private boolean isPartialMatchAid(EmvTLV[] tlvs) {
        // Records without tag 9F06 are never treated as configuration records.
        byte[] aidVal = TLVUtils.getValueFromTLVlist(0x9F06, tlvs);
        if (aidVal != null) {
            LoggerUtils.d("" + BytesUtils.bytesToHex(aidVal));
            return BytesUtils.compareBytes(aidVal, new byte[0], 5);
        }
        return false;
    }

    private void applyEmvConfig(EmvTLV[] tlvs) {
        // Builds one configuration structure from the record and sends it to the kernel at once.
        // Each accepted configuration record therefore means one set-config call.
        config_clss cfg = new config_clss();
        for (int i = 0; i < tlvs.length; i++) {
            switch (tlvs[i].getTag()) {
                case 0x9F7A:
                    cfg.ucEcIndicator = tlvs[i].getValue()[0];
                    break;
                case 0xDF11:
                    // The TAC copies use fixed lengths: DF11, DF12 and DF13 must each carry at
                    // least 5 bytes.
                    System.arraycopy(tlvs[i].getValue(), 0, cfg.usTacDefault, 0, 5);
                    break;
                case 0xDF12:
                    System.arraycopy(tlvs[i].getValue(), 0, cfg.usTacOnline, 0, 5);
                    break;
                case 0xDF13:
                    System.arraycopy(tlvs[i].getValue(), 0, cfg.usTacDenial, 0, 5);
                    break;
                case 0xDF15:
                    System.arraycopy(tlvs[i].getValue(), 0, cfg.usThresholdValue, 0, 4);
                    break;
                case 0xDF16:
                    cfg.ucMaxTargetPercent = tlvs[i].getValue()[0];
                    break;
                case 0xDF17:
                    cfg.ucTargetPercent = tlvs[i].getValue()[0];
                    break;
                case 0xDF22:
                    System.arraycopy(tlvs[i].getValue(), 0, cfg.usTransRefConv, 0, 4);
                    break;
                case 0xDF24:
                    System.arraycopy(tlvs[i].getValue(), 0, cfg.usIcs, 0, 7);
                    LoggerUtils.d("" + BytesUtils.bytesToHex(cfg.usIcs));
                    break;
                case 0xDF25:
                    cfg.ucStatus = tlvs[i].getValue()[0];
                    break;
                case 0xDF2E:
                    cfg.ucDataExchangeSupport = tlvs[i].getValue()[0];
                    break;
                case 0xDF2F:
                    cfg.ucKernelConfig = tlvs[i].getValue()[0];
                    break;
                case 0xDF32:
                    cfg.ucMaxNumTornLog = tlvs[i].getValue()[0];
                    break;
                case 0xDF3D:
                    cfg.ucDrlStatus = tlvs[i].getValue()[0];
                    break;
                case 0xDF63:
                    cfg.ucIOOption = tlvs[i].getValue()[0];
                    break;
                case 0xDF64:
                    // The terminal AID length comes from the TLV itself, so the copy takes exactly
                    // that many bytes.
                    cfg.ucTerminalAidLen = (byte) tlvs[i].getLen();
                    LoggerUtils.d("111 stConfig.ucTerminalAidLen=" + cfg.ucTerminalAidLen);
                    System.arraycopy(tlvs[i].getValue(), 0, cfg.usTerminalAid, 0, cfg.ucTerminalAidLen);
                    break;
                case 0x1F8102:
                    cfg.ucSelectAidListFlag = tlvs[i].getValue()[0];
                    break;
            }
        }
        // These three fields are always overwritten regardless of the record contents.
        cfg.ucTransMod = 0;
        cfg.ucCardNo = (byte) 0xA1;
        cfg.ucTransBranch = 0;
        this.kernelService.NAPICLL2EntryPointSetEmvConfig(cfg);
    }

    /* ---------------------------------------------------------------------- */
    /*  Online authorization handling                                          */
    /* ---------------------------------------------------------------------- */

    private int handleOnlineResponse(boolean approved, byte[] respCode, byte[] field55) {
        // Stores the field 55 data and the two-byte response code in entryParams, which the kernel
        // reads back. It then sets nOnlineResult to 6, 7 or 8 for an approved response depending
        // on the response code, and to 5 when not approved.
        if (approved) {
            this.entryParams.nField55Len = field55.length;
            // pusField55 must be at least as long as field55. processOnlineResult caps that at 256
            // bytes.
            System.arraycopy(field55, 0, this.entryParams.pusField55, 0, field55.length);
            System.arraycopy(respCode, 0, this.entryParams.pusAuthRespCode, 0, 2);
            if (BytesUtils.compareBytes(respCode, new byte[0], 2)) {
                this.entryParams.nOnlineResult = 6;
            } else if (BytesUtils.compareBytes(respCode, new byte[0], 2)) {
                this.entryParams.nOnlineResult = 8;
            } else {
                this.entryParams.nOnlineResult = 7;
            }
        } else {
            this.entryParams.nOnlineResult = 5;
        }

        // Kernels other than 4, 6 and 0x0D get no second kernel pass. Success there depends only
        // on nOnlineResult being 6, and the kernels are suspended either way.
        if (this.kernelId != 0x04 && this.kernelId != 0x06 && this.kernelId != 0x0D) {
            suspendKernels(0);
            // The same three-way signature rule used in performTransaction: UI message 0x1A, a
            // kernel signature request, or CVM 0x10.
            if (this.entryParams.nOnlineResult == 6) {
                if (this.entryParams._UI_message_id == 0x1A || this.entryParams.nSignatureReq == 1
                        || this.entryParams._OP_cvm == 0x10) {
                    this.signatureRequired = true;
                }
                return 0;
            }
            return ErrorCode.L3_ERR_FAIL;
        }

        // Only kernels 4, 6 and 0x0D reach this second kernel run with the online result loaded.
        int onlineProcessRes = runKernel(this.kernelId, this.entryParams, this.transData);
        LoggerUtils.d("111 kernelProcess, ret=" + onlineProcessRes + ",errCode=" + getKernelErrorCode());
        suspendKernels(0);

        // Only results 11 and 15 count as success. The kernels are already suspended, so a failure
        // needs no further cleanup.
        if (onlineProcessRes != 11 && onlineProcessRes != 15) {
            return ErrorCode.L3_ERR_FAIL;
        }
        if (this.entryParams._UI_message_id == 0x1A || this.entryParams.nSignatureReq == 1
                || this.entryParams._OP_cvm == 0x10) {
            this.signatureRequired = true;
        }
        return 0;
    }

    /**
     * Executes the supplied kernel for an online response.
     *
     * @param kernelId the kernel identifier
     * @param entryParams the entry-point parameters
     * @param transData the transaction data
     * @return the kernel result code
     */
    private int runKernel(int kernelId, ep_opt entryParams, rf_transdata transData) {
        int ret;
        // Dispatches on kernel id to the matching kernel process call. Both structures are passed
        // by reference, so results come back inside them.
        switch (kernelId) {
            case 0x02:
                ret = this.kernelService.NAPICLL2PayPassProcess(entryParams, transData);
                break;
            case 0x07:
                ret = this.kernelService.NAPICLL2QpbocProcess(entryParams, transData);
                break;
            case 0x05:
                ret = this.kernelService.NAPICLL2JCBProcess(entryParams, transData);
                break;
            case 0x06:
                ret = this.kernelService.NAPICLL2DiscoverPayProcess(entryParams, transData);
                break;
            case 0x03:
                ret = this.kernelService.NAPICLL2PayWaveProcess(entryParams, transData);
                break;
            case 0x04:
                ret = this.kernelService.NAPICLL2ExpressPayProcess(entryParams, transData);
                break;
            case 0x0D:
                ret = this.kernelService.NAPICLL2RupayProcess(entryParams, transData);
                break;
            case 0x20:
                ret = this.kernelService.NAPICLL2PureProcess(entryParams, transData);
                break;
            case 0x21:
                ret = this.kernelService.NAPICLL2InteracProcess(entryParams, transData);
                break;
            // These three ids return 0 without calling any kernel.
            case 0x2D:
            case 0x810643:
            case 0xC14D42:
                ret = 0;
                break;
            // An unknown kernel returns -10000 and logs the selected AID from transData.
            default:
                ret = -10000;
                LoggerUtils.d("111 kernelId=" + kernelId + "is unsupported");
                LoggerUtils.d("" + BytesUtils.bytesToHex(transData.usAid, 0, transData.nAidLen));
                break;
        }
        return ret;
    }

    private int suspendKernels(int reason) {
        // Clears the static in-progress flag, suspends the entry point with 0 and then with the
        // given reason, and suspends every kernel. The summed return value is ignored by all
        // callers here.
        inProgress = false;
        int res = this.kernelService.NAPICLL2EntryPointSuspend(0);
        return res
                + this.kernelService.NAPICLL2EntryPointSuspend(reason)
                + this.kernelService.NAPICLL2PayPassSuspend(reason)
                + this.kernelService.NAPICLL2PayWaveSuspend(reason)
                + this.kernelService.NAPICLL2ExpressPaySuspend(reason)
                + this.kernelService.NAPICLL2JCBSuspend(reason)
                + this.kernelService.NAPICLL2DiscoverPaySuspend(reason)
                + this.kernelService.NAPICLL2QpbocSuspend(reason)
                + this.kernelService.NAPICLL2PureSuspend(reason)
                + this.kernelService.NAPICLL2InteracSuspend(reason)
                + this.kernelService.NAPICLL2RupaySuspend(reason)
                + this.kernelService.NAPICLL2CpaceSuspend(reason);
    }

    /**
     * Restarts entry point processing and runs the D-PAS kernel again.
     *
     * @return result code
     */
    private int restartEntryPoint() {
        // Marks the entry point as restarting before asking the UI to prompt with request byte 9.
        // Card detection, a second UI event and entry-point processing then run in order, and any
        // non-zero step stops the chain with its own code.
        this.entryParams.ucRestart = 1;
        byte[] uiReq = new byte[1];
        uiReq[0] = 9;
        int ret = this.uiListener.uiEvent(0, uiReq);
        if (ret != 0) {
            return ret;
        }
        // Waits for a card with detectCard(4, 60). A non-zero result is returned as it stands.
        ret = this.cardDetector.detectCard(4, 60);
        if (ret != 0) {
            return ret;
        }
        ret = this.uiListener.uiEvent(1, null);
        if (ret != 0) {
            return ret;
        }
        // The D-PAS kernel runs only when entry-point processing returns 18; any other result is
        // passed back unchanged.
        ret = this.kernelService.NAPICLL2EntryPointProcess(this.entryParams, this.transData);
        if (ret != 18) {
            return ret;
        }
        return this.kernelService.NAPICLL2DiscoverPayProcess(this.entryParams, this.transData);
    }

    /**
     * Restarts the Rupay kernel.
     *
     * @return result code
     */
    private int restartRupay() {
        // Same sequence as restartEntryPoint, but with emSeqStart 4, the Rupay kernel at the end,
        // and a card-detect failure reported as L3_ERR_CANCEL. processOnlineResult acts only on
        // that cancel code.
        this.entryParams.emSeqStart = 4;
        this.entryParams.ucRestart = 1;
        byte[] uiReq = new byte[1];
        uiReq[0] = 9;
        int ret = this.uiListener.uiEvent(0, uiReq);
        if (ret != 0) {
            return ret;
        }
        ret = this.cardDetector.detectCard(4, 60);
        if (ret != 0) {
            return ErrorCode.L3_ERR_CANCEL;
        }
        ret = this.uiListener.uiEvent(1, null);
        if (ret != 0) {
            return ret;
        }
        ret = this.kernelService.NAPICLL2EntryPointProcess(this.entryParams, this.transData);
        if (ret != 18) {
            return ret;
        }
        return this.kernelService.NAPICLL2RupayProcess(this.entryParams, this.transData);
    }

    /* ---------------------------------------------------------------------- */
    /*  Kernel data reads and writes                                           */
    /* ---------------------------------------------------------------------- */

    private byte[] readKernelData(int tag) {
        // Reads a tag from the kernel into a 256-byte buffer. Returns null when the kernel reports
        // zero or a negative length, otherwise a copy trimmed to the reported length.
        byte[] buf = new byte[256];
        int len = this.kernelService.NAPICLL2EntryPointGetData(tag, buf, 256);
        if (len <= 0) {
            return null;
        }
        byte[] result = new byte[len];
        System.arraycopy(buf, 0, result, 0, len);
        return result;
    }

    private int setKernelData(int tag, byte[] value) {
        // value must not be null, because its length is read.
        return this.kernelService.NAPICLL2EntryPointSetData(tag, value, value.length);
    }

    private int getKernelErrorCode() {
        return this.kernelService.NAPICLL2GetErrorCode();
    }

    private byte[] getAidValue() {
        // Tries tags 4F, 84 and 9F06 in that order and returns the first that the kernel holds, or
        // null.
        byte[] val = readKernelData(0x4F);
        if (val == null) {
            val = readKernelData(0x84);
        }
        if (val == null) {
            val = readKernelData(0x9F06);
        }
        return val;
    }

    /* ---------------------------------------------------------------------- */
    /*  CVM decision                                                           */
    /* ---------------------------------------------------------------------- */

    private int decideCvm() {
        LoggerUtils.d("");
        // Returns 0 (no CVM or CVM done), 1 (CVM failed), 2 (online PIN) or 4 (signature), and
        // stores the matching _OP_cvm code: 0 when TTQ is missing, 0x10 signature, 0x20 online
        // PIN, 0x30 CDCVM, or 0xF0. applyCvmLimit maps these results.
        byte[] ttq = readKernelData(0x9F66);
        // Without tag 9F66 there is nothing to decide, so CVM code 0 and success are returned.
        if (ttq == null) {
            LoggerUtils.d("111 没有9F66,返回成功");
            this.entryParams._OP_cvm = 0;
            return 0;
        }
        LoggerUtils.d("" + BytesUtils.bytesToHex(ttq));

        byte[] ctq = readKernelData(0x9F6C);
        // Without 9F6C only the terminal side is checked. If TTQ byte 1 bit 0x40 requires a CVM,
        // signature (byte 0 bit 0x02) is preferred over online PIN (byte 0 bit 0x04), and a set
        // byte 2 bit 0x40 alone gives failure.
        if (ctq == null) {
            LoggerUtils.d("");
            if ((ttq[1] & 0x40) != 0) {
                if ((ttq[0] & 0x02) != 0) {
                    LoggerUtils.d("111 没有9F6C,9F66要求signature");
                    this.entryParams._OP_cvm = 0x10;
                    return 4;
                } else if ((ttq[0] & 0x04) != 0) {
                    LoggerUtils.d("111 没有9F6C,9F66要求online pin");
                    this.entryParams._OP_cvm = 0x20;
                    return 2;
                } else if ((ttq[2] & 0x40) != 0) {
                    LoggerUtils.d("");
                    this.entryParams._OP_cvm = (byte) 0xF0;
                    return 1;
                }
            }
            // No card qualifiers and no CVM required by the terminal ends as success with CVM code
            // 0xF0.
            LoggerUtils.d("");
            this.entryParams._OP_cvm = (byte) 0xF0;
            return 0;
        }

        LoggerUtils.d("" + BytesUtils.bytesToHex(ctq));

        // Online PIN wins when the card asks for it (CTQ byte 0 bit 0x80) and the terminal
        // supports it (TTQ byte 0 bit 0x04).
        if ((ctq[0] & 0x80) != 0 && (ttq[0] & 0x04) != 0) {
            LoggerUtils.d("");
            this.entryParams._OP_cvm = 0x20;
            return 2;
        }

        // The CDCVM path applies when CTQ byte 1 bit 0x80 and TTQ byte 2 bit 0x40 are both set. It
        // fixes the CVM code at 0x30 before the result is chosen.
        if ((ctq[1] & 0x80) != 0 && (ttq[2] & 0x40) != 0) {
            byte[] cardAuthData = readKernelData(0x9F69);
            this.entryParams._OP_cvm = 0x30;
            // With no 9F69, the result follows the top two bits of 9F27: 01 gives failure and 10
            // or 11 give success. If 9F27 is also missing, control falls through to the checks
            // below.
            if (cardAuthData == null) {
                LoggerUtils.d("");
                byte[] cid = readKernelData(0x9F27);
                if (cid != null) {
                    LoggerUtils.d("" + BytesUtils.bytesToHex(cid));
                    if ((cid[0] & 0xC0) == 0x80) {
                        LoggerUtils.d("");
                        return 0;
                    } else if ((cid[0] & 0xC0) == 0x40) {
                        LoggerUtils.d("");
                        return 1;
                    } else {
                        LoggerUtils.d("");
                        return 0;
                    }
                }
            } else {
                LoggerUtils.d("" + BytesUtils.bytesToHex(cardAuthData));
                // CDCVM counts as done when CTQ bytes 0 and 1 equal bytes 5 and 6 of 9F69, so 9F69
                // must be at least seven bytes long.
                boolean cdcvmSucceeded = ctq[0] == cardAuthData[5] && ctq[1] == cardAuthData[6];
                if (cdcvmSucceeded) {
                    LoggerUtils.d("");
                    return 0;
                } else {
                    LoggerUtils.d("");
                    return 1;
                }
            }
        }

        // The card asks for signature (CTQ byte 0 bit 0x40). A terminal that supports signature
        // gets result 4; one that only requires a CVM gets failure.
        if ((ctq[0] & 0x40) != 0) {
            if ((ttq[0] & 0x02) != 0) {
                LoggerUtils.d("");
                this.entryParams._OP_cvm = 0x10;
                return 4;
            }
            if ((ttq[1] & 0x40) != 0) {
                LoggerUtils.d("终端要求CVM,CDCVM未执行,卡片请求sigature,终端不支持sigature");
                this.entryParams._OP_cvm = (byte) 0xF0;
                return 1;
            }
        }

        // Neither online PIN, signature nor CDCVM is asked for by the card, yet the terminal
        // requires a CVM, so the decision fails.
        if ((ctq[0] & 0xC0) == 0 && (ctq[1] & 0x80) == 0 && (ttq[1] & 0x40) != 0) {
            LoggerUtils.d("111 CDCVM未执行,卡片不请求sigature,也不请求online pin,终端要求CVM,此时返回失败");
            this.entryParams._OP_cvm = (byte) 0xF0;
            return 1;
        }

        LoggerUtils.d("111 CDCVM未执行,卡片不请求sigature,也不请求online pin,终端不要求CVM,返回成功");
        this.entryParams._OP_cvm = (byte) 0xF0;
        return 0;
    }

    private int getCardType() {
        // Returns -1 when no AID can be read. Otherwise the first eight AID bytes are compared
        // with three reference values in order, giving 3, 1 or 2, and -2 when none matches.
        byte[] aid = getAidValue();
        if (aid == null) {
            return -1;
        }
        if (BytesUtils.compareBytes(aid, new byte[0], 8)) {
            LoggerUtils.d("111 ---Debit---");
            return 3;
        } else if (BytesUtils.compareBytes(aid, new byte[0], 8)) {
            LoggerUtils.d("111 ---Credit---");
            return 1;
        } else if (BytesUtils.compareBytes(aid, new byte[0], 8)) {
            LoggerUtils.d("111 ---Quasi-Credit---");
            return 2;
        }
        LoggerUtils.d("" + BytesUtils.bytesToHex(aid));
        return -2;
    }

    private int processPayWaveCvm() {
        LoggerUtils.d("111 paywaveCvmProcess:" + this.entryParams._OP_cvm);
        // Changes the CVM only when no CVM was chosen (0xF0): if CTQ byte 1 bit 0x80 is set it
        // becomes 0x30. Always returns 0.
        if (this.entryParams._OP_cvm != (byte) 0xF0) {
            return 0;
        }
        byte[] ctq = readKernelData(0x9F6C);
        if (ctq != null && (ctq[1] & 0x80) == 0x80) {
            this.entryParams._OP_cvm = 0x30;
        }
        return 0;
    }

    private int applyCvmLimit(long cvmLimit) {
        // decideCvm runs first because it sets _OP_cvm. For card types 1 and 2 under the limit,
        // that choice is then overwritten.
        int cvmResult = decideCvm();
        int cardType = getCardType();
        if (1 == cardType || 2 == cardType) {
            long transAmount = this.transData.nAmount + this.transData.nAmountOther;
            LoggerUtils.d("Trans Amout:" + transAmount);
            LoggerUtils.d("QPS Limit:" + cvmLimit);
            // With amounts in minor units, 5000 plus 0 against a limit of 10000 forces CVM 0xF0
            // and result 0, even if decideCvm asked for online PIN. A sum of 10001 would keep the
            // decideCvm outcome.
            if (transAmount <= cvmLimit) {
                LoggerUtils.v("Credit Card, AMT<=QPS LIMIT, NO PIN, NO signature");
                this.entryParams._OP_cvm = (byte) 0xF0;
                cvmResult = 0;
            }
        }
        // Only result 1 fails, and performTransaction turns that failure into outcome 0x0C.
        if (cvmResult == 1) {
            return ErrorCode.L3_ERR_FAIL;
        }
        if (cvmResult == 4) {
            this.signatureRequired = true;
            this.entryParams._OP_cvm = 0x10;
        } else if (cvmResult == 2) {
            this.entryParams._OP_cvm = 0x20;
        }
        return 0;
    }

    private byte[] buildStatusData(int tag) {
        byte[] data;
        // Packs entryParams fields into the byte layout for the given tag: 12 bytes for DF8129, 23
        // for DF8116 and 6 for DF8115. Any other tag returns null. The code shown only requests
        // DF8129.
        if (tag == 0xDF8129) {
            data = new byte[12];
            data[0] = this.entryParams._OP_status;
            data[1] = this.entryParams._OP_start;
            data[2] = this.entryParams._OP_online_response_data;
            data[3] = this.entryParams._OP_cvm;
            data[4] = this.entryParams._OP_ui_request_on_outcome_present;
            data[5] = this.entryParams._OP_ui_request_on_restart_present;
            data[6] = this.entryParams._OP_data_record_present;
            data[7] = this.entryParams._OP_discretionary_data_present;
            data[8] = this.entryParams._OP_receipt;
            data[9] = this.entryParams._OP_alternate_interface_preference;
            data[10] = this.entryParams._OP_field_off_request;
            data[11] = this.entryParams._OP_removal_timeout;
            return data;
        } else if (tag == 0xDF8116) {
            data = new byte[23];
            data[0] = this.entryParams._UI_message_id;
            data[1] = this.entryParams._UI_status;
            System.arraycopy(this.entryParams._UI_hold_time, 0, data, 2, 3);
            data[5] = this.entryParams._UI_language_len;
            System.arraycopy(this.entryParams._UI_language_preference, 0, data, 6, 8);
            data[14] = this.entryParams._UI_value_qualifier;
            System.arraycopy(this.entryParams._UI_value, 0, data, 15, 6);
            System.arraycopy(this.entryParams._UI_currency_code, 0, data, 21, 2);
            return data;
        } else if (tag == 0xDF8115) {
            data = new byte[6];
            data[0] = this.entryParams._ER_L1_indication;
            data[1] = this.entryParams._ER_L2_indication;
            data[2] = this.entryParams._ER_L3_indication;
            data[3] = this.entryParams._ER_SW1;
            data[4] = this.entryParams._ER_SW2;
            data[5] = this.entryParams._ER_MSG_ON_ERROR;
            return data;
        }
        return null;
    }

    /**
     * Reloads the stored AIDs after the terminal config when the EMV SP version
     * is below 108 or cannot be read.
     */
    private void resortAidList() {
        try {
            // Returns early when the SP version string, after removing the "libemv_spV" prefix, is
            // all digits and at least 108. An empty, missing or non-numeric version goes on to
            // rebuild the store.
            String spVersion = EmvConfigUtils.jniGetEMVSpVersion();
            LoggerUtils.d("resortAidList: " + spVersion);
            if (!TextUtils.isEmpty(spVersion)) {
                spVersion = spVersion.replace("libemv_spV", "");
                LoggerUtils.d("spVersion:" + spVersion + " " + StringUtils.isDigital(spVersion));
                // "libemv_spV107" becomes "107" and rebuilds; "libemv_spV108" becomes "108" and
                // returns.
                if (StringUtils.isDigital(spVersion) && Integer.parseInt(spVersion) >= 108) {
                    return;
                }
            }

            LoggerUtils.d("start resortAidList:");
            AID aidhandler = new AidImpl(4);
            List<AIDEntry> listAid = aidhandler.getAIDList();
            // Nothing to reorder when there are no AIDs.
            if (listAid == null || listAid.size() == 0) {
                LoggerUtils.d("end2 resortAidList");
                return;
            }
            byte[] firstAid = listAid.get(0).getAid();
            if (Arrays.equals(firstAid, new byte[16])) {
                LoggerUtils.d("end3 resortAidList");
                return;
            }

            // A missing terminal configuration stops the rebuild before the store is flushed, so
            // the existing records stay intact.
            byte[] tmnl = aidhandler.getTerminalConfig();
            if (tmnl == null || tmnl.length == 0) {
                LoggerUtils.d("end1 resortAidList");
                return;
            }

            // Every AID record is read out before the flush, because the flush clears the source.
            List<byte[]> listOldAid = new ArrayList<byte[]>();
            for (AIDEntry aid : listAid) {
                if (Arrays.equals(aid.getAid(), new byte[16])) {
                    continue;
                }
                byte[] aidItem = aidhandler.getAID(aid);
                if (aidItem != null) {
                    listOldAid.add(aidItem);
                }
            }

            // After this rewrite the terminal configuration is loaded first and the AIDs follow in
            // their original order.
            aidhandler.flush();
            aidhandler.loadTerminalConfig(tmnl);
            for (byte[] aidItem : listOldAid) {
                aidhandler.loadAID(aidItem);
            }
            LoggerUtils.d("end resortAidList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Card number extraction                                                 */
    /* ---------------------------------------------------------------------- */

    private String getCardNumber() {
        // Prefers tag 5A and falls back to the track 2 data in tag 57. Returns null when neither
        // yields a number.
        String pan = getPanFromTag5A();
        if (pan == null) {
            pan = getTrack2Pan();
        }
        return pan;
    }

    private String getPanFromTag5A() {
        // The PAN is the hex text before the first 'F' pad digit. For example, bytes ending in
        // 0x1F with 19 digits before the pad return those 19 digits.
        byte[] data = readKernelData(0x5A);
        if (data == null) {
            LoggerUtils.e("111 5A is null");
            return null;
        }
        String hexStr = BytesUtils.bytesToHex(data);
        int i;
        for (i = 0; i < hexStr.length(); i++) {
            if (hexStr.charAt(i) == 'f' || hexStr.charAt(i) == 'F') {
                return hexStr.substring(0, i);
            }
        }
        // The 19-digit limit is checked only when no pad digit was found. For example, an unpadded
        // 10-byte 5A (20 digits) returns null.
        if (i > 19) {
            LoggerUtils.e("" + i + " exceed max len 19");
            return null;
        }
        return hexStr.substring(0, i);
    }

    private String getTrack2Pan() {
        // Track 2 data is scanned up to the 'D' separator. For example, "4761739001010010D…"
        // returns the 16 digits before it.
        byte[] data = readKernelData(0x57);
        if (data == null) {
            return null;
        }
        String hexStr = BytesUtils.bytesToHex(data);
        int i;
        for (i = 0; i < hexStr.length(); i++) {
            if (hexStr.charAt(i) == 'd' || hexStr.charAt(i) == 'D') {
                break;
            }
        }
        // More than 19 digits before the separator (or no separator in a long value) returns null.
        if (i > 19) {
            LoggerUtils.e("" + i + "exceed Max len 19");
            return null;
        }
        return hexStr.substring(0, i);
    }

    public boolean isPreProcessDone() {
        // Reports the static flag: true from the start of preProcess until suspendKernels or
        // deactivate clears it.
        return inProgress;
    }

    public void setUiListener(UiListenerHolder io) {
        this.uiListener = io;
    }

    public void setCallbacks(EmvCallbackHandler callback) {
        this.callbackHandler = callback;
    }

    public int getClTransType() {
        // Same value as getTransKernelId.
        return this.kernelId;
    }

    public int deactivate() {
        // Suspends only the entry point, with reason 0xFF, unlike suspendKernels which also
        // suspends every kernel.
        inProgress = false;
        this.kernelService.NAPICLL2EntryPointSuspend(0xFF);
        return 0;
    }

    /* ---------------------------------------------------------------------- */
    /*  Main transaction processing                                            */
    /* ---------------------------------------------------------------------- */

    /**
     * Performs the main contactless transaction.
     *
     * @param tlvData  input TLV data
     * @param status   output status array
     * @return result code
     */
    public int performTransaction(EmvTLV[] tlvData, int[] status) {
        // Uses entryParams and transData prepared by preProcess. The flags reset here let
        // performTransaction be called again after a try-again result.
        resetState();

        ArrayList<EmvTLV> tlvList = new ArrayList<EmvTLV>();
        // Kernel options: bytes 2 and 3 are cleared when terminal flag byte 0 bit 0x80 is off,
        // byte 1 gains bit 0x02 for the APDU callback, and byte 4 gains bit 0x01 for the
        // after-final-select callback.
        byte[] performOptions = new byte[]{0x03, 0x01, 0x40, 0x54, 0x00};

        long cvmLimit = 0;
        // The first pass picks out only the capabilities and the CVM limit. The full input list is
        // still sent to the kernel below.
        for (int i = 0; i < tlvData.length; i++) {
            int len = tlvData[i].getLen();
            switch (tlvData[i].getTag()) {
                case 0x1F8165:
                    if (len == 4) {
                        System.arraycopy(tlvData[i].getValue(), 0, this.capabilities, 0, 4);
                    }
                    break;
                case 0x1F8124:
                    if (len == 6) {
                        // The six bytes are read as BCD digits. For example, 00 00 00 01 00 00
                        // gives "000000010000", which is 10000; a non-digit nibble would make
                        // parseLong throw.
                        cvmLimit = Long.parseLong(BytesUtils.bytesToHex(tlvData[i].getValue()));
                    }
                    break;
            }
        }

        // Capability byte 2 bit 0x08 fires UI event 1 before the kernel runs; its return value is
        // ignored.
        if ((this.capabilities[2] & 0x08) == 0x08) {
            this.uiListener.uiEvent(1, null);
        }

        for (int i = 0; i < tlvData.length; i++) {
            tlvList.add(tlvData[i]);
        }

        // All input TLVs are re-encoded into one buffer for the kernel, including the two read
        // above.
        byte[] processData = TLVUtils.getTLV(tlvList);
        byte[] ledControl = EmvL3Impl.getTerminalFlags();

        LoggerUtils.d("111 processData: " + BytesUtils.bytesToHex(processData));
        LoggerUtils.d("111 ledControl: " + BytesUtils.bytesToHex(ledControl));
        LoggerUtils.d("111 into ->NAPICLL2PerformTransaction");

        // Terminal flag byte 0 bit 0x80 gates every LED action in this class; byte 1 bit 0x80
        // picks delays or the 0xAA pattern over direct LED codes, and byte 0 bit 0x40 gates the
        // double beep.
        if ((ledControl[0] & 0x80) != 0x80) {
            LoggerUtils.d("111 set led param");
            performOptions[2] = 0x00;
            performOptions[3] = 0x00;
        }
        if (EmvL3Impl.isRfApduCallbackEnabled()) {
            LoggerUtils.d("111 set apdu callback");
            performOptions[1] |= 0x02;
        }
        if (EmvL3Impl.isRfAfsCallbackEnabled()) {
            LoggerUtils.d("111 set after final select callback");
            performOptions[4] |= 0x01;
            // The kernel is also told to stop at final selection whenever the after-final-select
            // callback is on.
            this.kernelService.NAPICLL2EntryPointSetRunToFinalSel(1);
        }

        LoggerUtils.d("" + BytesUtils.bytesToHex(performOptions));
        int ret = this.kernelService.NAPICLL2PerformTransaction(
                this.entryParams, this.transData, performOptions, processData, processData.length);
        LoggerUtils.d("111 clssProcessRes: " + ret);
        // -2014 returns before any outcome handling, so the kernels are not suspended here.
        if (ret == -2014) {
            return ErrorCode.L3_ERR_COLLISION;
        }

        // Read even on failure, so getTransKernelId reflects whatever kernel the kernel service
        // recorded.
        this.kernelId = this.transData.usKernelId[0];
        // The extra CVM logic runs only on the six outcomes handled below as success or online
        // paths.
        if (ret == 0x0B || ret == 0x0F || ret == 0x0D || ret == 0x0E
                || ret == 0x16 || ret == 0x17) {
            if (this.kernelId == 7) {
                // A failed qPBOC CVM decision rewrites the outcome to 0x0C, which then takes the
                // decline branch with status 3.
                ret = applyCvmLimit(cvmLimit) != 0 ? 0x0C : ret;
            } else if (this.kernelId == 3) {
                processPayWaveCvm();
            }
        }

        // A 0x13 outcome with L2 indication 5 is remembered so the default branch can offer
        // fallback.
        if (ret == 0x13 && this.entryParams._ER_L2_indication == 5) {
            LoggerUtils.v("111 ER_L2_MAX_LIMIT_EXCEEDED");
            this.erLimitExceeded = true;
        }

        // status[0] gets 0 for result 0, 4 for 0x0B/0x0F, 5 for 0x0D/0x0E/0x16/0x17, 2 for 0x11, 3
        // for 0x0C/0x14, and 1 otherwise. The caller's array must have at least one slot.
        switch (ret) {
            case 0:
                status[0] = 0;
                suspendKernels(0);
                // Writes the outcome parameters back as tag DF8129 after suspension, so later
                // reads see the final outcome.
                setKernelData(0xDF8129, buildStatusData(0xDF8129));
                break;

            case 0x0B:
            case 0x0F:
                if ((ledControl[0] & 0x80) == 0x80) {
                    if ((ledControl[1] & 0x80) == 0x80) {
                        try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
                    } else {
                        LedController.setLeds(0x56);
                    }
                }

                // With capability byte 2 bit 0x40 the UI must accept the PAN. A refusal returns
                // its code with status 1, before the kernels are suspended.
                if ((this.capabilities[2] & 0x40) == 0x40) {
                    String cardNum = getCardNumber();
                    int panRes = this.uiListener.confirmPan(cardNum);
                    if (panRes != 0) {
                        status[0] = 1;
                        return panRes;
                    }
                }
                // Status is set before suspension, so it stands even though suspendKernels' result
                // is ignored.
                status[0] = 4;

                suspendKernels(ret);

                if (this.entryParams._UI_message_id == 0x1A || this.entryParams.nSignatureReq == 1
                        || this.entryParams._OP_cvm == 0x10) {
                    this.signatureRequired = true;
                }
                // Outcome status 0x10 is stored in the DF8129 data written back just after.
                this.entryParams._OP_status = 0x10;
                setKernelData(0xDF8129, buildStatusData(0xDF8129));
                break;

            case 0x0D:
            case 0x0E:
            case 0x16:
            case 0x17:
                if ((ledControl[0] & 0x80) == 0x80) {
                    if ((ledControl[1] & 0x80) == 0x80) {
                        try { Thread.sleep(200); } catch (Exception e) { e.printStackTrace(); }
                        LedController.setLeds(0xAA);
                    } else {
                        LedController.setLeds(0x56);
                    }
                }

                if ((this.capabilities[2] & 0x40) == 0x40) {
                    String cardNum = getCardNumber();
                    int panRes = this.uiListener.confirmPan(cardNum);
                    if (panRes != 0) {
                        status[0] = 1;
                        return panRes;
                    }
                }

                // CVM 0x20 asks the callback handler for an online PIN. Any result other than 0 or
                // L3_ERR_BYPASS aborts with status 1.
                if (this.entryParams._OP_cvm == 0x20) {
                    LoggerUtils.d("111 ---cvm request online pin---");
                    int pinRes = this.callbackHandler.getOnlinePIN();
                    if (pinRes != 0 && pinRes != ErrorCode.L3_ERR_BYPASS) {
                        status[0] = 1;
                        return pinRes;
                    } else if (pinRes == ErrorCode.L3_ERR_BYPASS) {
                        // A bypassed PIN on card type 3 needs a signature when TTQ byte 1 bit 0x40
                        // is set.
                        int cardType = getCardType();
                        byte[] ttq = readKernelData(0x9F66);
                        if ((ttq != null && (ttq[1] & 0x40) != 0) && (3 == cardType)) {
                            this.signatureRequired = true;
                        }
                    }
                }

                // Kernel 7 already settled its signature decision in applyCvmLimit, so the general
                // signature rule is skipped for it.
                if (this.kernelId != 7) {
                    if (this.entryParams._UI_message_id == 0x1A || this.entryParams.nSignatureReq == 1
                            || this.entryParams._OP_cvm == 0x10) {
                        this.signatureRequired = true;
                    }
                }

                // Only kernel 13 records the outcome, which processOnlineResult needs.
                if (this.kernelId == 13) {
                    this.lastOutcome = ret;
                }

                status[0] = 5;

                // Kernel 6 sets bit 0x80 of the first TVR byte before the data goes online.
                if (this.kernelId == 6) {
                    byte[] tvr = readKernelData(0x95);
                    if (tvr != null) {
                        tvr[0] = (byte) (tvr[0] | 0x80);
                        setKernelData(0x95, tvr);
                    }
                }
                // Outcome status 0x30 is written back to DF8129 before the online step starts.
                this.entryParams._OP_status = 0x30;
                setKernelData(0xDF8129, buildStatusData(0xDF8129));
                break;

            case 0x11:
                if ((ledControl[0] & 0x80) == 0x80 && (ledControl[1] & 0x80) != 0x80) {
                    LedController.setLeds(0xA9);
                }
                suspendKernels(ret);
                status[0] = 2;

                // Fallback is checked after suspension. It needs terminalCtrl bit 0x80 and kernel
                // error -2105.
                if ((this.terminalCtrl & 0x80) == 0x80 && getKernelErrorCode() == -2105) {
                    LoggerUtils.v("111 ---FALLBACK---1");
                    return ErrorCode.L3_ERR_FALLBACK;
                }
                if ((ledControl[0] & 0x40) == 0x40) {
                    ErrorEvents.beepTwice();
                }
                LoggerUtils.d("111 EMV_TRANS_RF_TRYOTHERINT");
                // Otherwise the mapped kernel error is returned, never 0.
                return mapErrorCode();

            case 0x0C:
            case 0x14:
                if ((ledControl[0] & 0x80) == 0x80) {
                    if ((ledControl[1] & 0x80) == 0x80) {
                        try { Thread.sleep(200); } catch (Exception e) { e.printStackTrace(); }
                        LedController.setLeds(0xAA);
                    } else {
                        LedController.setLeds(0xA9);
                    }
                }
                suspendKernels(ret);
                // Status 3 also covers the 0x0C outcome that a failed qPBOC CVM check produced
                // above.
                status[0] = 3;
                this.entryParams._OP_status = 0x20;
                LoggerUtils.d("111 EMV_TRANS_RF_MCHIP_DENIAL");
                return mapErrorCode();

            default:
                if ((ledControl[0] & 0x80) == 0x80 && (ledControl[1] & 0x80) != 0x80) {
                    LedController.setLeds(0xA9);
                }

                // Captured before suspension, since the see-phone test below depends on this
                // value.
                this.lastError = mapErrorCode();
                status[0] = 1;

                suspendKernels(ret);

                // Fallback applies when terminalCtrl allows it and either kernel error -2105 or
                // the limit-exceeded outcome was seen.
                if (((this.terminalCtrl & 0x80) == 0x80
                        && (getKernelErrorCode() == -2105 || this.erLimitExceeded))) {
                    LoggerUtils.v("111 ---FALLBACK---2");
                    return ErrorCode.L3_ERR_FALLBACK;
                }

                // Java reads this as UI message 0x20, or kernel 7 with error -1422, or result -15;
                // any of these takes the see-phone path.
                if (this.entryParams._UI_message_id == 0x20 || (this.kernelId == 7)
                        && (-1422 == this.lastError) || ret == -15) {
                    LoggerUtils.v("111 see phone");
                    if ((ledControl[0] & 0x80) == 0x80) {
                        if ((ledControl[1] & 0x80) == 0x80) {
                            LedController.setLeds(0xAA);
                        }
                    }
                    // UI event 3 prompts the cardholder. A non-zero reply cancels the transaction.
                    int uiRes = this.uiListener.uiEvent(3, null);
                    if (uiRes != 0) {
                        if ((ledControl[0] & 0x40) == 0x40) {
                            ErrorEvents.beepTwice();
                        }
                        return ErrorCode.L3_ERR_CANCEL;
                    }
                    if ((ledControl[0] & 0x40) == 0x40) {
                        ErrorEvents.beepTwice();
                    }
                    // Kernels other than 2, or any kernel asking for a UI request on restart, get
                    // a restart set up at sequence 2 and L3_ERR_TRY_AGAIN.
                    if ((this.kernelId != 2) || (this.entryParams._OP_ui_request_on_restart_present == 1)) {
                        this.entryParams.emSeqStart = 2;
                        this.entryParams.ucRestart = 1;
                        return ErrorCode.L3_ERR_TRY_AGAIN;
                    } else {
                        // Kernel 2 without that UI request ends as success after writing DF8129.
                        setKernelData(0xDF8129, buildStatusData(0xDF8129));
                        return 0;
                    }
                } else {
                    // An outcome start value of 0x10 also means try again from sequence 2, but
                    // ucRestart is left unchanged.
                    if (this.entryParams._OP_start == 0x10) {
                        this.entryParams.emSeqStart = 2;
                        LoggerUtils.v("111 Try Again");
                        return ErrorCode.L3_ERR_TRY_AGAIN;
                    }
                    if ((ledControl[0] & 0x40) == 0x40) {
                        ErrorEvents.beepTwice();
                    }
                }

                if ((ledControl[0] & 0x80) == 0x80) {
                    byte ledMode = ledControl[1];
                }

                // A raw kernel result is returned when the kernel reports no error code and the
                // result is not -1. Otherwise the mapped error is returned.
                if ((this.kernelService.NAPICLL2GetErrorCode() == 0) && (ret != -1)) {
                    return ret;
                }
                LoggerUtils.d("111 EMV_ERR_CODE" + mapErrorCode());
                return mapErrorCode();
        }
        return 0;
    }

    /* ---------------------------------------------------------------------- */
    /*  Online result processing                                               */
    /* ---------------------------------------------------------------------- */

    /**
     * Processes the online authorization response.
     *
     * @param approved  authorization result
     * @param onlineRes online response data
     * @param output    result output
     * @return result code
     */
    public int processOnlineResult(boolean approved, EmvTLV[] onlineRes, int[] output) {
        // Collects the response code and issuer data from the host TLVs, may restart the Rupay
        // kernel, and passes the result to handleOnlineResponse. output[0] receives 4 on success
        // or 3 otherwise.
        byte[] respCode = new byte[2];
        byte[] field55 = new byte[256];
        byte[] issuerData = new byte[256];
        int fieldLen = 0;
        byte[] field55Data;
        int scriptFlag = 0;

        byte[] ledControl = EmvL3Impl.getTerminalFlags();
        if ((ledControl[0] & 0x80) == 0x80 && (ledControl[1] & 0x80) != 0x80) {
            LedController.setLeds(0xAA);
        }

        for (int i = 0; i < onlineRes.length; i++) {
            switch (onlineRes[i].getTag()) {
                case 0x8A:
                    // The response code is taken only from a two-byte 8A; otherwise it stays as
                    // two zero bytes.
                    if (onlineRes[i].getLen() == 2) {
                        System.arraycopy(onlineRes[i].getValue(), 0, respCode, 0, 2);
                    }
                    break;

                case 0x71:
                case 0x72:
                case 0x91:
                    // Values from tags 71, 72 and 91 are appended in arrival order into one
                    // 256-byte buffer. A value that would overflow it is skipped, while the values
                    // before it are kept.
                    if (onlineRes[i].getLen() < 0 || onlineRes[i].getLen() > field55.length - fieldLen) {
                        LoggerUtils.d("111 field55 overflow, skip tag " + Integer.toHexString(onlineRes[i].getTag())
                                + " len=" + onlineRes[i].getLen());
                        break;
                    }
                    // Issuer scripts (71/72) with content mark the response as carrying scripts
                    if (onlineRes[i].getTag() != 0x91 && onlineRes[i].getLen() > 0) {
                        scriptFlag = 1;
                    }
                    System.arraycopy(onlineRes[i].getValue(), 0, field55, fieldLen, onlineRes[i].getLen());
                    if (onlineRes[i].getTag() == 0x91) {
                        // issuerData holds only the last 91 value, starting at byte 0.
                        System.arraycopy(onlineRes[i].getValue(), 0, issuerData, 0, onlineRes[i].getLen());
                    }
                    fieldLen += onlineRes[i].getLen();
                    break;
                default:
                    break;
            }
        }

        LoggerUtils.d("111 field55 len=" + fieldLen);
        // Trims the accumulated data to its real length, so an empty response gives a zero-length
        // field 55.
        field55Data = new byte[fieldLen];
        System.arraycopy(field55, 0, field55Data, 0, fieldLen);

        // The Rupay restart needs kernel 13, a stored outcome of 0x17, and either a script or bit
        // 0x80 or 0x40 in the seventh byte of the 91 data.
        if (this.kernelId == 13 && this.lastOutcome == 23
                && (scriptFlag == 1 || ((issuerData[6] & 0x80) == 0x80)
                || ((issuerData[6] & 0x40) == 0x40))) {
            // Field 55 and the response code are loaded before the restart, because the restarted
            // kernel reads them from entryParams.
            if (this.entryParams._OP_start == 0x30) {
                this.entryParams.nField55Len = fieldLen;
                System.arraycopy(field55Data, 0, this.entryParams.pusField55, 0, fieldLen);
                System.arraycopy(respCode, 0, this.entryParams.pusAuthRespCode, 0, 2);
                LoggerUtils.d("111 rupay try again");
                // Only a cancel ends the method here. Any other restart result is dropped, and
                // handleOnlineResponse still runs.
                int restartRes = restartRupay();
                if (restartRes == ErrorCode.L3_ERR_CANCEL) {
                    suspendKernels(restartRes);
                    return ErrorCode.L3_ERR_CANCEL;
                }
            }
        }

        int ret = handleOnlineResponse(approved, respCode, field55Data);
        LoggerUtils.d("" + ret);

        // output[0] is decided before any restart below, so a later restart result does not change
        // it.
        if (ret == 0) {
            LoggerUtils.d("111 visa euro led");
            output[0] = 4;
        } else {
            output[0] = 3;
        }

        // Error message 0x21 triggers a suspension, after a D-PAS entry-point restart first for
        // kernel 6 when scripts were present.
        if (this.entryParams._ER_MSG_ON_ERROR == 0x21) {
            if (this.kernelId == 6) {
                if (1 == scriptFlag) {
                    ret = restartEntryPoint();
                }
            }
            suspendKernels(ret);
        }

        // A non-success output returns the mapped kernel error, never 0.
        if (output[0] == 4) {
            return 0;
        }

        return mapErrorCode();
    }

    /* ---------------------------------------------------------------------- */
    /*  Pre-processing session detection                                       */
    /* ---------------------------------------------------------------------- */

    /**
     * Pre-processes the contactless card session.
     *
     * @param input  input TLV data
     * @param status status output
     * @return result code
     */
    public int preProcess(EmvTLV[] input, int[] status) {
        // Marks the session as in progress before any step that can fail. A failed preProcess
        // therefore still leaves the flag set until a later suspend.
        LoggerUtils.d("111 preProcess into->");
        inProgress = true;
        byte enableOnlinePin = 0;

        // initTransaction must come before the AID load, which adds to the lists it creates.
        initTransaction();
        int re = loadAidFromFile();
        this.preProcessResult = re;
        // An AID-load failure returns its code with status 1 before the kernel is touched.
        if (re < 0) {
            status[0] = 1;
            return re;
        }

        // The current time fills all seven date bytes first. Tags 9A and 9F21 then overwrite bytes
        // 1–3 and 4–6, and byte 0 always comes from the clock.
        String transDate = TimeUtils.getCurrentTime("");
        BytesUtils.hexToBytes(transDate);
        System.arraycopy(BytesUtils.hexToBytes(transDate), 0, this.transData.usDate, 0, 7);

        for (int i = 0; i < input.length; i++) {
            int len = input[i].getLen();
            switch (input[i].getTag()) {
                case 0x9A:
                    if (len == 3) {
                        System.arraycopy(input[i].getValue(), 0, this.transData.usDate, 1, 3);
                    }
                    break;
                case 0x9C:
                    if (len == 1) {
                        this.entryParams.ucTransType = input[i].getValue()[0];
                    }
                    break;
                case 0x9F02:
                    if (len == 6) {
                        // Same BCD reading as the CVM limit. For example, 00 00 00 00 25 00 gives
                        // 2500.
                        this.transData.nAmount = Long.parseLong(BytesUtils.bytesToHex(input[i].getValue()));
                    }
                    break;
                case 0x9F03:
                    if (len == 6) {
                        this.transData.nAmountOther = Long.parseLong(BytesUtils.bytesToHex(input[i].getValue()));
                    }
                    break;
                case 0x9F21:
                    if (len == 3) {
                        System.arraycopy(input[i].getValue(), 0, this.transData.usDate, 4, 3);
                    }
                    break;
                case 0x1F8164:
                    if (len == 1) {
                        enableOnlinePin = input[i].getValue()[0];
                    }
                    break;
                case 0x1F8165:
                    if (len == 4) {
                        System.arraycopy(input[i].getValue(), 0, this.capabilities, 0, 4);
                        // Capability byte 2 bit 0x80 turns on online PIN regardless of any earlier
                        // 1F8164 value. Without it, a 1F8164 read earlier or later still decides.
                        if ((this.capabilities[2] & 0x80) == 0x80) {
                            enableOnlinePin = 0x40;
                        }
                    }
                    break;
                case 0x1F8126:
                    if (len == 1) {
                        this.entryParams.nForceOnlineEnable = input[i].getValue()[0];
                    }
                    break;
                case 0x1F8123:
                    if (len == 1) {
                        // Replaces the default control byte, so a value without bit 0x80 disables
                        // fallback for this transaction.
                        this.terminalCtrl = input[i].getValue()[0];
                    }
                    break;
            }
        }

        // Control bit 0x02 is always set, and bit 0x08 is added only when online PIN is enabled.
        this.entryParams.ucCtrl = (byte) (this.entryParams.ucCtrl | 0x02);
        if ((enableOnlinePin & 0x40) == 0x40) {
            this.entryParams.ucCtrl = (byte) (this.entryParams.ucCtrl | 0x08);
        }

        // Resets the entry-point sequence and outcome fields, so a reused session starts again
        // from sequence 0.
        this.entryParams.emSeqTo = 8;
        this.entryParams.ucCardNo = (byte) 0xA1;
        this.entryParams.emSeqStart = 0;
        this.entryParams._UI_message_id = 0x16;
        this.entryParams._UI_status = 1;
        this.entryParams._OP_status = (byte) 0xF0;
        this.entryParams._OP_start = (byte) 0xF0;
        this.entryParams._OP_cvm = (byte) 0xF0;
        this.entryParams._OP_ui_request_on_outcome_present = 0;
        this.entryParams._OP_data_record_present = 0;
        this.entryParams._OP_discretionary_data_present = 0;
        this.entryParams._OP_receipt = 0;
        this.entryParams._OP_alternate_interface_preference = (byte) 0xF0;
        this.entryParams._OP_field_off_request = (byte) 0xFF;
        this.entryParams._OP_online_response_data = (byte) 0xF0;

        LoggerUtils.d("" + BytesUtils.byteToHex(this.entryParams.ucCtrl));
        // Only result 0x10 counts as success; anything else suspends the entry point with that
        // result.
        int ret = this.kernelService.NAPICLL2EntryPointProcess(this.entryParams, this.transData);
        LoggerUtils.d("" + ret);

        // Result 0x11 gives status 2 and every other failure gives status 1.
        if (ret != 0x10) {
            LoggerUtils.d("" + getKernelErrorCode());
            this.kernelService.NAPICLL2EntryPointSuspend(ret);
            if (ret == 0x11) {
                status[0] = 2;
            } else {
                status[0] = 1;
            }
            // Fallback is reported only when terminalCtrl bit 0x80 is set and the kernel error is
            // -2105. Otherwise the mapped error is stored and returned.
            if (((this.terminalCtrl & 0x80) == 0x80)) {
                if (-2105 == getKernelErrorCode()) {
                    this.preProcessResult = ErrorCode.L3_ERR_FALLBACK;
                    return ErrorCode.L3_ERR_FALLBACK;
                }
            }

            LoggerUtils.d("111 preProcess end with error");
            this.preProcessResult = mapErrorCode();
            return mapErrorCode();
        }
        LoggerUtils.d("111 preProcess end successful");
        this.preProcessResult = 0;
        return 0;
    }

    /* ---------------------------------------------------------------------- */
    /*  Public interface                                                       */
    /* ---------------------------------------------------------------------- */

    public int endSession() {
        // Always returns 0, whatever the suspend calls report.
        suspendKernels(0);
        return 0;
    }

    public boolean isSignatureRequired() {
        // Stays true once set during the transaction until performTransaction or preProcess resets
        // it.
        return this.signatureRequired;
    }

    // the card's last GENERATE AC answered with a TC or an AAC, not an ARQC
    public boolean isTransCompleted() {
        // Returns false when tag 9F27 cannot be read.
        byte[] cid = readKernelData(0x9F27);
        return cid != null && (cid[0] & 0xC0) != 0x80;
    }

    public int getTransKernelId() {
        // Zero before performTransaction or after a reset.
        return this.kernelId;
    }

    public ep_opt getEntryParams() {
        // Returns the live object shared with the kernel; changes made by the caller affect later
        // kernel calls.
        return this.entryParams;
    }
}
