/*
 * Drives an EMV level-3 card transaction on top of a level-2 kernel service taken from the module
 * manager, choosing among contactless, magstripe, contact and manual-entry handlers that share
 * that service and one UI listener. A host calls init first to create the profile directory, load
 * the configuration bytes and initialize the kernels. performTransaction then detects a card, runs
 * the matching handler and reports through the listener, and completeTransaction finishes online
 * processing on the same interface. Between calls the instance keeps the detected interface, the
 * transaction type and a one-element result array that the handlers write into, and
 * terminateTransaction clears the interface. getData and its helpers derive PAN, tracks, dates,
 * names and CVM results from kernel tag data or from the card detector, depending on that
 * interface.
 */
package com.newland.sdk.emvl3.internal.transaction;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.newland.nsdk.core.api.common.emv.EMVErrorMessage;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.internal.NSDKModuleManagerImpl;
import com.newland.nsdk.core.internal.emvl2.EMVL2ServiceImpl;
import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.ErrorMessage;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.EmvTLV;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.common.util.TLVUtils;
import com.newland.sdk.emvl3.api.internal.EmvL3;
import com.newland.sdk.emvl3.api.internal.listener.CompleteTransactionListener;
import com.newland.sdk.emvl3.api.internal.listener.PerfromTransactionListener;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;

import app.indicator.ErrorEvents;
import app.indicator.LedController;

import java.io.File;
import java.util.List;

public class EmvL3Impl implements EmvL3 {
    /**
     * Shared by every instance: only the first constructor creates it and registers it with both
     * the contact and contactless kernels.
     */
    private static EmvCallbackHandler callbacks;
    private static UiListenerHolder uiListener;
    private EMVL2ServiceImpl service;
    private TransactionProcessor contactlessHandler;
    private MagstripeHandler magstripeHandler;
    private TransactionFlow contactHandler;
    private ManualHandler manualHandler;
    /**
     * One-element out-parameter handed to each handler, which writes the transaction outcome into
     * slot 0; resetTransaction replaces the array, so a reference kept from an earlier run no
     * longer tracks the current one.
     */
    private int[] transResult = new int[1];
    /**
     * Eight configuration bytes shared by all instances; init copies profile data into it, and
     * getConfig/setConfig address it with masks whose high byte is the index and whose low byte is
     * the bit mask.
     */
    private static byte[] configBytes = new byte[8];
    private CardDetector cardDetector;
    /**
     * 0 means no interface is known; otherwise 1, 2, 4 or 8, which the transaction switch handles
     * as magstripe, contact, contactless and manual entry, and which completeTransaction and the
     * data getters branch on.
     */
    private int currentInterface = 0;
    private int transType;
    /**
     * The interface mask given to doTransaction, kept unchanged so the fallback and retry paths
     * can derive a narrower mask from it.
     */
    private int inputInterface = 0;
    /**
     * Result of contactless pre-processing, -1 until it runs; the contactless branch only runs the
     * kernel when this is 0, and resetTransaction does not clear it.
     */
    private int preProcessResult = -1;
    /**
     * Per-transaction flags copied from TLV tag 0x1F8129: bit 0x80 of byte 0 gates LED updates and
     * bit 0x40 gates the double beep on a collision. resetTransaction zeroes it in place.
     */
    private static byte[] terminalFlags = new byte[3];
    private static boolean rfApduCallbackEnabled = false;
    private static boolean rfAfsCallbackEnabled = false;
    /**
     * Optional flags from TLV tag 0x1F8165; once extraFlagsSet is true, bits 0x20 and 0x10 of byte
     * 2 take precedence over the configured RF APDU and AFS callback settings.
     */
    private static byte[] extraFlags = new byte[4];
    private static boolean extraFlagsSet = false;

    /**
     * Returns the live array, so callers see both the zeroing in resetTransaction and the bytes
     * doTransaction copies in.
     */
    static byte[] getTerminalFlags(){
        return terminalFlags;
    }

    /**
     * The per-transaction byte wins over the value applyConfig took from configuration bit 0x04,
     * e.g. extraFlags[2] = 0x20 enables it even when that bit is clear.
     */
    static boolean isRfApduCallbackEnabled(){
        if(extraFlagsSet) {
            return ((extraFlags[2] & 0x20) == 0x20);
        }
        else {
            return rfApduCallbackEnabled;
        }
    }

    /**
     * Same precedence as isRfApduCallbackEnabled, using bit 0x10 of extraFlags[2] and
     * configuration bit 0x08.
     */
    static boolean isRfAfsCallbackEnabled(){
        if(extraFlagsSet) {
            return ((extraFlags[2] & 0x10) == 0x10);
        }
        else {
            return rfAfsCallbackEnabled;
        }
    }

    public  EmvL3Impl(){
        LoggerUtils.d(" ForthModuleManage init");
        // A failed init is only logged; construction goes on and fetches the level-2 module
        // regardless.
        try {
            NSDKModuleManagerImpl.getInstance().init();
        } catch (NSDKException e) {
            LoggerUtils.d("111 NSDKModuleManagerImpl.getInstance().init:"+e.getCode());
            e.printStackTrace();
        }
        service = (EMVL2ServiceImpl) NSDKModuleManagerImpl.getInstance().getModule("EMV_L2_SERVICE");
        // The contactless and contact handlers receive the same level-2 service instance that this
        // class also calls directly for tag data.
        contactlessHandler= new TransactionProcessor(service);
        magstripeHandler = new MagstripeHandler();
        manualHandler = new ManualHandler();
        contactHandler=new TransactionFlow(service);

        cardDetector=CardDetector.getInstance();

        // Because the listener and the callback object are static, later instances only wire their
        // new handlers to the pair the first instance created and registered.
        if (uiListener == null)
            uiListener = new UiListenerHolder();
        if (callbacks == null) {
            callbacks = new EmvCallbackHandler();
            callbacks.setCallback(uiListener);
            service.NAPIEMVL2SetCallbackFunction(callbacks);
            service.NAPICLL2SetCallbackFunction(callbacks);
        }
        contactlessHandler.setCallbacks(callbacks);
        contactlessHandler.setUiListener(uiListener);
        contactHandler.setCallback(uiListener);
        magstripeHandler.setListener(uiListener);
        manualHandler.setListener(uiListener);

    }



    /**
     * Pushes configuration byte 0 into the kernels: bit 0x01 becomes service setting 0x101 and bit
     * 0x02 setting 0x201 (as 1 or 0), while bits 0x04 and 0x08 set the static RF APDU and AFS
     * callback defaults. Only configBytes[0] is read because these masks have a zero high byte.
     * Always returns 0.
     */
    private int applyConfig(){

        if (getConfig(0x01))
            service.NAPIEMVL2SetConfig(0x101, 1);
        else
            service.NAPIEMVL2SetConfig(0x101, 0);

        if (getConfig(0x02))
            service.NAPIEMVL2SetConfig(0x201, 1);
        else
            service.NAPIEMVL2SetConfig(0x201, 0);

        if (getConfig(0x04)) {

            LoggerUtils.d("111 Configured to set to RF apdu callback ");
            rfApduCallbackEnabled = true;
        }
        else {
            LoggerUtils.d("111 Configured to not set to RF apdu callback");
            rfApduCallbackEnabled = false;
        }

        if (getConfig(0x08)) {
            LoggerUtils.d("111 Configured to set to RF AFS callback ");
            rfAfsCallbackEnabled = true;
        }
        else {
            LoggerUtils.d("111 Configured to not set to RF AFS callback");
            rfAfsCallbackEnabled = false;
        }

        return  0;
    }


    /**
     * True only for the nine listed tags, which include the interface, option and attempt-limit
     * tags doTransaction reads from its input TLV.
     */
    static boolean isKnownTag(int tag) {
        switch (tag){
            case 0x1F8102:
            case 0x1F8164:
            case 0x1F8121:
            case 0x1F8122:
            case 0x1F8123:
            case 0x1F8124:
            case 0x1F8125:
            case 0x1F8126:
            case 0x1F8127:
                return true;
            default: return false;
        }
    }

    /**
     * Nothing here resets the contactless handler or preProcessResult, so a result from an earlier
     * clssPreProcess is still used by the next doTransaction.
     */
    private int resetTransaction() {
        LoggerUtils.d("111 initTransaction->");

        currentInterface = 0;
        inputInterface = 0;
        transType = 0;

        transResult = new int[1];

        magstripeHandler.prepare();


        manualHandler.clearManualPan();



        contactHandler.initTransaction();

        // Zeroed by copying from fresh arrays rather than reallocating, so references returned by
        // getTerminalFlags stay valid.
        System.arraycopy(new byte[terminalFlags.length], 0, terminalFlags, 0, terminalFlags.length);
        System.arraycopy(new byte[extraFlags.length], 0, extraFlags, 0, extraFlags.length);
        extraFlagsSet = false;

        // The return value is discarded here, while the contact branch of doTransaction treats a 1
        // from the same call as card removal.
        service.GetExceptionRemove();

        return 0;

    }

    /**
     * Runs one transaction synchronously, returning an error code and leaving the outcome in
     * transResult[0]. Input TLV tags may preset the interface, allow swiping chip cards, cap
     * contact retries and supply flag bytes; the loop then detects a card and dispatches by
     * interface, detecting again with a narrowed mask after a fallback or retry. A nonzero UI
     * reply ends it early with that value.
     */
    private int doTransaction(int input, int timeout, byte[] transData){

        LoggerUtils.v("111 L3 SDK Version:4.3.7");

        if (transData!=null){
            LoggerUtils.d("111 performTransaction data:"+ BytesUtils.bytesToHex(transData));
        }

        int transTimeout=0;
        int offset = 0;
        boolean magOption = false;
        int postTransRet=0;
        int numATR = 0;
        int maxATR = 3;

        resetTransaction();

        // Set before validation, so even a parameter error leaves outcome 1 for performTransaction
        // to report.
        transResult[0] = 1;

        if (transData == null || transData.length < 5)
            return ErrorCode.L3_ERR_PARAM;

        inputInterface = input;

        // Timeouts above 999 are replaced by 60, e.g. 1500 becomes 60 while 30 stays 30; negative
        // values are rejected below, and 0 reaches card detection unchanged.
        transTimeout = timeout > 999 ? 60 : timeout;//60s

        if (transTimeout < 0)
            return ErrorCode.L3_ERR_PARAM;

        LoggerUtils.d("111 input=0x" + String.format("", input));
        LoggerUtils.d("111 timeout=" + transTimeout);
        LoggerUtils.d("111 data.length=" + transData.length);

        EmvTLV[] transTLV = null;

        transTLV = TLVUtils.getTLVList(transData, offset, transData.length);

        if (transTLV == null||transTLV.length==0)
            return ErrorCode.L3_ERR_PARAM;
        for (int i = 0; i < transTLV.length; i++){
            switch (transTLV[i].getTag()) {
                case 0x1F8121:
                    // Presets the interface so detection is skipped; for contact (2) or
                    // contactless (4) a TransactionResult carrying it is handed to the
                    // CardDetector singleton. This tag and the two below are read through
                    // getValue()[0], so each needs at least one value byte.
                    currentInterface = transTLV[i].getValue()[0];
                    LoggerUtils.d("" + currentInterface);
                    if (currentInterface == 2
                            || currentInterface == 4) {
                        TransactionResult cardResult = new TransactionResult();
                        cardResult.setCurrentInterface(currentInterface);
                        CardDetector.getInstance().setCurrentResult(cardResult);
                    }
                    break;
                case 0x1F8127:
                    // Limit on contact fallbacks before switching to swipe; stays 3 when the tag
                    // is absent.
                    maxATR = transTLV[i].getValue()[0];
                    break;
                case 0x1F8125:
                    // Value 0x01 lets a swiped chip card be processed as magstripe instead of
                    // being redirected to chip entry.
                    if (transTLV[i].getValue()[0] == 0x01) {
                        magOption = true;
                    }
                    break;
                case 0x1F8129:
                    // Copies exactly three bytes, so a shorter value makes arraycopy throw and a
                    // longer one is truncated; tag 0x1F8165 below copies four bytes the same way.
                    System.arraycopy(transTLV[i].getValue(), 0, terminalFlags, 0, terminalFlags.length);
                    break;
                case 0x1F8165:
                    System.arraycopy(transTLV[i].getValue(), 0, extraFlags, 0, extraFlags.length);
                    extraFlagsSet = true;
                    break;
                default:
                    break;
            }
        }

        boolean contactless_fDDA = ((terminalFlags[0] & 0x80) == 0x80);

        LoggerUtils.d("111 currentInterface=0x" + String.format("", currentInterface));
        LoggerUtils.d("" + magOption);
        LoggerUtils.d("111 clssPreProcessDone:" + contactlessHandler.isPreProcessDone());
        LoggerUtils.d("" + contactless_fDDA);

        // When contactless is requested and clssPreProcess was not called beforehand,
        // pre-processing runs here with this input TLV.
        if ((input & 0x04) != 0 && !contactlessHandler.isPreProcessDone()) {
            preProcessResult = contactlessHandler.preProcess(transTLV, transResult);
            LoggerUtils.d("111 contactless pre-process, ret=" + preProcessResult);
        }

        // Skipped when the interface is preset, since no card has to be presented; e.g. input 3
        // maps to prompt code 5 and input 7 to 7.
        if (currentInterface == 0){
            // prompt for the interfaces that are about to be polled
            int uiResult = sendUiEvent(mapInterfaceCode(input));
            if (uiResult != 0) {
                return  uiResult;
            }
        }

        //tap Card Detection
        while (true) {
            // Runs on the first pass and again whenever a branch resets currentInterface to 0 and
            // continues, by then possibly with a narrowed input mask.
            if (currentInterface == 0) {
                if ((input & 0x04) != 0 && contactless_fDDA) {
                    LedController.setLeds(0x6A);
                }

                int ret = cardDetector.detectCard(input, transTimeout);
                currentInterface = cardDetector.getCardInterface();

                LoggerUtils.d("111 cardDetect, ret=" + ret);
                LoggerUtils.d("111 currentInterface:" + currentInterface);

                // Any detection error ends the transaction; a collision additionally beeps twice
                // when terminal flag bit 0x40 is set.
                if (ret != 0) {
                    if (ret == ErrorCode.L3_ERR_COLLISION) {
                        if ((terminalFlags[0] & 0x40) == 0x40) {
                            ErrorEvents.beepTwice();
                        }
                    }
                    return ret;
                }
            }

            switch (currentInterface) {
                case 4:
                    LoggerUtils.d("111 -----Contactless-----");
                    transType = 7;
                    // Without a successful pre-process the stored pre-process result, or the
                    // initial -1, becomes the result.
                    if (preProcessResult == 0) {
                        postTransRet = contactlessHandler.performTransaction(transTLV, transResult);
                        LoggerUtils.d("111 transClss.perform ret" + postTransRet);
                    } else
                        postTransRet = preProcessResult;

                    if (postTransRet == ErrorCode.L3_ERR_FALLBACK) {
                        // Fallback narrows detection to contact and magstripe: original input 0x07
                        // becomes 0x03, while 0x04 alone leaves 0 and the fallback error is
                        // returned.
                        input = inputInterface & 0x03;
                        if (input == 0) {
                            return ErrorCode.L3_ERR_FALLBACK;
                        }
                        currentInterface = 0;

                        int uiResult = sendUiEvent(12);
                        if (uiResult != 0) {
                            return uiResult;
                        }
                        if (contactless_fDDA) {
                            LedController.setLeds(0xAA);
                        }
                        continue;
                    } else if (postTransRet == ErrorCode.L3_ERR_TRY_AGAIN) {
                        // Try-again restores every card interface originally requested (input &
                        // 0x07), prompts with code 9 and detects again.
                        currentInterface = 0;
                        input = inputInterface & 0x07;
                        int uiResult = sendUiEvent(9);
                        if (uiResult != 0) {
                            return uiResult;
                        }
                        continue;
                    } else if (postTransRet == ErrorCode.L3_ERR_COLLISION) {
                        if ((terminalFlags[0] & 0x40) == 0x40) {
                            ErrorEvents.beepTwice();
                        }
                    }
                    break;

                case 1:

                    LoggerUtils.d("111 -----MAGSTRIPE-----");
                    // transType 128 marks a swipe retry after repeated contact fallbacks; the chip
                    // check is then skipped and transType stays 128, which getData(9) reports.
                    if (transType != 128) {
                        // Unless the input TLV allowed it, a swiped chip card is sent back to
                        // contact or contactless entry (input & 0x06) with prompt 10; if neither
                        // was requested the swipe-chip error is returned.
                        if (!magOption && cardDetector.isChipCard()) {
                            input = inputInterface & 0x06;
                            if (input == 0)
                                return ErrorCode.L3_ERR_SWIPE_CHIP;

                            int uiResult = sendUiEvent(10);
                            if (uiResult != 0) {
                                return uiResult;
                            }
                            currentInterface = 0;

                            continue;
                        }
                        transType = 2;
                    }
                    if (contactless_fDDA) {
                        LedController.setLeds(0xAA);
                    }
                    // The contactless field is deactivated before a non-contactless card is
                    // processed; the contact and manual branches do the same.
                    contactlessHandler.deactivate();
                    postTransRet = magstripeHandler.processMsr(transTLV, transResult);
                    break;

                case 2:
                    LoggerUtils.d("111 -----CONTACT-----");
                    if (contactless_fDDA) {
                        LedController.setLeds(0xAA);
                    }
                    contactlessHandler.deactivate();
                    transType = 5;

                    postTransRet = contactHandler.startTransaction(transTLV, transResult);

                    // A 1 after the kernel returns overrides whatever it reported with the
                    // removal-interrupt error.
                    if (1 == service.GetExceptionRemove()){
                        postTransRet = ErrorCode.L3_ERR_REMOVE_INTERRUPT;
                    }

                    // Fallbacks are counted within this call. With maxATR 3, the first and second
                    // send UI event 5 and, because currentInterface stays 2, rerun the contact
                    // kernel on the same card after one second without new detection; the third
                    // resets the count and, if magstripe was requested, retries by swipe with
                    // transType 128 and prompt 11.
                    if (postTransRet == ErrorCode.L3_ERR_FALLBACK) {
                        numATR++;
                        if (numATR >= maxATR) {
                            numATR = 0;
                            input = inputInterface & 0x01;
                            if (input == 0)
                                return ErrorCode.L3_ERR_FALLBACK;
                            transType = 128;
                            currentInterface = 0;
                            postTransRet = sendUiEvent(11);
                            if (postTransRet != 0) {
                                return postTransRet;
                            }
                            continue;
                        } else {
                            // Sent as event 5 with no payload, unlike the one-byte prompt codes
                            // that sendUiEvent wraps in event 0.
                            postTransRet = uiListener.uiEvent(5, null);
                            if (postTransRet != 0) {
                                return postTransRet;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                    }
                    break;
                case 8:
                    LoggerUtils.d("111 -----MANUAL-----");
                    if (contactless_fDDA) {
                        LedController.setLeds(0xAA);
                    }

                    contactlessHandler.deactivate();
                    transType = 1;

                    postTransRet = manualHandler.processManualPan(transTLV, transResult);

                    break;

                default:
                    LoggerUtils.e("111 Error currentInterface=" + currentInterface);
                    // An interface outside 1, 2, 4 and 8 ends the loop with -1.
                    postTransRet = -1;
                    break;
            }
            // Every branch that neither continues nor returns leaves the loop after one pass.
            break;
        }
        LoggerUtils.v("111 performTransaction, ret=" + postTransRet);
        LoggerUtils.v("111 performTransaction transResult=" + transResult[0]);
        return  postTransRet;
    }

    private int getTransResult(){
        return transResult[0];
    }

    /**
     * Reads a raw tag value from the kernel matching the interface CardDetector reports, not
     * currentInterface: for contact, tags the handler keeps locally come from it and the rest from
     * the level-2 kernel; contactless tags come from the entry point. Values are capped by the
     * 256-byte buffer, and any other interface or a length of 0 or less gives null.
     */
    private byte[] getTagData(int tag){
        byte[] value = new byte[256];
        int length = 0;

        if(this.cardDetector.getCardInterface() == 2){
            if(contactHandler.isLocalTag(tag)){
                return contactHandler.getConfigValue(tag);
            }

            length = service.NAPIEMVL2GetData(tag, value, value.length);
        }else if (this.cardDetector.getCardInterface() == 4){
            length = service.NAPICLL2EntryPointGetData(tag, value, value.length);
        }

        if(length<=0){
            return null;
        }

        byte[] result = new byte[length];
        System.arraycopy(value, 0, result, 0, length);
        return result;
    }

    // maps an input interface mask to the code of the UI event that prompts for it
    private int mapInterfaceCode(int interfaces){
        // Values outside 1 to 15, including 0, pass through unchanged; e.g. 4 gives 3 and 8 gives
        // 0x00.
        switch (interfaces) {
            case 1:
                interfaces = 1;
                break;
            case 2:
                interfaces = 2;
                break;
            case 3:
                interfaces = 5;
                break;
            case 4:
                interfaces = 3;
                break;
            case 5:
                interfaces = 6;
                break;
            case 6:
                interfaces = 4;
                break;
            case 7:
                interfaces = 7;
                break;
            case 8:
                interfaces = 0x00;
                break;
            case 9:
                interfaces = 0x10;
                break;
            case 10:
                interfaces = 0x11;
                break;
            case 11:
                interfaces = 0x0D;
                break;
            case 12:
                interfaces = 0x12;
                break;
            case 13:
                interfaces = 0x0E;
                break;
            case 14:
                interfaces = 0x0F;
                break;
            case 15:
                interfaces = 0x08;
                break;
        }
        return interfaces;
    }

    /**
     * Sends a prompt as UI event 0 with a one-byte code; callers treat any nonzero reply as a stop
     * request and return it as their own result.
     */
    private int sendUiEvent(int event){
        int result = uiListener.uiEvent(0, new byte[]{(byte) event});
        LoggerUtils.d( "uiEvent result:"+result);
        return result;
    }

    /**
     * Yields a CVM outcome only for contactless, starting from the entry-point CVM option; other
     * interfaces get intToBytes(-1). For contactless transaction type 4, a tag 9F71 value longer
     * than two bytes with byte 0 equal to 1 and byte 2 equal to 2 gives 0x30; otherwise the first
     * byte of tag 9F34 maps 0x41 or 0x01 to 0x30 and 0x1F to 0x00, else the option is used.
     * Without 9F71 only the 0x1F rule applies.
     */
    private byte[] getCvmResult(){
        byte[] cvmResults;
        byte[] amexCvm;
        int cardCvm;
        byte opcvm;

        cvmResults = getTagData(0x9f34);

        if (currentInterface == 4) {
            // The option is a byte, so values with the top bit set are sign-extended when widened
            // for intToBytes, e.g. 0x80 becomes -128.
            opcvm = contactlessHandler.getEntryParams()._OP_cvm;

            LoggerUtils.d("111 catactless gstEntryPointOpt._OP_cvm: " + opcvm);
            if (contactlessHandler.getClTransType() == 4) {
                amexCvm = getTagData(0x9f71);
                //0x9f34
                cardCvm = cvmResults == null ? 0 : (cvmResults[0] & 0xff);
                if (null != amexCvm) {
                    LoggerUtils.d("111 Amex Mobile CVM result:" + BytesUtils.bytesToHex(amexCvm));
                    if (amexCvm.length > 2 && 0x01 == amexCvm[0] && 0x02 == amexCvm[2]) {
                        LoggerUtils.d("111 Amex Mobile CVM performed and successful, 9F34: " + BytesUtils.bytesToHex(cvmResults));
                        return BytesUtils.intToBytes(0x30);
                    } else if (0x41 == cardCvm || cardCvm == 0x01) {
                        return BytesUtils.intToBytes(0x30);
                    } else if (cardCvm == 0x1F) {
                        return BytesUtils.intToBytes(0x00);
                    } else {
                        return BytesUtils.intToBytes(opcvm);
                    }
                } else {
                    if (cardCvm == 0x1F) {
                        return BytesUtils.intToBytes(0x00);
                    }
                    return BytesUtils.intToBytes(opcvm);
                }
            } else {
                return BytesUtils.intToBytes(opcvm);
            }
        }

        return BytesUtils.intToBytes(-1);
    }

    /**
     * Magstripe cards take the PAN from the card detector; other interfaces try tag 5A, then track
     * 2, and return the digit text as bytes, or null when both fail.
     */
    private byte[] getPan(){
        if (currentInterface == 1){
            return cardDetector.getPan();
        }
        String pan= getPanFromTag5A();
        if (pan == null){
            pan = getPanFromTrack2();
        }
        if (pan == null)
            return null;

        return pan.getBytes();
    }

    /**
     * Renders the tag as hex and cuts it at the first F nibble, e.g. bytes 12 34 56 78 90 12 34 5F
     * give "123456789012345"; both letter cases are checked so the hex case does not matter.
     */
    private String getPanFromTag5A(){
        byte[] panBytes = getTagData(0x5A);
        if (panBytes==null){
            LoggerUtils.e("111 5A is null");
            return null;
        }
        String panStr = BytesUtils.bytesToHex(panBytes);
        int k = 0;
        while (k < panStr.length()){
            if ((panStr.charAt(k) == 'f') || (panStr.charAt(k) == 'F'))
                break;
            k++;
        }

        if (k > 19) //PAN is at most 19 digits
        {
            LoggerUtils.e( k+" exceed max len 19");
            return null;
        }

        panStr = panStr.substring(0, k);
        return panStr;

    }

    /**
     * getTrack2 returns the track as ASCII hex text, so the PAN is everything before the first D
     * separator; with no separator the whole text is taken, still under the 19-digit limit.
     */
    private String getPanFromTrack2(){
        byte[] track2Bytes=getTrack2();
        if (track2Bytes == null)
            return null;

        String trackString;
        trackString = new String(track2Bytes);
        int k = 0;
        while (k < trackString.length()){
            if ((trackString.charAt(k) == 'd') || (trackString.charAt(k) == 'D'))
                break;
            k++;
        }

        if (k > 19) //PAN is at most 19 digits
        {
            LoggerUtils.e( k+" exceed max len 19");
            return null;
        }

        trackString = trackString.substring(0, k);
        return trackString;

    }

    private byte[] getTrack1(){
        if (currentInterface == 1){
            return cardDetector.getTrack1();
        }
        return getTagData(0x56);
    }

    /**
     * Outside magstripe, track 2 comes from tag 57 or, only when the contactless transaction type
     * is 2, from tag 9F6B. The bytes become hex text cut at the first F nibble and returned as
     * ASCII, e.g. bytes 12 34 D2 51 2F give "1234D2512"; more than 37 characters returns null.
     * getPanFromTrack2, getExpiryDate and getServiceCode parse this text form.
     */
    private byte[] getTrack2(){
        if (currentInterface == 1){
            return cardDetector.getTrack2();
        }

        int k = 0;
        byte[] track2Bytes = getTagData(0x57);
        if (track2Bytes==null){
            if (2 != contactlessHandler.getClTransType())
                return null;

            // fall back to tag 9F6B
            track2Bytes = getTagData(0x9f6b);
            if (track2Bytes == null)
                return null;
        }

        String track2Hex = BytesUtils.bytesToHex(track2Bytes);

        while (k < track2Hex.length()){
            if ((track2Hex.charAt(k) == 'F') || (track2Hex.charAt(k) == 'f'))
                break;
            k++;
        }
        if (k > 37)
        {
            LoggerUtils.e("111 Track len="+k+"exceed Max len 37");
            return null;
        }
        track2Hex = track2Hex.substring(0, k);

        return track2Hex.getBytes();
    }

    private byte[] getTrack3(){
        if (currentInterface == 1){
            return cardDetector.getTrack3();
        }
        return null;
    }

    /**
     * Returns six characters as ASCII: magstripe appends "00" to the detector's date; otherwise
     * tag 5F24 is rendered as hex (bytes 25 12 31 give "251231"), and without it the four
     * characters after the track 2 separator get "00" appended, so "...D2512..." gives "251200".
     */
    private byte[] getExpiryDate(){
        String str;
        byte[] buff;
        if (currentInterface == 1){
            str=cardDetector.parseExpireDate()+"00";
        }else {
            buff = getTagData(0x5f24);

            if (buff == null){
                buff = getTrack2();
                if (buff == null)
                    return null;
                String track2 = new String(buff);
                int k = 0;
                while (k < track2.length()){
                    if ((track2.charAt(k) == 'D') || (track2.charAt(k) == 'd'))
                        break;
                    k++;
                }
                track2 = track2.substring(k + 1, k + 1+4);
                str = track2 + "00";
            }else
                str=BytesUtils.bytesToHex(buff);
        }

        if (str==null)
            return null;

        return str.getBytes();
    }

    /**
     * Yields three characters as ASCII. From track 2 it skips the separator and the four
     * characters after it, so a separator at index 16 gives characters 21 to 23; from tag 5F30 the
     * hex text drops its first character, e.g. bytes 02 01 give "0201" and then "201".
     */
    private byte[] getServiceCode(){
        byte[] buff;
        String str;
        if (currentInterface == 1){
            str=cardDetector.getServiceCode();
        }else {
            buff = getTagData(0x5f30);

            if (buff == null){
                buff = getTrack2();
                if (buff == null)
                    return null;
                String track2 = new String(buff);
                int k = 0;
                while (k < track2.length()){
                    if ((track2.charAt(k) == 'D') || (track2.charAt(k) == 'd'))
                        break;
                    k++;
                }
                track2 = track2.substring(k + 5 , k + 5 + 3);
                str = track2;
            }else{
                String serviceCode = BytesUtils.bytesToHex(buff);
                str = serviceCode.substring(1, 4);
            }
        }

        if (str==null)
            return null;

        return str.getBytes();
    }

    /**
     * Tag 5F20, trimmed, is preferred; otherwise the text between the first and second '^' of
     * track 1 is taken (from the detector for magstripe, tag 56 otherwise), e.g.
     * "B1234^NAME/TEST^25" gives "NAME/TEST". Without a second '^' the rest of the string is used.
     */
    private byte[] getCardholderName(){
        byte[] buff;
        String str;
        if (currentInterface == 1){
            buff=cardDetector.getTrack1();
            if (buff==null)
                return null;
            str=new String(buff);
        }else {
            buff = getTagData(0x5f20);
            if (buff!=null){
                return new String(buff).trim().getBytes();
            }
            buff = getTagData(0x56);
            if (buff == null)
                return null;
            str=new String(buff);

        }
        int k = 0;
        while (k < str.length()){
            if (str.charAt(k) == '^')
                break;
            k++;
        }
        int n = k;
        k++;
        while (k < str.length()){
            if (str.charAt(k) == '^')
                break;
            k++;
        }

        str = str.substring(n+1, k);
        return str.trim().getBytes();
    }

    /**
     * Codes by interface: manual 0, magstripe 1, contact 3 or 2 depending on the comparison on tag
     * 9F06, and for contactless the raw tag DF1F; with no interface a single 0 byte is returned.
     */
    private byte[] getCardEntryMode(){
        byte[] buff;
        byte []cardEntryMode = new byte[1];
        switch (currentInterface){
            case 2:
                buff = getTagData(0x9f06);
                if ((buff != null) && BytesUtils.compareBytes(buff, new byte[]{}, 5)) {
                    cardEntryMode[0] = 3;
                } else {
                    cardEntryMode[0] = 2;
                }
                break;
            case 8:
                cardEntryMode[0] = 0;
                break;
            case 1:
                cardEntryMode[0] = 1;
                break;
            case 4:
                return getTagData(0xdf1f);
        }
        return cardEntryMode;
    }


    @Override
    public int init(String profilePath, byte[] profileData) {
        if(TextUtils.isEmpty(profilePath) || profileData == null)
            return ErrorCode.L3_ERR_PARAM;

        int ret;

        LoggerUtils.v("111 L3 SDK Version:4.3.7");
        LoggerUtils.d("111 profilePath:"+profilePath);

        // The path reaches the native layer before it is checked or created.
        EmvConfigUtils.jniSetFilePath(profilePath);

        File profile = new File(profilePath);
        boolean filePathResult = false;
        if (profile.exists()) {
            if (profile.isDirectory()) {
                filePathResult = true;
            }else{
                //not directory
                profile.delete();
                filePathResult = profile.mkdir();
            }
        }else{
            filePathResult = profile.mkdirs();
        }
        LoggerUtils.d("111 init File Path result="+filePathResult);

        if (!filePathResult)
            return ErrorCode.L3_ERR_FAIL;


        int configLength;
        if(configBytes.length > profileData.length){
            configLength = profileData.length;
        }else
            configLength = configBytes.length;

        LoggerUtils.d("111 config size="+configLength);

        System.arraycopy(profileData, 0, configBytes, 0, configLength);

        ret = service.NAPIEMVL2Initialize();
        LoggerUtils.d(""+ret);

        ret += service.NAPICLL2EntryPointInitialize(profilePath);
        LoggerUtils.d("111 jniNAPICLL2EntryPointInitialize, ret=" + ret);

        ret += applyConfig();
        LoggerUtils.d("111 configSet, ret=" + ret);

        return ret;
    }

    @Override
    public void configSet(byte[] config, int configMask) {
        byte cByte = 0x00;
        int index = configMask >> 8;
        byte mask = (byte) (configMask & 0x00ff);

        if(config == null)
            return;

        if(index < 0 || index >= config.length)
            return;

        cByte = config[index];
        cByte |= mask;
        config[index] = cByte;
    }

    @Override
    public void configUnSet(byte[] config, int configMask) {
        byte cByte = 0x00;
        byte tByte = 0x00;
        int index = configMask >> 8;
        byte mask = (byte) (configMask & 0x00ff);

        if(config == null)
            return;

        if(index < 0 || index >= config.length)
            return;

        cByte = config[index];
        tByte = (byte) (~mask);
        config[index] = (byte) (cByte & tByte);
    }

    @Override
    public boolean setConfig(int configMask, byte value) {
        if (configMask < 0)
            return false;

        if (value == 1){
            if ((configMask >> 8) >= configBytes.length)
                return false;
            configSet(configBytes, configMask);
        }else if (value == 0){
            configUnSet(configBytes, configMask);
        }else
            return false;

        applyConfig();
        return true;
    }

    @Override
    public boolean getConfig(int configMask) {
        if (configMask < 0)
            return false;
        byte cByte = 0x00;
        byte mask = (byte) (configMask & 0x00ff);
        int index = configMask >> 8;
        if (index < 0 || index >= configBytes.length)
            return false;

        cByte = configBytes[index];
        return ((cByte & mask) == mask);
    }

    @Override
    public String getVersion(int module) {
        switch (module){
            case 0:
                return "4.3.7";
            case 1:
                return service.NAPIEMVL2GetVersion();
            case 2:
                return service.NAPICLL2EntryPointGetVersion();
            case 3:
                return service.NAPICLL2QpbocGetVersion();
            case 4:
                return service.NAPICLL2PaypassGetVersion();
            case 5:
                return service.NAPICLL2PaywaveGetVersion();
            case 6:
                return service.NAPICLL2ExpresspayGetVersion();
            case 7:
                return service.NAPICLL2DiscoverpayGetVersion();
            case 8:
                return service.NAPICLL2JCBGetVersion();
            case 9:
                return service.NAPICLL2PureGetVersion();
            case 10:
                return service.NAPICLL2RupayGetVersion();
            case 11:
                return service.NAPICLL2InteracGetVersion();
            case 12:
                return service.NAPICLL2MIRGetVersion();
            case 13:
                return service.NAPICLL2MultibancoGetVersion();
            case 14:
                return service.NAPICLL2CpaceGetVersion();
        }
        LoggerUtils.d("111 unknow MODULE:" + module);
        return null;
    }

    @Override
    public int getKernelChecksumByModule(int module, byte[] data, int cnt) {
        if (data == null || data.length < 4 || data.length != cnt)
            return ErrorCode.L3_ERR_PARAM;

        switch (module){
            case 0:
                return ErrorCode.L3_ERR_PARAM;
            case 1:
                return service.NAPIEMVL2GetKernelChecksum(data, cnt);
            case 2:
                return service.NAPIEntryPointGetKernelChecksum(data, cnt);
            case 3:
                return service.NAPIQpbocGetKernelChecksum(data, cnt);
            case 4:
                return service.NAPIPaypassGetKernelChecksum(data, cnt);
            case 5:
                return service.NAPIPaywaveGetKernelChecksum(data, cnt);
            case 6:
                return service.NAPIExpresspayGetKernelChecksum(data, cnt);
            case 7:
                return service.NAPIDiscoverpayGetKernelChecksum(data, cnt);
            case 8:
                return service.NAPIJCBGetKernelChecksum(data, cnt);
            case 9:
                return service.NAPIPureGetKernelChecksum(data, cnt);
            case 10:
                return service.NAPIRupayGetKernelChecksum(data, cnt);
            case 11:
                return service.NAPIInteracGetKernelChecksum(data, cnt);
            case 12:
                return service.NAPIMIRGetKernelChecksum(data, cnt);
            case 13:
                return service.NAPIMultibancoGetKernelChecksum(data, cnt);
            case 14:
                return service.NAPICpaceGetKernelChecksum(data, cnt);

        }
        LoggerUtils.d("111 unknow MODULE:" + module);
        return  ErrorCode.L3_ERR_PARAM;
    }

    @Override
    public int getKernelChecksum(byte[] data, int cnt) {
        if(data == null || data.length<4 || data.length != cnt)
            return ErrorCode.L3_ERR_PARAM;

        int result =  service.NAPIEMVL2GetKernelChecksum(data, cnt);
        LoggerUtils.d("111 get Kernel Checksum:"+result);
        return  result;
    }

    @Override
    public void setDebugMode(int debugMode) {
        if(debugMode == 0)
            LoggerUtils.configPrint(false);
        else
            LoggerUtils.configPrint(true);

        LoggerUtils.d("111 External set debug mode1:");
        EmvConfigUtils.jniSetDebug(debugMode);
        service.NAPIEMVL2SetDebugMode(debugMode);
        LoggerUtils.d("111 External set debug mode2:");
    }

    @Override
    public void performTransaction(int input, int timeout, byte[] data, PerfromTransactionListener listener) {
        if(listener == null){
            LoggerUtils.e("PerfromTransactionListener is mandatory, please check it again");
            return;
        }

        uiListener.setPerformListener(listener);

        int result = doTransaction(input,timeout,data);
        LoggerUtils.d("performTransaction,errorCode="+result);
        LoggerUtils.d("performTransaction,result="+getTransResult());

        if (currentInterface == 4 &&
                contactlessHandler.getTransKernelId() == 7){

            cardDetector.powerOffCard();
        }

        uiListener.notifyResult(getTransResult(), result);
    }

    @Override
    public int clssPreProcess(byte[] preProcess) {

        if (preProcess == null || preProcess.length == 0)
            return ErrorCode.L3_ERR_PARAM;

        LoggerUtils.d("111 into-> clssPreProcess, clssPreProcessDone:"
                + contactlessHandler.isPreProcessDone());
        EmvTLV[] transTLV;

        transTLV = TLVUtils.getTLVList(preProcess, 0, preProcess.length);

        if (transTLV.length == 0)
            return ErrorCode.L3_ERR_PARAM;

        if (!contactlessHandler.isPreProcessDone()) {
            preProcessResult = contactlessHandler.preProcess(transTLV, transResult);
            LoggerUtils.d(""+preProcessResult);
        }

        return preProcessResult;

    }

    @Override
    public void completeTransaction(boolean onlineResult, byte[] onlineResp, CompleteTransactionListener listener) {
        int result = 0;
        EmvTLV[] transTLV = null;

        LoggerUtils.d("111 completeTransaction data:"+ BytesUtils.bytesToHex(onlineResp));

        if (listener == null) {
            LoggerUtils.e("CompleteTransactionListener is mandatory, please check it again");
            return;
        }
        if (onlineResp == null)
            onlineResp = new byte[0];

        uiListener.setCompleteListener(listener);

        // currentInterface is 0 before any transaction and after terminateTransaction, so
        // completing then reports failure with outcome 1.
        if (currentInterface == 0 || transResult == null) {
            uiListener.notifyResult(1, ErrorCode.L3_ERR_FAIL);
            return;
        }

        transTLV = TLVUtils.getTLVList(onlineResp, 0, onlineResp.length);

        if (onlineResp.length!=0 && transTLV.length==0){
            uiListener.notifyResult(1, ErrorCode.L3_ERR_PARAM);
            return;
        }

        LoggerUtils.d("111 onlineResult:"+onlineResult);

        switch (currentInterface) {
            case 4:
                result = contactlessHandler.processOnlineResult(onlineResult,transTLV,transResult);
                break;
            case 1:
                result = magstripeHandler.checkAuthResponse(onlineResult,transTLV,transResult);
                break;
            case 2:
                result = contactHandler.generateSecondAc(onlineResult,transTLV,transResult);
                break;
            case 8:
                result = manualHandler.checkAuthResponse(onlineResult,transTLV,transResult);
                break;
            default:
                LoggerUtils.e("111 Error currentInterface=" + currentInterface);
                break;
        }

        LoggerUtils.v("111 completeTransaction, errorcode=" + result);
        LoggerUtils.v("111 completeTransaction transResult=" + transResult[0]);

        uiListener.notifyResult(getTransResult(), result);
    }

    @Override
    public int terminateTransaction() {
        LoggerUtils.d("111 terminateTransacion->into");
        service.NAPIEMVL2InitTagData();

        if (magstripeHandler != null) {
            magstripeHandler.complete();

            if (this.cardDetector!=null){
                this.cardDetector.terminateCardDetect();
            }

        }

        if(contactHandler != null){
            contactHandler.freeGlobals();
        }

        if(contactlessHandler != null){
            contactlessHandler.endSession();
        }
        LoggerUtils.d("111 terminateTransacion->test");
        LedController.setLeds(0xAA);
        this.cardDetector.clearAllSensitiveData();


        LoggerUtils.d("111 terminateTransacion->out");
        currentInterface = 0;
        return 0;
    }

    /*
     *
     * @param tag
     * @return byte[] when data is null ,check the return.
     *  */
    @Override
    public byte[] getData(int tag) {
        // Ids 0 to 14 select derived values, such as 0 for the PAN and 8 for the cardholder name;
        // any other value is read as a raw kernel tag through getTagData. Results may be null.
        switch (tag){
            case 0:
                return this.getPan();
            case 1:
                return this.getTrack1();
            case 2:
                return this.getTrack2();
            case 3:
                return this.getTrack3();
            case 4:
                return this.getTagData(0xdf71);
            case 5:
                return this.getTagData(0xdf72);
            case 6:
                return this.getExpiryDate();
            case 7:
                return this.getServiceCode();
            case 8:
                return this.getCardholderName();
            case 9:
                return new byte[]{(byte) this.transType};
            case 10:
                return this.getCardEntryMode();
            case 11:
                // 1 when the active handler marks the transaction completed; a magstripe
                // transaction always reports 1.
                if ((currentInterface == 2 && contactHandler.isTransCompleted())
                    || (currentInterface ==  4 && contactlessHandler.isTransCompleted())
                        || (currentInterface == 1)){
                    return  new byte[]{1};
                }else
                    return new byte[]{0};
            case 12:
                byte[] buff = new byte[1];
                // Reads the contact handler whatever the current interface is.
                if (contactHandler.isTransactionApproved())
                    buff[0] = 1;
                else
                    buff[0] = 0;
                return buff;

            case 13:
                // Contact cards take the name from the contact handler; other interfaces read tag
                // DF31.
                if (currentInterface == 2)
                    return contactHandler.getPreferredName();
                return this.getTagData(0xdf31);
            case 14:

                return this.getCvmResult();

            default:
                return this.getTagData(tag);
        }
    }

    @Override
    public int setData(int tag, byte[] data) {
        // Routes by the interface CardDetector reports: contact goes to the handler's local tags
        // or the level-2 kernel, and anything else, including no card, to the entry point. data
        // must not be null, since its length is read.
        if(this.cardDetector.getCardInterface() == 2){
            if(contactHandler.isLocalTag(tag)){
                return contactHandler.setConfigValue(tag,data);
            }
            return service.NAPIEMVL2SetData(tag, data, data.length);
        }
        return service.NAPICLL2EntryPointSetData(tag, data, data.length);
    }

    /*
     *
     * @param tagList
     * @param isTerminalTag
     * @return byte[]   when null, check the return
     *  */
    @Override
    public byte[] getListData(List<Integer> tagList, boolean isTerminalTag) {

        // Packs the requested tags into one TLV buffer of at most 2000 bytes, from the contact
        // kernel when currentInterface is 2 and from the entry point otherwise; isTerminalTag is
        // passed as 1 or 0, and a negative kernel return yields null.
        if (tagList == null || tagList.size() == 0)
            return null;

        int[] tags = new int[tagList.size()];

        for (int i = 0; i < tagList.size(); i++) {
            tags[i] = tagList.get(i);
        }

        byte[] buffer = new byte[2000];
        int[] length = new int[1];
        int ret;
        if (currentInterface == 2) {
            ret = service.NAPIEMVL2PackTagDataToTLV(buffer, length, tags, tags.length, isTerminalTag ? 1 : 0);
            LoggerUtils.d( ""+ret);
        }else {
            ret = service.NAPICLL2EntryPointFetchData(buffer, length, tags, tags.length, isTerminalTag ? 1 : 0);
            LoggerUtils.d( ""+ret);
        }

        if (ret < 0)
            return null;

        LoggerUtils.d("111 len=" + length[0]);

        byte[] result = new byte[length[0]];
        System.arraycopy(buffer, 0, result, 0, length[0]);

        return result;
    }

    @Override
    public int detectCard(int interfaces, int timeout, int[] cardType) {
        // Needs at least one of the low four interface bits, a positive timeout and a non-empty
        // cardType. On success the interface goes to both cardType[0] and currentInterface, and a
        // swiped chip card still returns the swipe-chip error after being recorded.
        if ((interfaces & 0x0f) == 0 || timeout <= 0 || cardType == null || cardType.length == 0)
            return ErrorCode.L3_ERR_PARAM;

        if ((interfaces & 0x04)!=0){
            LedController.setLeds(0x6A);
        }

        int ret = cardDetector.detectCard(interfaces, timeout);

        if (ret == 0) {
            currentInterface = cardDetector.getCardInterface();
            cardType[0] = currentInterface;
            if (cardDetector.getCardInterface() == 1) {
            	if(cardDetector.isChipCard()){
            		return ErrorCode.L3_ERR_SWIPE_CHIP;
            	}
            }
        }
        if (ret == ErrorCode.L3_ERR_COLLISION) {
            if ((terminalFlags[0] & 0x40)== 0x40) {
                ErrorEvents.beepTwice();
            }
        }
        return ret;
    }

    @Override
    public void responseEvent(int event, byte[] response) {
        // Passes the event and its response bytes to the shared UiListenerHolder.
        uiListener.onEvent(event,response);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String errorMessage(int errorCode) {
        // Tries this layer's message table, then the EMV one; when neither has the code,
        // String.format prints the null message as "null", e.g. "null(EMVErrorCode:5)".
        String message = ErrorMessage.getMessageByKeyId(errorCode);
        if (message == null) {
            message = EMVErrorMessage.getMessageByKeyId(errorCode);
        }
        message = String.format("%s(EMVErrorCode:%d)", message, errorCode);
        return message;
    }

}
