package com.newland.sdk.emvl3.internal.configuration;

import static com.newland.sdk.emvl3.api.common.util.BytesUtils.hexToBytes;
import static org.junit.Assert.*;

import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidImplTest {
    private static final byte[] TERMINAL = hexToBytes("9F0610" + "00".repeat(16) + "9F1A0201569F3303E0F8C8");
    private static final byte[] VISA = hexToBytes("9F0607A00000000310109F0902008C");
    private static final byte[] MASTER = hexToBytes("9F0607A0000000041010DF3701029F09020002");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        EmvConfigUtils.jniSetFilePath(tmp.newFolder().getPath());
    }

    private static AIDEntry entry(String aid, byte[] kernelId) {
        AIDEntry e = new AIDEntry();
        e.setAid(hexToBytes(aid));
        e.setKernelId(kernelId);
        return e;
    }

    @Test
    public void loadsReadsRemovesAndFlushes() {
        AidImpl aid = new AidImpl(2);
        assertEquals(0, aid.loadTerminalConfig(TERMINAL));
        assertEquals(0, aid.loadAID(VISA));
        assertEquals(0, aid.loadAID(MASTER));
        assertEquals(0, aid.loadAID(VISA));
        assertEquals(2, aid.getAidCount());
        assertArrayEquals(TERMINAL, aid.getTerminalConfig());
        assertArrayEquals(MASTER, aid.getAID(entry("A0000000041010", new byte[] {2})));
        assertNull(aid.getAID(entry("A0000000041010", null)));
        List<AIDEntry> list = aid.getAIDList();
        assertEquals(3, list.size());
        assertArrayEquals(new byte[16], list.get(0).getAid());

        AidImpl again = new AidImpl(2);
        assertEquals(2, again.getAidCount());
        assertArrayEquals(VISA, again.getAID(entry("A0000000031010", null)));
        assertEquals(0, new AidImpl(4).getAidCount());

        assertTrue(aid.remove(entry("A0000000031010", null)));
        assertNull(aid.getAID(entry("A0000000031010", null)));
        assertEquals(1, aid.getAidCount());
        assertEquals(2, aid.getAIDList().size());

        assertTrue(aid.flush());
        assertEquals(0, aid.getAidCount());
        assertNull(aid.getTerminalConfig());
        assertTrue(aid.getAIDList().isEmpty());
    }

    @Test
    public void terminalConfigNeedsZeroAid() {
        byte[] bad = hexToBytes("9F0610" + "01" + "00".repeat(15) + "9F1A020156");
        assertEquals(-506, new AidImpl(2).loadTerminalConfig(bad));
    }
}
