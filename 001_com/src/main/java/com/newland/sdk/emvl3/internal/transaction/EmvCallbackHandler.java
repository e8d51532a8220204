/*
 * Answers callbacks from the EMV kernel during a transaction. Steps that need the user are
 * forwarded to the UiListenerHolder given through setCallback, which must be set before the kernel
 * calls them. These steps are candidate selection, the online PIN, APDU data requests and the
 * final-select notice. Terminal data comes from configuration stores: AID parameters by matching
 * the kernel's AID against the list from setAidList, public keys from the CAPK store, and the
 * exception and revocation checks from their files. Several hooks only return 0.
 */
package com.newland.sdk.emvl3.internal.transaction;

import com.newland.nsdk.core.api.internal.emvl2.listener.EmvJNIListener;
import com.newland.nsdk.core.api.internal.emvl2.type.aidlist_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.candidate_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.capk;
import com.newland.nsdk.core.api.internal.emvl2.type.crlEntry;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.EmvTLV;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.common.util.TLVUtils;
import com.newland.sdk.emvl3.internal.configuration.AidImpl;
import com.newland.sdk.emvl3.internal.configuration.CapkImpl;
import com.newland.sdk.emvl3.internal.configuration.CertRevocationImpl;
import com.newland.sdk.emvl3.internal.configuration.ExceptionFileImpl;

import java.util.ArrayList;

class EmvCallbackHandler implements EmvJNIListener {

    /**
     * Static, so every instance shares it. It holds the last value of tag 0x1F8120 read in
     * getAidTlvList.
     */
    private static byte[] flowOptions = new byte[4];
    private UiListenerHolder callback;
    /**
     * Pending AIDs with their offsets into the AID configuration; getAidTlvList needs this set
     * first.
     */
    private ArrayList<TransactionProcessor.PendingAid> aidList;

    /**
     * Two entries are equal when the AID lengths match and both the first ucAidLen AID bytes and
     * the eight kernel ID bytes agree. Bytes past ucAidLen are not compared.
     */
    private boolean matchAid(aidlist_clss a, aidlist_clss b) {
        if (a.ucAidLen == b.ucAidLen) {
            if (BytesUtils.compareBytes(a.usAid, b.usAid, a.ucAidLen)
                    && BytesUtils.compareBytes(a.usKernelId, b.usKernelId, 8)) {
                return true;
            }
        }
        return false;
    }

    public void setCallback(UiListenerHolder callback) {
        this.callback = callback;
    }

    public void setAidList(ArrayList<TransactionProcessor.PendingAid> aidList) {
        this.aidList = aidList;
    }

    @Override
    public int emvDebug(byte[] debug, int size) {

        // Decodes the first size bytes with the platform's default charset.
        LoggerUtils.d("[EMV]:" + new String(debug, 0, size));

        return 0;
    }

    @Override
    public int powerDown() {
        return 0;
    }

    @Override
    public int exchangeAPDU(byte[] inApdu, int[] inApduLen, byte[] outApdu, int outApduLen) {
        return 0;
    }

    @Override
    public int candidate(ArrayList<candidate_clss> candidate) {
        LoggerUtils.d("111 candidate->into");

        ArrayList<Candidate> list = new ArrayList<Candidate>();
        for (int i = 0; i < candidate.size(); i++) {
            Candidate item = new Candidate();
            candidate_clss kernelCandidate = candidate.get(i);
            item.setAID(kernelCandidate.usAid);
            item.setLabel(kernelCandidate.usLable);
            item.setPreferName(kernelCandidate.usPreferredName);
            item.setIssuerCodeTableIndex((byte) -1);
            item.setPriority(kernelCandidate.ucPriority);
            item.setKernelID(kernelCandidate.usKernelId);
            item.setExtendAID(kernelCandidate.usExtendAid);
            item.setTerminalPriority(kernelCandidate.ucTerminalPriority);
            item.setTag9F0A(kernelCandidate.us9F0A);
            list.add(item);
        }
        int[] selectCandidateIndex = new int[1];
        int ret = callback.selectCandidate(list, selectCandidateIndex);
        LoggerUtils.d("111 selectCandidateList, ret=" + ret);
        if (ret != 0) {
            return ret;
        }
        LoggerUtils.d("111 select[0]=" + selectCandidateIndex[0]);

        return selectCandidateIndex[0];
    }

    @Override
    public int getOnlinePIN() {

        LoggerUtils.d("111 getOnlinePIN->into");
        int ret;
        // Asks the callback for the PIN with zero and null arguments and returns its result
        // unchanged.
        ret = callback.getPin(0, 0, null, null);
        LoggerUtils.v("111 getPIN, ret=" + ret);
        return ret;
    }

    @Override
    public int get_apdu_data(int type, byte[] param, int param_len, byte[] result, int result_len) {
        LoggerUtils.d("111 --into apdu data --");
        int ret = callback.getApduData(type, param, param_len, result, result_len);
        LoggerUtils.d("111 --into apdu data -- ret: " + ret);
        return ret;
    }

    /**
     * 获取AID参数
     *
     * @param aid    终端AID对应应用的应用选择标识
     * @param buffer 返回参数列表的存放buffer(终端参数TLV数据)
     * @param len    输出：buffer返回参数列表的总长度
     */
    @Override
    public int getAidTlvList(aidlist_clss aid, byte[] buffer, int[] len) {
        LoggerUtils.d("111 aid:" + BytesUtils.bytesToHex(aid.usAid, 0, aid.ucAidLen));
        int offset = 0;
        LoggerUtils.d("111 aidlist_clss.size=:" + aidList.size());
        // If no pending AID matches, offset stays 0 and the configuration at offset 0 is loaded. If
        // several match, the last one wins.
        for (int i = 0; i < aidList.size(); i++) {
            TransactionProcessor.PendingAid pendingAid = aidList.get(i);
            if (matchAid(aid, pendingAid.aid)) {
                offset = pendingAid.offset;
            }
        }
        LoggerUtils.d("111 offset=" + offset);
        // Loads the configuration at the chosen offset into buffer and sets len[0] to its length.
        // ret is returned even when the TLV scan below finds nothing.
        AidImpl aidImpl = new AidImpl(4);
        int ret = aidImpl.getConfigFromFile(buffer, len, null, offset);
        LoggerUtils.d("111 getConfigFromFile, ret=" + ret);
        // Scans the loaded TLV data for tag 0x1F8120 and copies its value into flowOptions,
        // overwriting only the first getLen() bytes.
        EmvTLV[] list = TLVUtils.getTLVList(buffer, 0, len[0]);
        for (int i = 0; i < list.length; i++) {
            if (list[i].getTag() == 0x1F8120) {
                System.arraycopy(list[i].getValue(), 0, flowOptions, 0, list[i].getLen());
                LoggerUtils.d("111 FlowOptions, FlowOptions=" + BytesUtils.bytesToHex(flowOptions));
            }
        }

        return ret;
    }

    @Override
    public int checkExceptionList(byte[] cardPAN, int panLen) {
        LoggerUtils.d("111 checkExceptionList->into:" + cardPAN);
        if (cardPAN == null) {
            return 0;
        }
        ExceptionFileImpl file = new ExceptionFileImpl();
        String pan = BytesUtils.bcdToString(cardPAN);
        pan = pan.replace("F", "");
        if (file.isExist(pan.getBytes(), panLen)) {
            LoggerUtils.e("111 -------Card in exception file-----");
            return 1;
        }
        return 0;
    }

    @Override
    public int getCapk(capk oCapk, byte[] pucRID, int keyid) {
        LoggerUtils.d("111 getCapk->into");
        CapkImpl capkStore = new CapkImpl();
        CAPKEntry entry = capkStore.get(pucRID, keyid);
        if (entry == null) {
            LoggerUtils.e("111 -----CAPK NOT FOUND----");
            return -1;
        }

        System.arraycopy(entry.getModulus(), 0, oCapk.usKeyModulus, 0, 248);
        oCapk.ucModLen = entry.getModuleLen();
        System.arraycopy(entry.getExponent(), 0, oCapk.usExponent, 0, 3);
        System.arraycopy(entry.getHash(), 0, oCapk.usHashValue, 0, 20);
        System.arraycopy(entry.getExpiredDate(), 0, oCapk.usExpiredDate, 0, 4);
        System.arraycopy(entry.getRID(), 0, oCapk.usRid, 0, 5);
        oCapk.ucIndex = entry.getIndex();
        oCapk.ucPkAlgorithm = entry.getAlgorithmIndicator();
        oCapk.ucHashAlgorithm = entry.getHashAlgorithm();

        return 0;
    }

    @Override
    public int checkCRL(crlEntry oCrl) {
        LoggerUtils.d("111 checkCRL->into");
        CertRevocationImpl file = new CertRevocationImpl();
        if (file.isExist(oCrl.rid, oCrl.capkIndex, oCrl.csn)) {
            LoggerUtils.e("111 -------Find in revocation list-----");
            return 1;
        }

        return 0;
    }

    @Override
    public int after_final_select(byte[] dfname, int length, byte[] pdolInTlv, int[] pdolInTlvLen) {

        // Forwards the selected name and the PDOL buffers to the callback with the constant 4. It
        // returns 0 whatever the callback does.
        this.callback.onFinalSelect(4, dfname, pdolInTlv, pdolInTlvLen);
        return 0;
    }

    @Override
    public int dek_det(byte b, byte[] bytes, int[] ints) {
        return 0;
    }

}
