/*
 * Walks EmvL3Impl through one contact chip transaction under Robolectric and prints what each step
 * returns. It initialises the kernel in a temporary directory, loads terminal configuration, an
 * AID and a CA key, writes a card description file and points nsdk.card at it, then performs and
 * completes the transaction. The App listener answers each kernel callback at once through
 * responseEvent, so the flow never waits for a user. Both transaction calls run on a worker thread
 * while the test thread idles the main looper, so anything posted there during the call is
 * processed.
 */
package example;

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
import com.newland.sdk.emvl3.internal.transaction.EmvL3Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Terminal EMV level 3: configures the stores, then runs a contact chip transaction that goes
 * online and is approved by the host. Prints what each step returned.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvL3Example {
    /**
     * One kernel instance is shared: the test drives it, and the listener answers its callbacks
     * through it.
     */
    private final EmvL3Impl emv = new EmvL3Impl();

    /** The app's listener: it shows each callback and answers it, as an app would. */
    private class App implements PerfromTransactionListener, CompleteTransactionListener {
        private void answer(String what, byte[] data) {
            System.out.println("  callback " + what);
            // Answers with status 0; the data is null for every callback except candidate
            // selection.
            emv.responseEvent(0, data);
        }

        public void uiEvent(int uiCmd, byte[] msgCode) {
            answer("uiEvent " + uiCmd + " " + BytesUtils.bytesToHex(msgCode), null);
        }

        public void getPIN(int flag, int len, publickey cipherPin) {
            answer("getPIN (online PIN entered)", null);
        }

        public void selectCandidateList(ArrayList<Candidate> list) {
            // Always picks the first candidate by answering index 0; an empty list would make
            // get(0) throw.
            answer("selectCandidateList, choosing " + new String(list.get(0).getLabel()), new byte[]{0});
        }

        public void onFinalSelect(int recv, byte[] aid) {
            answer("onFinalSelect " + BytesUtils.bytesToHex(aid), null);
        }

        public void confirmPAN(String pan) {
            answer("confirmPAN " + pan, null);
        }

        public void getManualData() {
            answer("getManualData", null);
        }

        public void selectAccount() {
            answer("selectAccount", null);
        }

        public void selectLanguage(byte[] lang) {
            answer("selectLanguage", null);
        }

        public void checkCredentials(byte cmd, byte[] iApdu) {
            answer("checkCredentials", null);
        }

        public void dek_det(int action, byte[] apdu) {
        }

        public void getApduData(int cmd, byte[] commandBuff, int commandLen, byte[] responseBuf, int responseLen) {
            answer("getApduData", null);
        }

        public void voiceReferrals() {
            answer("voiceReferrals", null);
        }

        public void transResult(int result, int errorCode) {
            // Reports the outcome with the kernel's message for the error code and sends no
            // response.
            System.out.println("  transResult result=" + result + " errorCode=" + errorCode + " " + emv.errorMessage(errorCode));
        }
    }

    /** Runs the call on a worker thread while the main thread serves the main looper. */
    private static void run(Runnable call) throws InterruptedException {
        Thread worker = new Thread(call);
        worker.start();
        // join(10) bounds each wait, so the main looper is idled about every 10 ms until the
        // worker finishes.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
    }

    @Test
    public void run() throws Exception {
        File dir = Files.createTempDirectory("emvl3").toFile();
        System.out.println("init: " + emv.init(new File(dir, "profile").getPath(), new byte[8]));
        System.out.println("version: " + emv.getVersion(0) + ", kernel " + emv.getVersion(1));

        // Uses the same store value 2 that performTransaction later receives as its first
        // argument.
        AidImpl aids = new AidImpl(2);
        System.out.println("loadTerminalConfig: " + aids.loadTerminalConfig(BytesUtils.hexToBytes(
                "9F0610000000000000000000000000000000009F1A0201565F2A0201569F3303E0F8C8")));
        System.out.println("loadAID A0000000031010: " + aids.loadAID(BytesUtils.hexToBytes(
                "9F0607A0000000031010DF0101009F09020096")));
        // The card file's 8F element carries the same index 0x92 as this key, and its 4F element
        // starts with this RID.
        CAPKEntry key = new CAPKEntry();
        key.setRID(BytesUtils.hexToBytes("A000000003"));
        key.setIndex(0x92);
        key.setModulus(new byte[176]);
        key.setExponent(new byte[]{3});
        key.setHash(new byte[20]);
        key.setExpiredDate(BytesUtils.hexToBytes("20301231"));
        System.out.println("load CA key A000000003/92: " + new CapkImpl().load(key));

        // the card presented to the stand-in reader: a contact chip card that asks to go online
        File card = new File(dir, "card.txt");
        Files.write(card.toPath(), String.join("\n",
                "interface=contact",
                "atr=3B6E00",
                "tlv=4F07A0000000031010500456495341" + "5A086222021234567890" + "5F2009544553542F43415244"
                        + "5F2403251231" + "8E0C000000000000000042031F00" + "8F0192" + "9F270180").getBytes());
        System.setProperty("nsdk.card", card.getPath());

        App app = new App();
        System.out.println("performTransaction (contact, amount 10.00):");
        // The amount 10.00 appears in the transaction data as 9F02 value 000000001000.
        run(() -> emv.performTransaction(2, 30, BytesUtils.hexToBytes("9F02060000000010009C0100"), app));
        System.out.println("PAN: " + new String(emv.getData(0)) + ", cardholder: " + new String(emv.getData(8)));
        System.out.println("completeTransaction (host approved, 8A=\"00\"):");
        // Passing true with 8A "00" tells the kernel the host went online and approved.
        run(() -> emv.completeTransaction(true, BytesUtils.hexToBytes("8A023030"), app));
        // The first byte of data item 12 being 1 is printed as the card's approval.
        System.out.println("approved by the card: " + (emv.getData(12)[0] == 1));
        System.out.println("terminateTransaction: " + emv.terminateTransaction());
    }
}
