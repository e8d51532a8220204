/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv;

import com.newland.nsdk.core.api.common.cardreader.CardType;
import com.newland.nsdk.core.api.common.crypto.AlgorithmParameters;
import com.newland.nsdk.core.api.common.emv.EMVErrorCode;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;
import com.newland.nsdk.core.external.command.emv.aid.ExtAIDEntry;
import com.newland.nsdk.core.external.command.emv.aid.ExternalAidModule;
import com.newland.nsdk.core.external.command.emv.capk.ExternalCapkModule;
import com.newland.nsdk.core.external.command.emv.exceptionlist.ExternalExceptionListModule;
import com.newland.nsdk.core.external.command.emv.listener.ExtCandidateAID;
import com.newland.nsdk.core.external.command.emv.listener.ExtCompleteListener;
import com.newland.nsdk.core.external.command.emv.listener.ExtPerformListener;
import com.newland.nsdk.core.external.command.emv.listener.ExtTLVResult;
import com.newland.nsdk.core.external.command.emv.listener.TransactionResult;
import com.newland.nsdk.core.external.command.emv.revocationlist.ExternalRevocationListModule;
import com.newland.nsdk.core.internal.card.PresentedCard;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * The external EMV level-3 module: configuration values, a tag store, a debug level, and a
 * transaction on the presented contact or contactless card, against the loaded AIDs of that
 * interface (configuration type 1 contact, 2 contactless, as ExtAidImpl picks). Tags are BER-TLV;
 * the kernel type, the key and the encrypt flag of the reads are not used (nothing is encrypted).
 * <p>
 * performTransaction starts a new tag set from its data and calls back the listener that
 * setCallback gave. After each call but onUIEvent it waits up to 60 s for responseEvent(0, answer);
 * another event, cancelTransaction, terminateTransaction or the timeout ends the transaction
 * (result 1, EMV_ERR_CANCELLED). The calls, in order:
 * onCandidateAIDList, when several card applications match (answer: the index chosen, in byte 0);
 * onFinalSelect(1 contact or 2 contactless, the AID) (answer: TLV to add, or no data);
 * onUIEvent(1, null), card read; onCardNumberConfirm(the PAN of 5A) (answer: no data);
 * by the CVM of the card's first 8E rule, onPinEntry(0 online, 1 offline plaintext, 2 offline
 * enciphered PIN; the 5A) (answer: the PIN block, kept as 99 for an online PIN; no data bypasses),
 * or for CVM 0x20 onCredentialsCheck(9F62, 9F61) (answer: no data);
 * onUIEvent(0, {result}) at the end. The outcome follows the card's 9F27 (40 approved, 80 online
 * request, else declined); a card on the exception list, or with a CA key index (8F) whose key is
 * not loaded or whose issuer certificate (the first 3 bytes of 90 as serial number) is revoked, is
 * declined. completeTransaction approves when told success (1), else declines, and calls
 * onUIEvent(0, {result}) of its listener.
 */
public class ExternalEmvL3Module {
    private record Answer(int event, byte[] data) {
    }

    private final Map<Integer, Byte> config = new ConcurrentHashMap<Integer, Byte>();
    private final Map<Integer, byte[]> tags = new LinkedHashMap<Integer, byte[]>();
    private final BlockingQueue<Answer> answers = new LinkedBlockingQueue<Answer>();
    private volatile boolean cancelled;
    private ExtPerformListener performListener;
    private ExtCompleteListener completeListener;
    private byte debugLevel;
    private int cvmStatus;

    public synchronized void initEMV(byte[] seed) {
        tags.clear();
    }

    public void setConfig(int key, byte value) {
        config.put(key, value);
    }

    public boolean getConfig(int key) {
        Byte value = config.get(key);
        return value != null && value != 0;
    }

    public void setDebugMode(byte level) {
        debugLevel = level;
    }

    public String getVersion(int type) {
        return "ExtEMVL3 kernel " + type + " V1.0.0";
    }

    /* ---------------------------- tag store ---------------------------- */

    public synchronized void setData(int tag, byte[] value) {
        tags.put(tag, value.clone());
    }

    private synchronized byte[] tag(int tag) {
        return tags.get(tag);
    }

    public void setTlvListData(byte[] tlv) {
        PresentedCard.parse(tlv, this::setData);
    }

    public ExtTLVResult getData(byte type, int tag, int maxLen) {
        return pack(List.of(tag), maxLen);
    }

    public ExtTLVResult getData(SymmetricKey key, AlgorithmParameters parameters, int tag, int maxLen) {
        return pack(List.of(tag), maxLen);
    }

    public ExtTLVResult getTlvListData(byte type, int maxLen, byte encrypt, int[] tagList) {
        return pack(Arrays.stream(tagList).boxed().toList(), maxLen);
    }

    public ExtTLVResult getTlvListData(SymmetricKey key, AlgorithmParameters parameters, int maxLen, byte encrypt, int[] tagList) {
        return getTlvListData((byte) 0, maxLen, encrypt, tagList);
    }

    /** The present tags of the list (null: all) as TLV up to maxLen; status 1 when one is left out. */
    private synchronized ExtTLVResult pack(List<Integer> tagList, int maxLen) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = 0;
        for (int tag : tagList == null ? new ArrayList<Integer>(tags.keySet()) : tagList) {
            byte[] tlv = tags.containsKey(tag) ? PresentedCard.tlv(tag, tags.get(tag)) : null;
            if (tlv == null || out.size() + tlv.length > maxLen) {
                status = 1;
            } else {
                out.writeBytes(tlv);
            }
        }
        return new ExtTLVResult(status, out.toByteArray());
    }

    /* ---------------------------- transaction ---------------------------- */

    public void setCallback(ExtPerformListener listener) {
        performListener = listener;
    }

    public void setCallback(ExtCompleteListener listener) {
        completeListener = listener;
    }

    /** Keeps the pre-processing data (TLV) for the transaction; nothing to report back. */
    public byte[] clssPreProcess(byte[] data) {
        setTlvListData(data);
        return new byte[0];
    }

    public void responseEvent(int event, byte[] data) {
        answers.offer(new Answer(event, data));
    }

    public void cancelTransaction() {
        cancelled = true;
        answers.offer(new Answer(1, null));
    }

    /** Ends the transaction as cancelTransaction does; the reason is not kept. */
    public void terminateTransaction(String reason, int abnormalType) {
        cancelTransaction();
    }

    /** Makes a callback and waits for its answer: the answer's data (empty for none), or null to end. */
    private byte[] ask(Runnable callback) {
        answers.clear();
        if (cancelled) {
            return null;
        }
        callback.run();
        try {
            Answer answer = answers.poll(60, TimeUnit.SECONDS);
            if (answer == null || answer.event() != 0 || cancelled) {
                return null;
            }
            return answer.data() == null ? new byte[0] : answer.data();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private TransactionResult finish(int result, int errorCode, BiConsumer<Integer, byte[]> ui) {
        ui.accept(0, new byte[]{(byte) result});
        return new TransactionResult(errorCode, result, cvmStatus, pack(null, Integer.MAX_VALUE).getData());
    }

    private TransactionResult end(int errorCode) {
        return finish(1, errorCode, performListener::onUIEvent);
    }

    /** Runs the transaction as the class comment says; the mask and option are not used. */
    public TransactionResult performTransaction(int listenerMask, int terminalOption, byte[] data) {
        cancelled = false;
        cvmStatus = 0;
        synchronized (this) {
            tags.clear();
        }
        setTlvListData(data);
        PresentedCard card = PresentedCard.current();
        CardType type = card == null ? null : card.getType();
        if (type != CardType.CONTACT_CARD && type != CardType.CONTACTLESS_CARD) {
            return end(EMVErrorCode.EMV_ERR_NO_CARD);
        }
        boolean contact = type == CardType.CONTACT_CARD;
        List<Map<Integer, byte[]>> apps = new ArrayList<Map<Integer, byte[]>>();
        ArrayList<ExtCandidateAID> candidates = new ArrayList<ExtCandidateAID>();
        for (Map<Integer, byte[]> app : card.getApplications()) {
            for (ExtAIDEntry aid : new ExternalAidModule().getAIDList(contact ? 1 : 2)) {
                byte[] prefix = aid.getAid();
                if (prefix != null && Arrays.equals(prefix, Arrays.copyOf(app.get(0x4F), prefix.length))) {
                    apps.add(app);
                    candidates.add(new ExtCandidateAID(app, aid.getKernelId(), card.getObjects().get(0x5F2D)));
                    break;
                }
            }
        }
        if (candidates.isEmpty()) {
            return end(EMVErrorCode.EMV_ERR_NO_APP);
        }
        int chosen = 0;
        if (candidates.size() > 1) {
            byte[] index = ask(() -> performListener.onCandidateAIDList(candidates));
            if (index == null) {
                return end(EMVErrorCode.EMV_ERR_CANCELLED);
            }
            chosen = index.length == 0 ? -1 : index[0] & 0xFF;
            if (chosen >= candidates.size() || chosen < 0) {
                return end(EMVErrorCode.EMV_ERR_NO_APP);
            }
        }
        byte[] aid = candidates.get(chosen).getAID();
        byte[] extra = ask(() -> performListener.onFinalSelect((byte) (contact ? 1 : 2), aid));
        if (extra == null) {
            return end(EMVErrorCode.EMV_ERR_CANCELLED);
        }
        card.getObjects().forEach(this::setData);
        apps.get(chosen).forEach(this::setData);
        setData(0x84, aid);
        setTlvListData(extra);
        performListener.onUIEvent(1, null);

        byte[] panBcd = tag(0x5A);
        String pan = panBcd == null ? null : HexFormat.of().withUpperCase().formatHex(panBcd).replaceAll("F+$", "");
        if (pan != null && ask(() -> performListener.onCardNumberConfirm(pan)) == null) {
            return end(EMVErrorCode.EMV_ERR_CANCELLED);
        }
        byte[] cvmList = tag(0x8E);
        int cvm = cvmList == null || cvmList.length < 10 ? 0 : cvmList[8] & 0x3F;
        byte[] answer = new byte[0];
        if (cvm >= 1 && cvm <= 5) {
            byte pinType = (byte) (cvm == 2 ? 0 : cvm == 1 || cvm == 3 ? 1 : 2);
            answer = ask(() -> performListener.onPinEntry(pinType, panBcd));
            if (answer != null && answer.length > 0 && cvm == 2) {
                setData(0x99, answer);
            }
        } else if (cvm == 0x20) {
            byte[] idType = tag(0x9F62);
            answer = ask(() -> performListener.onCredentialsCheck(idType == null ? 0 : idType[0], tag(0x9F61)));
        }
        if (answer == null) {
            return end(EMVErrorCode.EMV_ERR_CANCELLED);
        }
        cvmStatus = answer.length == 0 && cvm <= 5 ? 0 : cvm;

        byte[] tvr = new byte[5];
        byte[] sequence = tag(0x5F34);
        if (pan != null && new ExternalExceptionListModule().checkExceptionList(pan.getBytes(), sequence == null ? 0 : sequence[0])) {
            tvr[0] |= 0x10;
        }
        byte[] keyIndex = tag(0x8F);
        if (keyIndex != null && !keyValid(Arrays.copyOf(aid, 5), keyIndex[0], tag(0x90))) {
            tvr[0] |= 0x40;
        }
        setData(0x95, tvr);
        byte[] cid = tag(0x9F27);
        int outcome = tvr[0] != 0 || cid == null ? 0 : cid[0] & 0xC0;
        setData(0x9F27, new byte[]{(byte) outcome});
        if (outcome == 0x40 || outcome == 0x80) {
            return finish(outcome == 0x40 ? 4 : 5, 0, performListener::onUIEvent);
        }
        return finish(3, EMVErrorCode.EMV_ERR_DECLINED, performListener::onUIEvent);
    }

    /** The CA key of rid and index is loaded and the issuer certificate (if any) not revoked. */
    private static boolean keyValid(byte[] rid, byte index, byte[] cert) {
        if (new ExternalCapkModule().getCAPKList().stream().noneMatch(k -> Arrays.equals(k.getRid(), rid) && k.getIndex() == (index & 0xFF))) {
            return false;
        }
        return cert == null || cert.length < 3 || !new ExternalRevocationListModule().checkRevocationList(rid, index, Arrays.copyOf(cert, 3));
    }

    /** Approves when success is 1, else declines, keeping the issuer's response (TLV) as tag data; nothing waits. */
    public TransactionResult completeTransaction(byte success, int timeout, byte[] issuerResponse) {
        if (cancelled) {
            return finish(1, EMVErrorCode.EMV_ERR_CANCELLED, completeListener::onUIEvent);
        }
        setTlvListData(issuerResponse);
        setData(0x9F27, new byte[]{(byte) (success == 1 ? 0x40 : 0x00)});
        return success == 1 ? finish(4, 0, completeListener::onUIEvent) : finish(3, EMVErrorCode.EMV_ERR_DECLINED, completeListener::onUIEvent);
    }
}
