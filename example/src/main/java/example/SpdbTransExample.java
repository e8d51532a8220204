/*
 * Plays a merchant app that drives SpdbTrans against a Bluetooth reader faked with Robolectric's
 * shadows. The reader device is planted in the default adapter and found through an ACTION_FOUND
 * broadcast. The reader is then opened and three operations run in order, each blocking in call
 * until onSucc or onFail. ExampleServer gets each request as a serialized SpdbTransData and
 * replies with the same object, changed and serialized again. The AID load and the nsdk.card
 * property prepare the card that the purchase reads.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.external.configuration.ExtAidImpl;
import com.newland.sdk.spdbtrans.ISpdbCommnunication;
import com.newland.sdk.spdbtrans.ISpdbDeviceSearchListener;
import com.newland.sdk.spdbtrans.ISpdbTransResult;
import com.newland.sdk.spdbtrans.SpdbTrans;
import com.newland.sdk.spdbtrans.SpdbTransData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The card-reader transaction adapter (003_spdbtrans): finds and opens a reader over Bluetooth
 * (Robolectric's shadows), sets the terminal information, logs in and makes a purchase with a
 * contact card file it writes, against the small server below, printing each callback.
 * Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class SpdbTransExample {
    /**
     * Used both to create the remote device and to open it, so the device found and the device
     * opened are the same one.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /** The caller's part: a server that approves every request and answers a login with its terminal information. */
    static class ExampleServer implements ISpdbCommnunication {
        /**
         * The request arrives as a Java-serialized SpdbTransData. The transData parameter is not
         * read; the reply is built from the deserialized copy.
         */
        public byte[] exchangeDataWithService(byte[] data, SpdbTransData transData) throws Exception {
            SpdbTransData d = (SpdbTransData) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
            System.out.println("  server got " + show(d));
            d.resCode = "00";
            d.trans_result_desc = "approved";
            // The reference number is traceNo with "100000" in front; a traceNo of "000001" gives
            // "100000000001".
            d.refNo = "100000" + d.traceNo;
            // Only a login reply carries the merchant name and batch number.
            if ("login".equals(d.transType)) {
                d.merchantName = "EXAMPLE SHOP";
                d.batchNo = "000002";
            }
            // Only requests carrying IC card data get an authorisation number. Their IC data is
            // replaced by 8A023030, tag 8A with a two-byte response code.
            if (d.ic_card_data != null) {
                d.authNo = "123456";
                d.ic_card_data = "8A023030";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ObjectOutputStream(out).writeObject(d);
            return out.toByteArray();
        }
    }

    /** The fields that are set. */
    static String show(SpdbTransData d) {
        // Walks the public fields of SpdbTransData and lists each non-null one as name=value. A
        // separator is added only once the builder holds more than the opening brace, e.g.
        // {resCode=00, refNo=100000000001}.
        StringBuilder sb = new StringBuilder("{");
        for (Field f : SpdbTransData.class.getFields()) {
            try {
                if (f.get(d) != null) {
                    sb.append(sb.length() > 1 ? ", " : "").append(f.getName()).append('=').append(f.get(d));
                }
            } catch (IllegalAccessException e) {
                // Rethrown unchecked, so show can be used inside callbacks that declare no
                // exceptions.
                throw new IllegalStateException(e);
            }
        }
        return sb.append('}').toString();
    }

    /** Runs one operation, printing its callbacks until onSucc or onFail. */
    static void call(String name, Consumer<ISpdbTransResult> op) throws InterruptedException {
        System.out.println(name + ":");
        // Counted down only by onSucc or onFail; onProgress leaves it as it is.
        CountDownLatch done = new CountDownLatch(1);
        op.accept(new ISpdbTransResult() {
            public void onSucc(SpdbTransData d) {
                System.out.println("  onSucc " + (d == null ? null : show(d)));
                done.countDown();
            }

            public void onProgress(String code, String text, SpdbTransData d) {
                System.out.println("  onProgress " + code + ": " + text);
            }

            public void onFail(String code, String text, SpdbTransData d) {
                System.out.println("  onFail " + code + ": " + text);
                done.countDown();
            }
        });
        // The boolean result is ignored, so after 30 s with no outcome the example simply moves on
        // to the next step.
        done.await(30, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        // The AID F00000000101 must be loaded before the purchase; the card's 4F below carries the
        // same AID so it can match.
        new ExtAidImpl(2).loadAID(BytesUtils.hexToBytes("9F0606F00000000101DF370101"));
        Path card = Files.createTempDirectory("trans-example").resolve("card.txt");
        Files.writeString(card, "interface=contact\ntlv=4F06F00000000101500954455354204341524"
                + "45A0862000000000000015F24033012319F270180\n");
        System.setProperty("nsdk.card", card.toString());
        System.out.println("contact AID F00000000101 loaded into the reader's EMV module; card file " + card);

        Context context = RuntimeEnvironment.getApplication();
        SpdbTrans trans = new SpdbTrans();
        trans.init(context);
        // The server must be set before any operation that exchanges data with it, such as login
        // and purchase.
        trans.setCommnucation(new ExampleServer());

        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The shadow gives the device a name, so discoverOneDevice reports "Card reader" for it.
        shadowOf(reader).setName("Card reader");
        CountDownLatch searched = new CountDownLatch(1);
        System.out.println("searchDevices (500 ms):");
        trans.searchDevices(new ISpdbDeviceSearchListener() {
            public void discoverOneDevice(String name, String mac) {
                System.out.println("  discoverOneDevice " + name + " " + mac);
            }

            public void discoverComplete() {
                System.out.println("  discoverComplete");
                searched.countDown();
            }
        }, 500);
        // the reader answers the discovery: its broadcast reaches the adapter once the main looper runs
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        // Waits in 10 ms slices and idles the main looper each time, so queued main-thread work
        // can run. That includes the broadcast and whatever ends the search. The loop has no upper
        // bound; it stops only when discoverComplete arrives.
        while (!searched.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Opens the same MAC that was planted, then prints the open result and the connection
        // state.
        System.out.println("openDevice " + MAC + ": " + trans.openDevice(MAC) + ", isConnected " + trans.isConnected());

        call("setTermParaTran", r -> trans.setTermParaTran("10000001", "100000000000001", "000001", r));
        // loginTran takes only the result listener, so a method reference is enough here.
        call("loginTran", trans::loginTran);
        // The amount is passed as a double; the server's reply supplies the result fields that
        // onSucc prints.
        call("consumeTran 12.34", r -> trans.consumeTran(r, 12.34));
        System.out.println("closeDevice: " + trans.closeDevice());
        System.clearProperty("nsdk.card");
    }
}
