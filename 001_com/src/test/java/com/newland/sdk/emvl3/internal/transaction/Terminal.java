package com.newland.sdk.emvl3.internal.transaction;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.newland.nsdk.core.api.internal.emvl2.type.publickey;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.internal.listener.CompleteTransactionListener;
import com.newland.sdk.emvl3.api.internal.listener.PerfromTransactionListener;
import com.newland.sdk.emvl3.internal.configuration.AidImpl;
import com.newland.sdk.emvl3.internal.configuration.CapkImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a terminal configuration, card files, and a listener that answers each callback
 * through responseEvent from its own thread, as an app does.
 */
class Terminal implements PerfromTransactionListener, CompleteTransactionListener {
    static final String CONFIG = "9F0610" + "00000000000000000000000000000000" + "9F1A0201565F2A0201569F3303E0F8C89F350122";
    static final String VISA = "9F0607A0000000031010DF0101009F090200969F1B0400000000";
    static final String MASTER = "9F0607A0000000041010DF0101009F090200029F1B0400000000";
    static final String PAN = "6222021234567890";
    static final String CONTACT_APP = "4F07A00000000310105004564953419F120A56495341204445424954870101";
    static final String CONTACT_DATA = "5A08" + PAN + "5713" + PAN + "D25122010000000000000F" + "5F200A544553542F43415244205F24032512315F300202015F3401018E0C000000000000000042031F00" + "8F01929F2701";
    static final String MASTER_APP = "4F07A0000000041010500A4D415354455243415244";
    static final String TRACK1 = "%B" + PAN + "^TEST/CARD^2512101000?";
    static final String TRACK2 = PAN + "=2512101000";

    final EmvL3Impl emv;
    final List<String> events = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    volatile int result = -1;
    volatile int errorCode = 1;

    Terminal(File profile) {
        emv = new EmvL3Impl();
        emv.init(profile.getPath(), new byte[8]);
    }

    static void loadConfig(String... aids) {
        for (int handle : new int[]{2, 4}) {
            AidImpl store = new AidImpl(handle);
            store.flush();
            store.loadTerminalConfig(BytesUtils.hexToBytes(CONFIG));
        }
        for (String aid : aids) {
            new AidImpl(2).loadAID(BytesUtils.hexToBytes(aid));
        }
    }

    static void loadCaKey() {
        CAPKEntry key = new CAPKEntry();
        key.setRID(BytesUtils.hexToBytes("A000000003"));
        key.setIndex(0x92);
        key.setModulus(new byte[176]);
        key.setExponent(new byte[]{3});
        key.setHash(new byte[20]);
        key.setExpiredDate(BytesUtils.hexToBytes("20301231"));
        new CapkImpl().load(key);
    }

    /** Writes a card file of key=value lines and presents the card. */
    static void present(File dir, String... lines) throws Exception {
        File card = new File(dir, "card.txt");
        Files.write(card.toPath(), String.join("\n", lines).getBytes());
        System.setProperty("nsdk.card", card.getPath());
    }

    static String contactCard(String cid) {
        return "tlv=" + CONTACT_APP + CONTACT_DATA + cid;
    }

    /** Runs the call on a worker thread while this (main) thread idles the main looper. */
    static void run(Runnable call) {
        Thread worker = new Thread(call);
        worker.start();
        long end = System.currentTimeMillis() + 30000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                worker.join(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void perform(int input, String data) {
        run(() -> emv.performTransaction(input, 30, BytesUtils.hexToBytes(data), this));
    }

    void complete(boolean online, String response) {
        run(() -> emv.completeTransaction(online, BytesUtils.hexToBytes(response), this));
    }

    private void answer(String event, byte[] data) {
        events.add(event);
        emv.responseEvent(answers.containsKey(event + ".code") ? answers.get(event + ".code")[0] : 0, answers.containsKey(event) ? answers.get(event) : data);
    }

    @Override
    public void uiEvent(int uiCmd, byte[] msgCode) {
        answer("ui" + uiCmd, null);
    }

    @Override
    public void getPIN(int flag, int len, publickey cipherPin) {
        answer("pin", null);
    }

    @Override
    public void selectCandidateList(ArrayList<Candidate> priorityList) {
        answer("select" + priorityList.size(), new byte[]{0});
    }

    @Override
    public void onFinalSelect(int recv, byte[] aid) {
        answer("final" + BytesUtils.bytesToHex(aid), null);
    }

    @Override
    public void confirmPAN(String pan) {
        answer("pan" + pan, null);
    }

    @Override
    public void getManualData() {
        answer("manual", null);
    }

    @Override
    public void transResult(int result, int errorCode) {
        events.add("result" + result + "/" + errorCode);
        this.result = result;
        this.errorCode = errorCode;
    }

    @Override
    public void selectAccount() {
        answer("account", null);
    }

    @Override
    public void selectLanguage(byte[] lang) {
        answer("language", null);
    }

    @Override
    public void checkCredentials(byte cmd, byte[] iApdu) {
        answer("credentials", null);
    }

    @Override
    public void dek_det(int action, byte[] apdu) {
    }

    @Override
    public void getApduData(int cmd, byte[] commandBuff, int commandLen, byte[] responseBuf, int responseLen) {
        answer("apdu", null);
    }

    @Override
    public void voiceReferrals() {
        answer("voice", null);
    }
}
