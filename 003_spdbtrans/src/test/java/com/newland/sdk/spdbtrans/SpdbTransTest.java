/*
 * Exercises SpdbTrans under Robolectric through five paths: Bluetooth discovery and connection on
 * shadowed devices, server operations, card operations against a card described in a file named by
 * the nsdk.card system property, firmware writes to the shadowed socket, and early failures. An
 * in-memory ISpdbCommnunication decodes each serialized request, records it in requests and sends
 * it back with reply fields filled in. Tests then check what SpdbTrans sent by position in call
 * order. Each asynchronous call goes through run, which gives the operation a fresh Result and
 * waits on its latch while idling the main looper, so broadcasts and main-thread callbacks can
 * fire.
 */
package com.newland.sdk.spdbtrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.external.configuration.ExtAidImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** SpdbTrans 的蓝牙、服务器交易、本地操作和失败路径 */
@RunWith(RobolectricTestRunner.class)
public class SpdbTransTest {
    /**
     * The same address is reported by discovery, opened by the card and firmware tests, and used
     * to fetch the shadowed socket that the firmware test reads back.
     */
    static final String MAC = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds requests in arrival order; JUnit builds a new test instance per test, so indexes count
     * from the first server call of that test.
     */
    final List<SpdbTransData> requests = new CopyOnWriteArrayList<>();
    /**
     * Setting this to anything but "00" makes the server answer "declined", as the declined
     * consume in the card test shows.
     */
    volatile String replyCode = "00";
    SpdbTrans trans;

    /** 测试的服务器：从收到的请求字节回复，登录时带回终端号和商户号 */
    final ISpdbCommnunication server = (bytes, data) -> {
        // The request is decoded twice: the recorded copy stays as sent, while the second copy
        // gets the reply fields, so recorded requests never show resCode or refNo from the server.
        requests.add(read(bytes));
        SpdbTransData d = read(bytes);
        d.resCode = replyCode;
        d.trans_result_desc = "00".equals(replyCode) ? "approved" : "declined";
        // Ties a reply to its request: trace number 000001 gives refNo R000001, which the tests
        // compare against the traceNo that was sent.
        d.refNo = "R" + d.traceNo;
        // Only requests that carry chip data get issuer data back, so replies to non-card
        // operations keep ic_card_data null.
        if (d.ic_card_data != null) {
            d.ic_card_data = "8A023030";    // 发卡行数据：授权响应码 00
        }
        // The login reply changes the terminal and merchant numbers, and the test expects later
        // requests and getTerminalInfoTran to use T2 and M2.
        if ("login".equals(d.transType)) {
            d.terminalNo = "T2";
            d.merchantNO = "M2";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the same Java serialization that read decodes, so SpdbTransData must be
        // Serializable for both directions.
        new ObjectOutputStream(out).writeObject(d);
        return out.toByteArray();
    };

    @Before
    public void setUp() {
        trans = new SpdbTrans();
        trans.init(context);
    }

    @After
    public void removeCard() {
        // The card tests set nsdk.card process-wide; clearing it keeps one test's card file from
        // being seen by the next.
        System.clearProperty("nsdk.card");
    }

    @Test
    public void searchOpenAndCloseReader() throws Exception {
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Without a name, discovery would not report "Reader <mac>" as the assertion expects.
        shadowOf(dev).setName("Reader");
        List<String> found = new CopyOnWriteArrayList<>();
        CountDownLatch complete = new CountDownLatch(1);
        trans.searchDevices(new ISpdbDeviceSearchListener() {
            public void discoverOneDevice(String name, String mac) {
                found.add(name + " " + mac);
            }

            public void discoverComplete() {
                complete.countDown();
            }
        }, 300);
        // Simulates the adapter finding the device; the broadcast is delivered only when the main
        // looper idles, which idleUntil does.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        idleUntil(complete);
        assertEquals(List.of("Reader " + MAC), found);

        // The reader is opened after discovery completes, so this also checks that a completed
        // search leaves the adapter able to connect.
        assertTrue(trans.openDevice(MAC));
        assertTrue(trans.isConnected());
        assertTrue(trans.closeDevice());
        assertFalse(trans.isConnected());
    }

    @Test
    public void serverOperationsSendTheirRequest() throws Exception {
        // A server must be set before any server operation; the failures test shows that without
        // one loginTran fails with ERR_NO_SERVER.
        trans.setCommnucation(server);
        assertTrue(run(r -> trans.setTermParaTran("T1", "M1", "B1", r)).succ);
        SpdbTransData signed = new SpdbTransData();
        signed.refNo = "R000009";
        // Insertion order matters because requests are read back by position: login is 0,
        // posParaDown 1, signUp 4 and proofNoQuery 9.
        Map<String, Op> ops = new LinkedHashMap<>();
        ops.put("login", trans::loginTran);
        ops.put("posParaDown", trans::posParaDownTran);
        ops.put("checkOut", trans::checkOutTran);
        ops.put("settle", trans::settleTran);
        // The signature bytes {1, 2} are expected to arrive as signData "0102", and signed.refNo
        // as old_refNo.
        ops.put("signUp", r -> trans.signUpTran(signed, new byte[]{1, 2}, r));
        ops.put("lastTranQuery", trans::lastTranQuery);
        ops.put("queryOnlineTradeRecords", r -> trans.queryOnlineTradeRecords(1, 10, r));
        ops.put("transTotalQuery", trans::transTotalQueryTran);
        ops.put("transDetailQuery", trans::transDetailQueryTran);
        ops.put("proofNoQuery", r -> trans.proofNoQueryTran(r, "000123"));
        for (Map.Entry<String, Op> op : ops.entrySet()) {
            Result r = run(op.getValue());
            assertTrue(op.getKey(), r.succ);
            // Each map key doubles as the transType the reply must carry.
            assertEquals(op.getKey(), r.data.transType);
            assertEquals("R" + r.data.traceNo, r.data.refNo);
        }
        SpdbTransData login = requests.get(0), signUp = requests.get(4);
        // Terminal, merchant and batch come from setTermParaTran, and the first trace number is
        // expected to be 000001.
        assertEquals("T1 M1 B1 000001", login.terminalNo + " " + login.merchantNO + " " + login.batchNo + " " + login.traceNo);
        assertTrue(login.transDate.matches("\\d{8}") && login.transTime.matches("\\d{6}"));
        assertEquals("T2", requests.get(1).terminalNo);   // 登录带回的终端号
        assertEquals("R000009 0102", signUp.old_refNo + " " + signUp.signData);
        assertEquals("000123", requests.get(9).old_voucherNo);
        SpdbTransData info = run(trans::getTerminalInfoTran).data;
        // The batch stays B1 from setTermParaTran, while the terminal and merchant numbers come
        // from the login reply.
        assertEquals("T2 M2 B1", info.terminalNo + " " + info.merchantNO + " " + info.batchNo);
    }

    @Test
    public void cardOperationsReadTheCardAndCompleteIt() throws Exception {
        // Card operations need an AID in the store before the card is read; the same AID bytes
        // begin the tlv line in the card file.
        new ExtAidImpl(2).loadAID(BytesUtils.hexToBytes("9F0606F00000000101DF370101"));
        File card = tmp.newFile("card.txt");
        // The card file gives the interface type on one line and the card's TLV data on the next.
        Files.writeString(card.toPath(), "interface=contact\ntlv=4F06F00000000101500954455354204341524"
                + "45A0862000000000000019F270180\n");
        System.setProperty("nsdk.card", card.getPath());
        trans.setCommnucation(server);
        // Card operations need an open reader; without it consumeTran fails with
        // ERR_NOT_CONNECTED, as the failures test checks.
        assertTrue(trans.openDevice(MAC));
        Map<String, Op> ops = new LinkedHashMap<>();
        ops.put("consume", r -> trans.consumeTran(r, 12.34));
        ops.put("transfer", r -> trans.transferTran(r, 5));
        ops.put("cancel", r -> trans.cancelTran(r, "000001", 12.34, "T1", "20261217", "000001"));
        ops.put("refund", r -> trans.refundTran(r, "000002", 5, "20261217"));
        ops.put("balance", trans::balanceTran);
        List<Result> results = new ArrayList<>();
        for (Map.Entry<String, Op> op : ops.entrySet()) {
            Result r = run(op.getValue());
            results.add(r);
            assertTrue(op.getKey() + " " + r.code + " " + r.text, r.succ);
            SpdbTransData req = requests.get(requests.size() - 1);
            assertEquals(op.getKey(), req.transType);
            // Every card request must carry the card's data; the 5A element checked here is copied
            // from the card file.
            assertTrue(req.ic_card_data.contains("5A086200000000000001"));
        }
        // Only the consume run is checked step by step: card read, UI events, online exchange,
        // completion on the card, then a final UI event.
        assertEquals(List.of("card read card", "ui 1", "ui 0 05", "online exchange with server",
                "complete complete on card", "ui 0 04"), results.get(0).progress);
        SpdbTransData consume = requests.get(0), cancel = requests.get(2), refund = requests.get(3);
        assertEquals("12.34", consume.amount);
        // An amount of 12.34 is expected as "12.34" in the request and as 9F02 value 000000001234,
        // which is 1234 minor units padded to 12 digits.
        assertTrue(consume.ic_card_data.contains("9F0206000000001234"));
        assertEquals("000001 T1 20261217 000001", cancel.old_batchNo + " " + cancel.old_terminalNo + " "
                + cancel.old_transDate + " " + cancel.old_voucherNo);
        // An integer refund amount of 5 is expected as "5.00".
        assertEquals("000002 20261217 5.00", refund.old_voucherNo + " " + refund.old_transDate + " " + refund.amount);
        // The balance query ran after the refund, yet the last transaction is still the refund, so
        // a balance query must not replace the stored record.
        assertEquals("R" + refund.traceNo, run(trans::printLastTran).data.refNo);   // 查余额不是上笔交易

        replyCode = "51";
        // A declined consume must fail with the server's code and description, and must also leave
        // the stored last transaction unchanged.
        Result declined = run(r -> trans.consumeTran(r, 1));
        assertEquals("51 declined", declined.code + " " + declined.text);
        assertEquals("R" + refund.traceNo, run(trans::printLastTran).data.refNo);
    }

    @Test
    public void firmwareIsWrittenToReader() throws Exception {
        assertTrue(trans.openDevice(MAC));
        // With 2500 bytes, the expected 40%, 81% and 100% match 1024, 2048 and 2500 bytes sent,
        // rounded down.
        byte[] firmware = new byte[2500];
        // A fixed seed keeps the firmware content the same on every run.
        new java.util.Random(1).nextBytes(firmware);
        File file = tmp.newFile("fw.bin");
        Files.write(file.toPath(), firmware);
        Result r = new Result();
        trans.updateFirmware(file.getPath(), r);
        byte[] sent = new byte[firmware.length];
        // the shadowed device hands out one socket: the one the reader was opened on
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // readFully blocks until all 2500 bytes reach the socket sink, so the bytes are captured
        // before the test waits for the callback.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        await(r);
        assertTrue(r.succ);
        assertArrayEquals(firmware, sent);
        assertEquals(List.of("firmware 40%", "firmware 81%", "firmware 100%"), r.progress);
    }

    @Test
    public void failures() throws Exception {
        // The order matters: no server is set yet, no file exists, no transaction has been
        // recorded, and the last step sets a server but opens no reader.
        assertEquals(SpdbTrans.ERR_NO_SERVER, run(trans::loginTran).code);
        assertEquals(SpdbTrans.ERR_NO_FILE, run(r -> trans.updateFirmware(tmp.getRoot() + "/none.bin", r)).code);
        assertEquals(SpdbTrans.ERR_NO_RECORD, run(trans::printLastTran).code);
        trans.setCommnucation(server);
        assertEquals(SpdbTrans.ERR_NOT_CONNECTED, run(r -> trans.consumeTran(r, 1.00)).code);
    }

    interface Op {
        void run(ISpdbTransResult r) throws Exception;
    }

    /** 记录回调的结果 */
    static class Result implements ISpdbTransResult {
        /**
         * Counted down by either onSucc or onFail, never by onProgress, so waiting ends only on a
         * final outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> progress = new CopyOnWriteArrayList<>();
        volatile boolean succ;
        volatile String code, text;
        volatile SpdbTransData data;

        public void onSucc(SpdbTransData d) {
            data = d;
            succ = true;
            done.countDown();
        }

        public void onProgress(String c, String t, SpdbTransData d) {
            progress.add(c + " " + t);
        }

        public void onFail(String c, String t, SpdbTransData d) {
            code = c;
            text = t;
            data = d;
            done.countDown();
        }
    }

    /**
     * Decodes one SpdbTransData from Java-serialized bytes; it is used both by the server and by
     * nothing else here.
     */
    static SpdbTransData read(byte[] bytes) throws Exception {
        return (SpdbTransData) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    /**
     * The operation is started on the calling thread and may return before its callback, so run
     * always waits afterwards.
     */
    static Result run(Op op) throws Exception {
        Result r = new Result();
        op.run(r);
        return await(r);
    }

    static Result await(Result r) throws InterruptedException {
        idleUntil(r.done);
        return r;
    }

    /** 等回调，其间让主线程 looper 处理广播 */
    static void idleUntil(CountDownLatch latch) throws InterruptedException {
        // Polls the latch every 10 ms for up to ten seconds and idles the main looper between
        // polls, so callbacks posted there can run; the assertion fails the test on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            assertTrue("callback timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
