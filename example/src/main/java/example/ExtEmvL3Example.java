/*
 * Runs one contact EMV transaction from start to finish under Robolectric. It first loads an AID
 * and a CA key, then writes a card file and points the nsdk.card property at it, then performs the
 * transaction and completes it on the same emv. Every listener callback goes through the App
 * class, which prints what it received and replies via answer. The AID, the key and the card file
 * must all exist before performTransaction, and completeTransaction only settles the transaction
 * that performTransaction left waiting for the host.
 */
package example;

import static com.newland.sdk.emvl3.api.common.util.BytesUtils.bytesToHex;
import static com.newland.sdk.emvl3.api.common.util.BytesUtils.hexToBytes;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.external.listener.ExtCompleteTransactionListener;
import com.newland.sdk.emvl3.api.external.listener.ExtPerformTransactionListener;
import com.newland.sdk.emvl3.api.external.listener.ExtTransactionResult;
import com.newland.sdk.emvl3.external.configuration.ExtAidImpl;
import com.newland.sdk.emvl3.external.configuration.ExtCapkImpl;
import com.newland.sdk.emvl3.external.transaction.ExtEMVL3Impl;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The external EMV module (002_emvl3) on the stand-in device: loads an AID and a CA key, runs a
 * contact transaction on a card file it writes, and completes it as the host approved it. The app
 * answers each callback from its own thread, through responseEvent. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtEmvL3Example {
    /**
     * The one EMV instance shared by the test body and by every answer thread; the replies must
     * reach the instance that is running the transaction.
     */
    private final ExtEMVL3Impl emv = new ExtEMVL3Impl();

    /**
     * Prints the step, then calls responseEvent(0, data) on a new thread, so the callback returns
     * before its answer is delivered. A null data means "no data". An NSDKException is only
     * printed, because it is raised off the test thread.
     */
    private void answer(String step, byte[] data) {
        System.out.println("  " + step + ", app answers 0 " + bytesToHex(data));
        new Thread(() -> {
            try {
                emv.responseEvent(0, data);
            } catch (NSDKException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * A new App is passed to each of performTransaction and completeTransaction; it holds no state
     * of its own.
     */
    private class App implements ExtPerformTransactionListener, ExtCompleteTransactionListener {
        public void onCandidateAIDList(ArrayList<Candidate> list) {
            // Answers index 0 in the first byte, choosing the first candidate whatever the list
            // size.
            answer("onCandidateAIDList " + list.size(), new byte[]{0});
        }
        public void onPinEntry(byte op, byte[] pinInData) {
            // Returns the same fixed PIN block whatever PIN type (op) is asked for.
            answer("onPinEntry type " + op + " for PAN " + bytesToHex(pinInData), hexToBytes("041234FFFFFFFFFF"));
        }
        public void onCredentialsCheck(byte eType, byte[] data) {
            answer("onCredentialsCheck", null);
        }
        public void onFinalSelect(byte flag, byte[] appInfo) {
            // Adds TLV for the final select: 9F02 (amount authorised 000000001200), 9F03 (amount
            // other, zero) and 5F2A (currency code 0156).
            answer("onFinalSelect interface " + flag + " AID " + bytesToHex(appInfo), hexToBytes("9F02060000000012009F03060000000000005F2A020156"));
        }
        public void onCardNumberConfirm(String pan) {
            answer("onCardNumberConfirm " + pan, null);
        }
        public void uiEvent(int uiCmd, byte[] msgCode) {
            // UI events are only printed; nothing is sent back through responseEvent for them.
            System.out.println("  uiEvent " + uiCmd + " " + bytesToHex(msgCode));
        }
        public void onTransResult(ExtTransactionResult r) {
            // Indexed by the result code, so the result must be 0 to 5. Only 1, 3, 4 and 5 have
            // names.
            String[] names = {"", "ended", "", "declined", "approved", "online request"};
            System.out.println("  onTransResult result " + r.getResult() + " (" + names[r.getResult()] + "), error "
                    + r.getErrorCode() + ", TLV " + bytesToHex(r.getTLVListData()));
        }
    }

    @Test
    public void run() throws Exception {
        ExtAidImpl aids = new ExtAidImpl(2);
        // TLV of one AID entry: 9F06 with length 07 carries A0000000031010, and DF37 carries the
        // single byte 03.
        aids.loadAID(hexToBytes("9F0607A0000000031010DF370103"));
        System.out.println("loadAID A0000000031010 (contact): AID count " + aids.getAidCount());

        CAPKEntry key = new CAPKEntry();
        key.setRID(hexToBytes("A000000003"));
        key.setIndex(0x92);
        // The modulus is 176 bytes long; only its length is given, no key material.
        key.setModulus(new byte[176]);
        key.setExponent(hexToBytes("03"));
        key.setExpiredDate(hexToBytes("20301231"));
        ExtCapkImpl capks = new ExtCapkImpl();
        // The card TLV below holds 8F 01 92, so the card refers to this RID and index 92.
        capks.load(key);
        System.out.println("load CA key A000000003/92: CA key count " + capks.getCapkCount());

        Path card = Files.createTempDirectory("ext-example").resolve("card.txt");
        // The card's 4F matches the loaded AID. The first rule of 8E is 42 03, whose CVM code 02
        // is the EMV online enciphered PIN. 9F27 is 80, so the card asks to go online.
        Files.writeString(card, "interface=contact\n"
                + "tlv=4F07A0000000031010500B56495341204352454449545A0847617390010100105F340101"
                + "5F24033012318E0C000000000000000042031F008F01929F270180\n");
        System.setProperty("nsdk.card", card.toString());
        System.out.println("card file " + card);

        emv.init(new byte[8]);
        System.out.println("performTransaction:");
        // 9C 01 00 sets the transaction type tag to 00.
        emv.performTransaction(0, 0, hexToBytes("9C0100"), new App());
        System.out.println("completeTransaction (host approved, 8A 3030):");
        // 8A023030 is tag 8A, length 2, carrying the host's authorisation response code.
        emv.completeTransaction(true, hexToBytes("8A023030"), new App());
        // Reads back 9F27, the cryptogram information, as it stands after completion.
        System.out.println("getData 9F27: " + bytesToHex(emv.getData((byte) 0, 0x9F27).getData()));
        System.clearProperty("nsdk.card");
    }
}
