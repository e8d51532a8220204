package com.newland.sdk.emvl3.internal.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;
import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.internal.configuration.AidImpl;
import com.newland.sdk.emvl3.internal.configuration.CapkImpl;
import com.newland.sdk.emvl3.internal.configuration.CertRevocationImpl;
import com.newland.sdk.emvl3.internal.configuration.ExceptionFileImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmvL3ImplTest {
    private static final String AMOUNT = "9F02060000000010009C0100";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Terminal t;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        System.clearProperty("nsdk.card");
        t = new Terminal(tmp.newFolder("profile"));
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        t.emv.terminateTransaction();
        System.setOut(stdout);
        System.clearProperty("nsdk.card");
    }

    private int detect(int mode, int timeout, int[] type) {
        int[] ret = new int[1];
        Terminal.run(() -> ret[0] = t.emv.detectCard(mode, timeout, type));
        return ret[0];
    }

    private static void later(Runnable r) {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        }).start();
    }

    @Test
    public void initConfigurationVersionsAndChecksums() {
        assertEquals(-506, t.emv.init("", new byte[8]));
        assertEquals(0, t.emv.init(tmp.getRoot().getPath() + "/other", new byte[]{0x01}));
        assertTrue(t.emv.getConfig(0x01));
        assertTrue(t.emv.setConfig(0x0104, (byte) 1));
        assertTrue(t.emv.getConfig(0x0104));
        assertTrue(t.emv.setConfig(0x0104, (byte) 0));
        assertFalse(t.emv.getConfig(0x0104));
        assertFalse(t.emv.setConfig(0x01, (byte) 2));
        assertFalse(t.emv.setConfig(0x0801, (byte) 1));
        byte[] bits = new byte[2];
        t.emv.configSet(bits, 0x0181);
        assertArrayEquals(new byte[]{0, (byte) 0x81}, bits);
        t.emv.configUnSet(bits, 0x0101);
        assertArrayEquals(new byte[]{0, (byte) 0x80}, bits);
        t.emv.configSet(bits, 0x0501);
        assertArrayEquals(new byte[]{0, (byte) 0x80}, bits);

        assertEquals("4.3.7", t.emv.getVersion(0));
        for (int module = 1; module <= 14; module++) {
            assertNotNull(t.emv.getVersion(module));
        }
        assertNull(t.emv.getVersion(15));
        assertEquals(0, t.emv.getKernelChecksum(new byte[4], 4));
        assertEquals(0, t.emv.getKernelChecksumByModule(5, new byte[8], 8));
        assertEquals(-506, t.emv.getKernelChecksum(new byte[3], 3));
        assertEquals(-506, t.emv.getKernelChecksumByModule(1, new byte[8], 4));
        assertEquals(-506, t.emv.getKernelChecksumByModule(0, new byte[4], 4));

        t.emv.setDebugMode(1);
        t.emv.getVersion(99);
        t.emv.setDebugMode(0);
        assertTrue(out.toString().contains("unknow MODULE:99"));
    }

    @Test
    public void detectCardOnEachInterface() throws Exception {
        int[] type = new int[1];
        Terminal.present(tmp.getRoot(), "interface=magstripe", "track1=" + Terminal.TRACK1, "track2=" + Terminal.TRACK2, "service=101");
        assertEquals(0, detect(7, 5, type));
        assertEquals(1, type[0]);
        Terminal.present(tmp.getRoot(), "interface=magstripe", "track2=" + Terminal.TRACK2, "service=101");
        assertEquals(0, detect(1, 5, type));
        assertEquals(Terminal.PAN, new String(t.emv.getData(0)));
        Terminal.present(tmp.getRoot(), "interface=contact", "atr=3B00");
        assertEquals(0, detect(3, 5, type));
        assertEquals(2, type[0]);
        Terminal.present(tmp.getRoot(), "interface=contactless");
        assertEquals(0, detect(4, 5, type));
        assertEquals(4, type[0]);
        // a card on an interface that was not opened is not seen
        assertEquals(-503, detect(3, 1, type));
        Terminal.present(tmp.getRoot(), "interface=magstripe", "track1=" + Terminal.TRACK1, "track2=" + Terminal.TRACK2, "service=201");
        assertEquals(-515, detect(1, 5, type));
        assertEquals(-506, detect(0x10, 5, type));
        assertEquals(-506, detect(1, 0, type));
        assertEquals(-506, detect(1, 5, new int[0]));
    }

    @Test
    public void magstripeTransactionGoesOnline() throws Exception {
        Terminal.present(tmp.getRoot(), "interface=magstripe", "track1=" + Terminal.TRACK1, "track2=" + Terminal.TRACK2, "service=101");
        t.perform(1, AMOUNT);
        assertEquals(Arrays.asList("ui0", "pan" + Terminal.PAN, "pin", "result5/0"), t.events);
        assertEquals(Terminal.PAN, new String(t.emv.getData(0)));
        assertEquals(Terminal.TRACK1, new String(t.emv.getData(1)));
        assertEquals("251200", new String(t.emv.getData(6)));
        assertEquals("101", new String(t.emv.getData(7)));
        assertEquals("TEST/CARD", new String(t.emv.getData(8)));
        assertArrayEquals(new byte[]{2}, t.emv.getData(9));
        assertArrayEquals(new byte[]{1}, t.emv.getData(10));
        assertArrayEquals(new byte[]{1}, t.emv.getData(11));
        t.complete(true, "8A023030");
        assertEquals(4, t.result);
        assertEquals(0, t.errorCode);

        t.perform(1, AMOUNT);
        t.complete(true, "8A023035");
        assertEquals(-509, t.errorCode);
        t.perform(1, AMOUNT);
        t.complete(true, "910A00000000000000000000");
        assertEquals(-506, t.errorCode);
        t.complete(false, "");
        assertEquals(-510, t.errorCode);

        // terminating wipes the card data the transaction read and turns the LEDs off
        byte[] track2 = t.emv.getData(2);
        assertEquals(0, t.emv.terminateTransaction());
        assertArrayEquals(new byte[track2.length], track2);
        assertTrue(out.toString().contains("LED [BLUE, YELLOW, GREEN, RED] OFF"));
    }

    @Test
    public void contactTransactionWithTwoMatchingAids() throws Exception {
        Terminal.loadConfig(Terminal.VISA, Terminal.MASTER);
        Terminal.loadCaKey();
        Terminal.present(tmp.getRoot(), "interface=contact", "atr=3B6E00", "tlv=" + Terminal.CONTACT_APP + Terminal.MASTER_APP + Terminal.CONTACT_DATA + "80");
        t.perform(2, AMOUNT);
        // the default terminal parameters (1F8165) prompt once more and ask to confirm the PAN
        assertEquals(Arrays.asList("ui0", "ui1", "select2", "ui1", "finalA0000000031010", "pan" + Terminal.PAN, "pin", "result5/0"), t.events);
        assertArrayEquals(new byte[]{0}, t.emv.getData(11));
        t.complete(true, "8A023030");
        assertEquals(4, t.result);
        assertEquals(0, t.errorCode);

        assertEquals(Terminal.PAN, new String(t.emv.getData(0)));
        assertEquals(Terminal.PAN + "D25122010000000000000", new String(t.emv.getData(2)));
        assertEquals("251231", new String(t.emv.getData(6)));
        assertEquals("201", new String(t.emv.getData(7)));
        assertEquals("TEST/CARD", new String(t.emv.getData(8)));
        assertArrayEquals(new byte[]{5}, t.emv.getData(9));
        assertArrayEquals(new byte[]{2}, t.emv.getData(10));
        assertArrayEquals(new byte[]{1}, t.emv.getData(11));
        assertArrayEquals(new byte[]{1}, t.emv.getData(12));
        assertEquals("VISA DEBIT", new String(t.emv.getData(13)));
        assertArrayEquals(BytesUtils.intToBytes(-1), t.emv.getData(14));

        // terminal-side values stay with the contact handler, the others go to the kernel
        assertEquals(0, t.emv.setData(0xDF11, BytesUtils.hexToBytes("0000000001")));
        assertEquals("0000000001", BytesUtils.bytesToHex(t.emv.getData(0xDF11)));
        assertEquals(-506, t.emv.setData(0xDF11, new byte[2]));
        assertEquals(0, t.emv.setData(0xDF24, new byte[7]));
        assertEquals(0, t.emv.setData(0x9F1A, BytesUtils.hexToBytes("0840")));
        assertEquals("5A08" + Terminal.PAN + "9F1A020840", BytesUtils.bytesToHex(t.emv.getListData(Arrays.asList(0x5A, 0x9F1A, 0x9F5D), true)));
        assertNull(t.emv.getListData(Arrays.asList(), true));

        t.perform(2, AMOUNT);
        t.complete(true, "8A023035");
        assertEquals(3, t.result);
        assertEquals(-1302, t.errorCode);
        assertArrayEquals(new byte[]{0}, t.emv.getData(12));
    }

    @Test
    public void contactAidRecordCarriesTerminalStatusAndDefaultDdol() throws Exception {
        Terminal.loadConfig(Terminal.VISA + "DF240700000000000000" + "DF44039F3704");
        Terminal.loadCaKey();
        Terminal.present(tmp.getRoot(), "interface=contact", "atr=3B6E00", Terminal.contactCard("80"));
        t.perform(2, AMOUNT);
        assertEquals(5, t.result);
        // the card has no DDOL of its own: offline authentication takes the whole default DDOL
        assertEquals("9F3704", BytesUtils.bytesToHex(t.emv.getData(0x9F49)));
    }

    @Test
    public void contactCardIsDeclinedByTheRiskChecks() throws Exception {
        Terminal.loadConfig(Terminal.VISA);
        Terminal.present(tmp.getRoot(), "interface=contact", "atr=3B6E00", Terminal.contactCard("80") + "9003123456");
        t.perform(2, AMOUNT);
        assertEquals("no CA key", "result3/-1302", t.events.get(t.events.size() - 1));

        Terminal.loadCaKey();
        CRLEntry crl = new CRLEntry();
        crl.setRid(BytesUtils.hexToBytes("A000000003"));
        crl.setIndex(0x92);
        crl.setCsn(BytesUtils.hexToBytes("123456"));
        new CertRevocationImpl().load(crl);
        t.perform(2, AMOUNT);
        assertEquals("revoked", 3, t.result);
        new CertRevocationImpl().flush();

        ExceptionFileEntry entry = new ExceptionFileEntry();
        entry.setCardNumStr(Terminal.PAN);
        entry.setPanSN(1);
        new ExceptionFileImpl().load(entry);
        t.perform(2, AMOUNT);
        assertEquals("exception file", 3, t.result);
        new ExceptionFileImpl().flush();

        t.perform(2, AMOUNT);
        assertEquals(5, t.result);
        assertEquals(0, t.errorCode);
    }

    @Test
    public void manualEntryWhileWaitingForACard() {
        later(() -> t.emv.responseEvent(2, Terminal.PAN.getBytes()));
        t.perform(8, AMOUNT);
        assertEquals(Arrays.asList("ui0", "pan" + Terminal.PAN, "manual", "pin", "result5/0"), t.events);
        assertArrayEquals(new byte[]{0}, t.emv.getData(10));
        t.complete(true, "8A023030");
        assertEquals(4, t.result);
    }

    @Test
    public void cancelAndCompleteWithoutTransaction() {
        t.complete(true, "8A023030");
        assertEquals(-501, t.errorCode);
        later(() -> t.emv.responseEvent(1, null));
        t.perform(2, AMOUNT);
        assertEquals(-502, t.errorCode);
        t.perform(2, "9F02");
        assertEquals(-506, t.errorCode);

        UiListenerHolder holder = new UiListenerHolder();
        EmvCallbackHandler kernelCallbacks = new EmvCallbackHandler();
        kernelCallbacks.setCallback(holder);
        holder.onEvent(-502, null);
        assertEquals(-502, kernelCallbacks.get_apdu_data(0, new byte[0], 0, new byte[0], 0));
    }

    @Test
    public void contactlessPreProcessing() {
        assertEquals(-506, t.emv.clssPreProcess(null));
        assertEquals(-34, t.emv.clssPreProcess(BytesUtils.hexToBytes(AMOUNT)));
        t.emv.terminateTransaction();
        // With contactless AIDs loaded, pre-processing (also the first step of every contactless
        // transaction) reaches TransactionProcessor.preProcess's System.arraycopy of the date that
        // TimeUtils.getCurrentTime("") formats: the blanked pattern gives no bytes to copy.
        new AidImpl(4).loadTerminalConfig(BytesUtils.hexToBytes(Terminal.CONFIG));
        new AidImpl(4).loadAID(BytesUtils.hexToBytes(Terminal.VISA + "DF37080300000000000000"));
        try {
            t.emv.clssPreProcess(BytesUtils.hexToBytes(AMOUNT));
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
            t.emv.terminateTransaction();
            StackTraceElement at = expected.getStackTrace()[1];
            assertEquals("preProcess", at.getMethodName());
            assertTrue(at.getClassName().endsWith("TransactionProcessor"));
        }
    }

    @Test
    public void indicatorsFollowTheTerminalFlags() throws Exception {
        Terminal.present(tmp.getRoot(), "interface=contactless", "cards=2");
        t.perform(4, AMOUNT + "1F812903C00000");
        assertEquals(-513, t.errorCode);
        String printed = out.toString();
        assertTrue(printed.contains("LED [BLUE] ON"));
        assertEquals(2, printed.split("BEEP 750 Hz 200 ms").length - 1);
    }

    @Test
    public void errorMessages() {
        assertEquals("transaction cancelled(EMVErrorCode:-502)", t.emv.errorMessage(-502));
        assertEquals("card declined(EMVErrorCode:-1302)", t.emv.errorMessage(-1302));
        assertEquals("null(EMVErrorCode:-9999)", t.emv.errorMessage(-9999));
    }
}
