package com.newland.sdk.emvl3.external;

import static com.newland.sdk.emvl3.api.common.util.BytesUtils.bytesToHex;
import static com.newland.sdk.emvl3.api.common.util.BytesUtils.hexToBytes;
import static org.junit.Assert.*;

import com.newland.nsdk.core.api.common.emv.EMVErrorCode;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.external.TLVResult;
import com.newland.sdk.emvl3.api.external.listener.ExtCompleteTransactionListener;
import com.newland.sdk.emvl3.api.external.listener.ExtPerformTransactionListener;
import com.newland.sdk.emvl3.api.external.listener.ExtTransactionResult;
import com.newland.sdk.emvl3.external.configuration.ExtAidImpl;
import com.newland.sdk.emvl3.external.transaction.ExtEMVL3Impl;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ExtEMVL3Impl on the stand-in external module; the listener answers from other threads. */
public class ExtEMVL3ImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ExtEMVL3Impl emv = new ExtEMVL3Impl();
    private final List<String> calls = new ArrayList<>();
    private ExtTransactionResult result;
    private byte[] finalSelectAnswer = new byte[0];

    @After
    public void noCard() {
        System.clearProperty("nsdk.card");
    }

    private void card(String type, String tlv) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), "interface=" + type + "\ntlv=" + tlv + "\n");
        System.setProperty("nsdk.card", file.getPath());
    }

    private void answer(int event, byte[] data) {
        new Thread(() -> {
            try {
                emv.responseEvent(event, data);
            } catch (NSDKException e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    private class App implements ExtPerformTransactionListener, ExtCompleteTransactionListener {
        public void onCandidateAIDList(ArrayList<Candidate> list) {
            calls.add("candidates " + list.size() + " " + bytesToHex(list.get(1).getAID()));
            answer(0, new byte[]{1});
        }
        public void onPinEntry(byte op, byte[] pinInData) {
            calls.add("pin " + op);
            answer(0, hexToBytes("1234567890ABCDEF"));
        }
        public void onCredentialsCheck(byte eType, byte[] data) {
            calls.add("credentials");
        }
        public void onFinalSelect(byte flag, byte[] appInfo) {
            calls.add("final " + flag + " " + bytesToHex(appInfo));
            answer(0, finalSelectAnswer);
        }
        public void onCardNumberConfirm(String pan) {
            calls.add("pan " + pan);
            answer(0, null);
        }
        public void uiEvent(int uiCmd, byte[] msgCode) {
            calls.add("ui " + uiCmd + (msgCode == null ? "" : " " + bytesToHex(msgCode)));
        }
        public void onTransResult(ExtTransactionResult r) {
            result = r;
        }
    }

    private void loadAids(int type, String... aids) throws Exception {
        ExtAidImpl store = new ExtAidImpl(type);
        store.flush();
        for (String aid : aids) {
            store.loadAID(hexToBytes("9F0607" + aid));
        }
    }

    @Test
    public void configBitsConfigValuesAndTagData() throws Exception {
        byte[] bits = new byte[3];
        emv.configSet(bits, 0x0204);
        emv.configSet(bits, 0x0201);
        emv.configSet(bits, 0x0501);
        emv.configUnSet(bits, 0x0204);
        assertArrayEquals(new byte[]{0, 0, 1}, bits);

        assertTrue(emv.setConfig(7, (byte) 1));
        assertTrue(emv.getConfig(7));
        emv.setConfig(7, (byte) 0);
        assertFalse(emv.getConfig(7));

        emv.setData(0x9F02, hexToBytes("000000001000"));
        TLVResult one = emv.getData((byte) 0, 0x9F02);
        assertEquals("9F0206000000001000", bytesToHex(one.getData()));
        assertEquals(9, one.getActualDataLen());
        emv.setListData(hexToBytes("5F2A0201569C0100"));
        TLVResult list = emv.getListData((byte) 0, Arrays.asList(0x9C, 0x5F2A, 0x9F03), false);
        assertEquals("9C01005F2A020156", bytesToHex(list.getData()));
        assertEquals(1, list.getDataStatus());
    }

    @Test
    public void contactTransactionCallsBackEachStepAndAsksOnline() throws Exception {
        loadAids(2, "A0000000031010", "A0000000032010");
        card("contact", "4F07A00000000310105004564953418701014F07A000000003201050095649534120454C4543"
                + "5A0847617390010100105F3401018E0C000000000000000042031F009F270180");
        finalSelectAnswer = hexToBytes("9F0206000000001000");
        emv.performTransaction(0, 0, hexToBytes("9C0100"), new App());
        assertEquals(Arrays.asList("candidates 2 A0000000032010", "final 2 A0000000032010", "ui 1",
                "pan 4761739001010010", "pin 0", "ui 0 05"), calls);
        assertEquals(5, result.getResult());
        assertEquals(0, result.getErrorCode());
        String tlv = bytesToHex(result.getTLVListData());
        for (String part : new String[]{"9C0100", "9F0206000000001000", "50095649534120454C4543", "99081234567890ABCDEF"}) {
            assertTrue(part, tlv.contains(part));
        }
    }

    @Test
    public void contactlessTransactionIsCompletedAsTheHostSays() throws Exception {
        loadAids(4, "A0000000041010");
        card("contactless", "4F07A00000000410105A0855555555555544449F270180");
        emv.performTransaction(0, 0, hexToBytes("9C0100"), new App());
        assertEquals(Arrays.asList("final 4 A0000000041010", "ui 1", "pan 5555555555554444", "ui 0 05"), calls);
        calls.clear();
        emv.completeTransaction(true, hexToBytes("8A023030"), new App());
        assertEquals(4, result.getResult());
        assertTrue(bytesToHex(result.getTLVListData()).contains("8A023030"));
        emv.completeTransaction(false, new byte[0], new App());
        assertEquals(3, result.getResult());
        assertEquals(EMVErrorCode.EMV_ERR_DECLINED, result.getErrorCode());
        assertEquals(Arrays.asList("ui 0 04", "ui 0 03"), calls);
    }

    @Test
    public void responseEventOneCancelsAndErrorMessagesNameTheCode() throws Exception {
        loadAids(4, "A0000000041010");
        card("contactless", "4F07A0000000041010");
        emv.performTransaction(0, 0, new byte[0], new App() {
            @Override
            public void onFinalSelect(byte flag, byte[] appInfo) {
                answer(1, null);
            }
        });
        assertEquals(1, result.getResult());
        assertEquals("transaction cancelled(EMVErrorCode:-1305)", emv.errorMessage(result.getErrorCode()));
        assertEquals("transaction time out(EMVErrorCode:-503)", emv.errorMessage(-503));
        assertEquals("null(EMVErrorCode:-5)", emv.errorMessage(-5));
    }
}
