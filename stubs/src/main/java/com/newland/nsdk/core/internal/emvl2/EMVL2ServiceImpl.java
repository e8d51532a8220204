/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.internal.emvl2;

import com.newland.nsdk.core.api.common.Module;
import com.newland.nsdk.core.api.common.cardreader.CardType;
import com.newland.nsdk.core.api.common.emv.EMVErrorCode;
import com.newland.nsdk.core.api.internal.emvl2.listener.EmvJNIListener;
import com.newland.nsdk.core.api.internal.emvl2.type.aidlist_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.aidlist_emv;
import com.newland.nsdk.core.api.internal.emvl2.type.candidate_emv;
import com.newland.nsdk.core.api.internal.emvl2.type.capk;
import com.newland.nsdk.core.api.internal.emvl2.type.config_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.crlEntry;
import com.newland.nsdk.core.api.internal.emvl2.type.ep_opt;
import com.newland.nsdk.core.api.internal.emvl2.type.publickey;
import com.newland.nsdk.core.api.internal.emvl2.type.rf_transdata;
import com.newland.nsdk.core.internal.card.PresentedCard;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The EMV level-2 kernel: a tag store, and transaction steps that run on the presented card's own
 * data and call back the level-3 listener (AID parameters, CA key, revocation and exception-file
 * checks). The card's 9F27 is what it answers to the first GENERATE AC; the second approves when
 * the host's response code (8A) is "00".
 */
public class EMVL2ServiceImpl implements Module {
    private final Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();
    private final Map<Integer, Integer> config = new HashMap<Integer, Integer>();
    private EmvJNIListener contactListener;
    private EmvJNIListener contactlessListener;
    private ArrayList<aidlist_clss> terminalAids = new ArrayList<aidlist_clss>();
    private int errorCode;
    private int debugMode;
    private boolean cvmDone;

    public void NAPIEMVL2SetCallbackFunction(EmvJNIListener listener) {
        contactListener = listener;
    }

    public void NAPICLL2SetCallbackFunction(EmvJNIListener listener) {
        contactlessListener = listener;
    }

    public int NAPIEMVL2Initialize() {
        return 0;
    }

    public int NAPICLL2EntryPointInitialize(String path) {
        return 0;
    }

    public int NAPIEMVL2SetConfig(int item, int value) {
        config.put(item, value);
        return 0;
    }

    public void NAPIEMVL2SetDebugMode(int mode) {
        debugMode = mode;
    }

    public synchronized void NAPIEMVL2InitTagData() {
        tags.clear();
        errorCode = 0;
        cvmDone = false;
    }

    public void NAPIEMVL2FreeGlobalVariable() {
        cvmDone = false;
    }

    /** 1 when the card was pulled out during the transaction: the stand-in card stays in. */
    public int GetExceptionRemove() {
        return 0;
    }

    public int NAPIEMVL2GetErrorCode() {
        return errorCode;
    }

    public int NAPICLL2GetErrorCode() {
        return errorCode;
    }

    private int fail(int code, int ret) {
        errorCode = code;
        return ret;
    }

    /* ---------------------------- tag store ---------------------------- */

    /** Copies the value into buf and returns its length, or -1 when the tag is absent. */
    public synchronized int NAPIEMVL2GetData(int tag, byte[] buf, int size) {
        byte[] value = tags.get(tag);
        if (value == null) {
            return -1;
        }
        int len = Math.min(value.length, size);
        System.arraycopy(value, 0, buf, 0, len);
        return len;
    }

    /** Keeps the first len bytes of value (fewer when value is shorter). */
    public synchronized int NAPIEMVL2SetData(int tag, byte[] value, int len) {
        tags.put(tag, Arrays.copyOf(value, Math.min(len, value.length)));
        return 0;
    }

    public int NAPICLL2EntryPointGetData(int tag, byte[] buf, int size) {
        return NAPIEMVL2GetData(tag, buf, size);
    }

    public int NAPICLL2EntryPointSetData(int tag, byte[] value, int len) {
        return NAPIEMVL2SetData(tag, value, len);
    }

    /**
     * Writes the present tags of the list into buffer, as TLV when withTagLength is 1, else their
     * values alone; length[0] receives the total.
     */
    public synchronized int NAPIEMVL2PackTagDataToTLV(byte[] buffer, int[] length, int[] tagList, int count, int withTagLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] value = tags.get(tagList[i]);
            if (value == null) {
                continue;
            }
            out.writeBytes(withTagLength == 1 ? PresentedCard.tlv(tagList[i], value) : value);
        }
        if (out.size() > buffer.length) {
            return -1;
        }
        System.arraycopy(out.toByteArray(), 0, buffer, 0, out.size());
        length[0] = out.size();
        return 0;
    }

    public int NAPICLL2EntryPointFetchData(byte[] buffer, int[] length, int[] tagList, int count, int withTagLength) {
        return NAPIEMVL2PackTagDataToTLV(buffer, length, tagList, count, withTagLength);
    }

    private byte[] tag(int tag) {
        byte[] buf = new byte[256];
        int len = NAPIEMVL2GetData(tag, buf, buf.length);
        return len < 0 ? null : Arrays.copyOf(buf, len);
    }

    private void put(int tag, byte[] value) {
        NAPIEMVL2SetData(tag, value, value.length);
    }

    private static boolean startsWith(byte[] value, byte[] prefix, int len) {
        return value != null && len > 0 && value.length >= len && Arrays.equals(Arrays.copyOf(value, len), Arrays.copyOf(prefix, len));
    }

    /* ---------------------------- contact ---------------------------- */

    private PresentedCard card(CardType type) {
        PresentedCard card = PresentedCard.current();
        return card != null && card.getType() == type ? card : null;
    }

    /** Candidates are the card's applications whose AID starts with a terminal AID. */
    public int NAPIEMVL2BuildCandidateList(ArrayList<candidate_emv> candidates, ArrayList<aidlist_emv> aids) {
        candidates.clear();
        PresentedCard card = card(CardType.CONTACT_CARD);
        if (card == null) {
            return fail(EMVErrorCode.EMV_ERR_NO_CARD, -1);
        }
        for (Map<Integer, byte[]> app : card.getApplications()) {
            for (aidlist_emv aid : aids) {
                if (startsWith(app.get(0x4F), aid.aid, aid.aidLen)) {
                    candidate_emv c = new candidate_emv();
                    c.adfName = app.get(0x4F);
                    c.label = app.get(0x50);
                    c.apn = app.get(0x9F12);
                    c.api = app.containsKey(0x87) ? app.get(0x87)[0] : 0;
                    c.language = card.getObjects().get(0x5F2D);
                    c.aidList = aid;
                    candidates.add(c);
                    break;
                }
            }
        }
        return candidates.isEmpty() ? fail(EMVErrorCode.EMV_ERR_NO_APP, -2) : 0;
    }

    public int NAPIEMVL2SelectApplication(int index, ArrayList<candidate_emv> candidates) {
        if (index < 0 || index >= candidates.size()) {
            return fail(EMVErrorCode.EMV_ERR_NO_APP, -1);
        }
        candidate_emv c = candidates.get(index);
        put(0x4F, c.adfName);
        put(0x84, c.adfName);
        put(0x9F06, Arrays.copyOf(c.aidList.aid, c.aidList.aidLen));
        if (c.label != null) {
            put(0x50, c.label);
        }
        if (c.apn != null) {
            put(0x9F12, c.apn);
        }
        return 0;
    }

    public int NAPIEMVL2InitiateApplication(ArrayList<candidate_emv> candidates) {
        put(0x95, new byte[5]);
        put(0x9B, new byte[2]);
        return 0;
    }

    /**
     * Reads the card's data objects (its 9F27 waits for GENERATE AC) and asks the listener whether
     * the card is in the exception file.
     */
    public int NAPIEMVL2ReadApplicationData() {
        PresentedCard card = card(CardType.CONTACT_CARD);
        if (card == null) {
            return fail(EMVErrorCode.EMV_ERR_NO_CARD, -1);
        }
        loadCard(card);
        byte[] pan = tag(0x5A);
        byte[] sn = tag(0x5F34);
        if (pan != null && contactListener.checkExceptionList(pan, sn == null ? 0 : sn[0] & 0xFF) == 1) {
            setTvr(0, 0x10);
        }
        return 0;
    }

    private synchronized void loadCard(PresentedCard card) {
        for (Map.Entry<Integer, byte[]> e : card.getObjects().entrySet()) {
            if (e.getKey() != 0x9F27) {
                tags.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    private void setTvr(int index, int bits) {
        byte[] tvr = tag(0x95);
        tvr = tvr == null || tvr.length != 5 ? new byte[5] : tvr;
        tvr[index] |= (byte) bits;
        put(0x95, tvr);
    }

    /**
     * With a CA key index (8F), asks the listener for the key of the AID's RID and, when the card
     * carries an issuer certificate (90, whose first three bytes the stand-in takes as its serial
     * number), whether that certificate is revoked. A missing key or a revoked certificate fails
     * the authentication (TVR byte 1 bit 7); no 8F leaves it not performed (bit 8). A card without
     * a DDOL (9F49) takes the first len bytes of the terminal's default DDOL as its DDOL.
     */
    public int NAPIEMVL2OfflineDataAuthentication(byte[] df44, int len) {
        if (tag(0x9F49) == null && len > 0) {
            put(0x9F49, Arrays.copyOf(df44, len));
        }
        byte[] index = tag(0x8F);
        byte[] aid = tag(0x4F);
        if (index == null || aid == null) {
            setTvr(0, 0x80);
            return 0;
        }
        byte[] rid = Arrays.copyOf(aid, 5);
        if (contactListener.getCapk(new capk(), rid, index[0] & 0xFF) != 0) {
            setTvr(0, 0x40);
            return 0;
        }
        byte[] cert = tag(0x90);
        if (cert != null && cert.length >= 3) {
            crlEntry crl = new crlEntry();
            crl.rid = rid;
            crl.capkIndex = index[0] & 0xFF;
            crl.csn = Arrays.copyOf(cert, 3);
            if (contactListener.checkCRL(crl) == 1) {
                setTvr(0, 0x40);
            }
        }
        return 0;
    }

    public int NAPIEMVL2ProcessingRestrictions() {
        return 0;
    }

    /**
     * The first call names the CVM of the card's first CV rule (8E, after its two amounts); the
     * next ends verification.
     */
    public int NAPIEMVL2CardholderVerification(byte[] cvmResult, byte[] cvmStatus) {
        byte[] list = tag(0x8E);
        if (cvmDone || list == null || list.length < 10) {
            cvmResult[0] = 0;
            return 0;
        }
        cvmDone = true;
        cvmResult[0] = (byte) (list[8] & 0x3F);
        put(0x9F34, new byte[]{list[8], list[9], 0});
        return 0;
    }

    public int NAPIEMVL2GetPinpk(publickey pk) {
        byte[] cert = tag(0x9F2D);
        pk.pk_mod_len = cert == null ? 0 : cert.length;
        return 0;
    }

    /** A card in the exception file (blackCard 1) is marked in the TVR. */
    public int NAPIEMVL2RiskManagement(int blackCard, byte option, byte[] data, int targetPercent, int maxTargetPercent, byte[] floorLimit) {
        if (blackCard == 1) {
            setTvr(0, 0x10);
        }
        return 0;
    }

    public int NAPIEMVL2TerminalActionAnalysis(int[] scriptExist, byte[] tacDenial, byte[] tacOnline, byte[] tacDefault, int paymentMethod, byte[] data, int len) {
        return 0;
    }

    /**
     * Answers as the card's 9F27 says: -12 a TC (approved offline), -14 an ARQC (go online), -13
     * an AAC (declined). A card in the exception file or a failed authentication is declined.
     */
    public int NAPIEMVL2GenerateAC1st(int[] cryptogramStatus, int scriptExist) {
        PresentedCard card = card(CardType.CONTACT_CARD);
        byte[] cid = card == null ? null : card.getObjects().get(0x9F27);
        byte[] tvr = tag(0x95);
        int answer = cid == null ? 0x00 : cid[0] & 0xC0;
        if (tvr != null && (tvr[0] & 0x50) != 0) {
            answer = 0x00;
        }
        return cryptogram(answer, cryptogramStatus);
    }

    private int cryptogram(int cid, int[] cryptogramStatus) {
        put(0x9F27, new byte[]{(byte) cid});
        cryptogramStatus[0] = cid == 0x40 ? 1 : 0;
        if (cid == 0x40) {
            return -12;
        }
        return cid == 0x80 ? -14 : fail(EMVErrorCode.EMV_ERR_DECLINED, -13);
    }

    /** Approves (-12, a TC) when the host's response code 8A is "00", else declines (-13). */
    public int NAPIEMVL2GenerateAC2nd(int[] cryptogramStatus, int reqAcType, byte[] resp, int respLen, byte[] ext, int extLen, byte[] cardResp, int[] cardRespLen) {
        if (cardRespLen != null) {
            cardRespLen[0] = 0;
        }
        byte[] arc = tag(0x8A);
        return cryptogram(Arrays.equals(arc, new byte[]{'0', '0'}) ? 0x40 : 0x00, cryptogramStatus);
    }

    /* ---------------------------- contactless ---------------------------- */

    public int NAPICLL2EntryPointSetTerminalAid(ArrayList<aidlist_clss> aids) {
        terminalAids = aids;
        return 0;
    }

    public int NAPICLL2EntryPointSetEmvConfig(config_clss cfg) {
        return 0;
    }

    public int NAPICLL2EntryPointSetRunToFinalSel(int on) {
        return 0;
    }

    /** Pre-processing: the entry point is ready (0x10), or ready to restart a kernel (18). */
    public int NAPICLL2EntryPointProcess(ep_opt ep, rf_transdata data) {
        return ep.ucRestart == 1 ? 18 : 0x10;
    }

    /**
     * Chooses the card AID among the terminal AIDs, asks the listener for its parameters and takes
     * the kernel ID from their DF37; the outcome follows the card's 9F27: 0x0B approved, 0x0D
     * online request, 0x0C declined.
     */
    public int NAPICLL2PerformTransaction(ep_opt ep, rf_transdata data, byte[] options, byte[] tlv, int len) {
        PresentedCard card = card(CardType.CONTACTLESS_CARD);
        if (card == null) {
            return fail(EMVErrorCode.EMV_ERR_NO_CARD, -1);
        }
        for (Map<Integer, byte[]> app : card.getApplications()) {
            for (aidlist_clss aid : terminalAids) {
                if (startsWith(app.get(0x4F), aid.usAid, aid.ucAidLen)) {
                    byte[] params = new byte[2000];
                    int[] paramLen = new int[1];
                    contactlessListener.getAidTlvList(aid, params, paramLen);
                    data.usKernelId[0] = kernelId(Arrays.copyOf(params, paramLen[0]));
                    data.nAidLen = app.get(0x4F).length;
                    System.arraycopy(app.get(0x4F), 0, data.usAid, 0, data.nAidLen);
                    loadCard(card);
                    put(0x4F, app.get(0x4F));
                    byte[] cid = card.getObjects().get(0x9F27);
                    int answer = cid == null ? 0x00 : cid[0] & 0xC0;
                    put(0x9F27, new byte[]{(byte) answer});
                    return answer == 0x40 ? 0x0B : answer == 0x80 ? 0x0D : fail(EMVErrorCode.EMV_ERR_DECLINED, 0x0C);
                }
            }
        }
        return fail(EMVErrorCode.EMV_ERR_NO_APP, -1);
    }

    private static byte kernelId(byte[] tlv) {
        byte[] id = new byte[1];
        PresentedCard.parse(tlv, (tag, value) -> {
            if (tag == 0xDF37 && value.length > 0) {
                id[0] = value[0];
            }
        });
        return id[0];
    }

    /** A kernel's online step: 11 (approved) when the host approved (online result 6), else 12. */
    private int kernelProcess(ep_opt ep) {
        return ep.nOnlineResult == 6 ? 11 : 12;
    }

    public int NAPICLL2PayPassProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2QpbocProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2JCBProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2DiscoverPayProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2PayWaveProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2ExpressPayProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2RupayProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2PureProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2InteracProcess(ep_opt ep, rf_transdata data) {
        return kernelProcess(ep);
    }

    public int NAPICLL2EntryPointSuspend(int reason) {
        return 0;
    }

    public int NAPICLL2PayPassSuspend(int reason) {
        return 0;
    }

    public int NAPICLL2PayWaveSuspend(int reason) {
        return 0;
    }

    public int NAPICLL2ExpressPaySuspend(int reason) {
        return 0;
    }

    public int NAPICLL2JCBSuspend(int reason) {
        return 0;
    }

    public int NAPICLL2DiscoverPaySuspend(int reason) {
        return 0;
    }

    public int NAPICLL2QpbocSuspend(int reason) {
        return 0;
    }

    public int NAPICLL2PureSuspend(int reason) {
        return 0;
    }

    public int NAPICLL2InteracSuspend(int reason) {
        return 0;
    }

    public int NAPICLL2RupaySuspend(int reason) {
        return 0;
    }

    public int NAPICLL2CpaceSuspend(int reason) {
        return 0;
    }

    /* ---------------------------- versions and checksums ---------------------------- */

    private static String version(String kernel) {
        return kernel + " V1.0.0";
    }

    /** Fills data with the kernel's checksum, the low bytes of the hash of its name. */
    private static int checksum(String kernel, byte[] data, int count) {
        int hash = kernel.hashCode();
        for (int i = 0; i < count; i++) {
            data[i] = (byte) (hash >>> (8 * (i % 4)));
        }
        return 0;
    }

    public String NAPIEMVL2GetVersion() {
        return version("EMVL2");
    }

    public String NAPICLL2EntryPointGetVersion() {
        return version("EntryPoint");
    }

    public String NAPICLL2QpbocGetVersion() {
        return version("qPBOC");
    }

    public String NAPICLL2PaypassGetVersion() {
        return version("PayPass");
    }

    public String NAPICLL2PaywaveGetVersion() {
        return version("PayWave");
    }

    public String NAPICLL2ExpresspayGetVersion() {
        return version("ExpressPay");
    }

    public String NAPICLL2DiscoverpayGetVersion() {
        return version("DiscoverPay");
    }

    public String NAPICLL2JCBGetVersion() {
        return version("JCB");
    }

    public String NAPICLL2PureGetVersion() {
        return version("Pure");
    }

    public String NAPICLL2RupayGetVersion() {
        return version("RuPay");
    }

    public String NAPICLL2InteracGetVersion() {
        return version("Interac");
    }

    public String NAPICLL2MIRGetVersion() {
        return version("MIR");
    }

    public String NAPICLL2MultibancoGetVersion() {
        return version("Multibanco");
    }

    public String NAPICLL2CpaceGetVersion() {
        return version("Cpace");
    }

    public int NAPIEMVL2GetKernelChecksum(byte[] data, int count) {
        return checksum("EMVL2", data, count);
    }

    public int NAPIEntryPointGetKernelChecksum(byte[] data, int count) {
        return checksum("EntryPoint", data, count);
    }

    public int NAPIQpbocGetKernelChecksum(byte[] data, int count) {
        return checksum("qPBOC", data, count);
    }

    public int NAPIPaypassGetKernelChecksum(byte[] data, int count) {
        return checksum("PayPass", data, count);
    }

    public int NAPIPaywaveGetKernelChecksum(byte[] data, int count) {
        return checksum("PayWave", data, count);
    }

    public int NAPIExpresspayGetKernelChecksum(byte[] data, int count) {
        return checksum("ExpressPay", data, count);
    }

    public int NAPIDiscoverpayGetKernelChecksum(byte[] data, int count) {
        return checksum("DiscoverPay", data, count);
    }

    public int NAPIJCBGetKernelChecksum(byte[] data, int count) {
        return checksum("JCB", data, count);
    }

    public int NAPIPureGetKernelChecksum(byte[] data, int count) {
        return checksum("Pure", data, count);
    }

    public int NAPIRupayGetKernelChecksum(byte[] data, int count) {
        return checksum("RuPay", data, count);
    }

    public int NAPIInteracGetKernelChecksum(byte[] data, int count) {
        return checksum("Interac", data, count);
    }

    public int NAPIMIRGetKernelChecksum(byte[] data, int count) {
        return checksum("MIR", data, count);
    }

    public int NAPIMultibancoGetKernelChecksum(byte[] data, int count) {
        return checksum("Multibanco", data, count);
    }

    public int NAPICpaceGetKernelChecksum(byte[] data, int count) {
        return checksum("Cpace", data, count);
    }
}
