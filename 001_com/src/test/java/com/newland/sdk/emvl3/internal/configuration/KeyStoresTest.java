package com.newland.sdk.emvl3.internal.configuration;

import static com.newland.sdk.emvl3.api.common.util.BytesUtils.hexToBytes;
import static org.junit.Assert.*;

import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;
import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoresTest {
    private static final byte[] RID = hexToBytes("A000000003");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        EmvConfigUtils.jniSetFilePath(tmp.newFolder().getPath());
    }

    @Test
    public void caKeys() {
        byte[] modulus = hexToBytes("C696".repeat(88));
        byte[] hash = hexToBytes("D34A6A776011C7E7CE3AEC5F03AD2F8CFC5503CC");
        CAPKEntry key = new CAPKEntry();
        key.setRID(RID);
        key.setIndex(0x92);
        key.setModulus(modulus);
        key.setExponent(hexToBytes("03"));
        key.setExpiredDate(hexToBytes("20301231"));
        key.setAlgorithmIndicator((byte) 1);
        key.setHashAlgorithm((byte) 1);
        CapkImpl capk = new CapkImpl();
        assertEquals(-506, capk.load(key));
        key.setHash(hash);
        assertEquals(0, capk.load(key));

        CAPKEntry got = capk.get(RID, 0x92);
        assertEquals(176, got.getModuleLen());
        assertArrayEquals(Arrays.copyOf(modulus, 248), got.getModulus());
        assertArrayEquals(hash, got.getHash());
        assertEquals(1, got.getHashAlgorithm());
        assertEquals(1, capk.getCAPKList().size());
        assertArrayEquals(RID, capk.getCAPKList().get(0).getRID());
        assertEquals(0x92, capk.getCAPKList().get(0).getIndex());

        assertTrue(capk.remove(RID, 0x92));
        assertNull(capk.get(RID, 0x92));
        assertEquals(0, capk.getCapkCount());
    }

    @Test
    public void revocationList() {
        CRLEntry crl = new CRLEntry();
        crl.setRid(RID);
        crl.setIndex(0x92);
        crl.setCsn(hexToBytes("123456"));
        CertRevocationImpl store = new CertRevocationImpl();
        assertEquals(0, store.load(crl));
        assertTrue(store.isExist(RID, 0x92, hexToBytes("123456")));
        assertFalse(store.isExist(RID, 0x92, hexToBytes("123457")));
        assertTrue(store.remove(RID, 0x92, hexToBytes("123456")));
        assertFalse(store.isExist(RID, 0x92, hexToBytes("123456")));
    }

    @Test
    public void exceptionFile() {
        ExceptionFileEntry e = new ExceptionFileEntry();
        e.setCardNumStr("6225880012345678");
        e.setPanSN(1);
        ExceptionFileImpl store = new ExceptionFileImpl();
        assertEquals(0, store.load(e));
        assertTrue(store.isExist("6225880012345678", (byte) 1));
        assertFalse(store.isExist("6225880012345678", (byte) 2));
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        LoggerUtils.configPrint(true);
        try {
            assertTrue(store.remove("6225880012345678", (byte) 1));
            assertFalse(store.isExist("6225880012345678", (byte) 1));
        } finally {
            LoggerUtils.configPrint(false);
            System.setOut(stdout);
        }
        assertFalse("the card number is not logged", log.toString().contains("6225880012345678"));
    }
}
