package com.newland.sdk.emvl3.external;

import static com.newland.sdk.emvl3.api.common.util.BytesUtils.hexToBytes;
import static org.junit.Assert.*;

import com.newland.nsdk.core.api.common.emv.EMVErrorCode;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;
import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;
import com.newland.sdk.emvl3.external.configuration.ExtAidImpl;
import com.newland.sdk.emvl3.external.configuration.ExtCapkImpl;
import com.newland.sdk.emvl3.external.configuration.ExtCertRevocationImpl;
import com.newland.sdk.emvl3.external.configuration.ExtExceptionFileImpl;
import org.junit.Test;

/** The external module's stores, through the Ext*Impl classes; each Impl makes its own module. */
public class ExtStoresTest {
    private static final byte[] RID = hexToBytes("A000000003");

    @Test
    public void aidsAreKeptPerConfigTypeFoundListedAndRemoved() throws Exception {
        ExtAidImpl contact = new ExtAidImpl(2);
        contact.flush();
        new ExtAidImpl(4).flush();
        byte[] visa = hexToBytes("9F0607A00000000310101F81010101DF370103DF7D0100");
        contact.loadAID(visa);
        contact.loadAID(hexToBytes("9F0607A0000000041010DF370102"));
        contact.loadTerminalConfig(hexToBytes("9F3303E0F8C8"));
        assertEquals(2, new ExtAidImpl(2).getAidCount());
        assertEquals(0, new ExtAidImpl(4).getAidCount());
        assertArrayEquals(hexToBytes("9F3303E0F8C8"), new ExtAidImpl(2).getTerminalConfig());

        AIDEntry key = new AIDEntry();
        key.setAid(hexToBytes("A0000000031010"));
        key.setExternCheckFlag((byte) 1);
        key.setKernelId(hexToBytes("03"));
        assertArrayEquals(visa, contact.getAID(key));
        AIDEntry listed = contact.getAIDList().get(1);
        assertArrayEquals(hexToBytes("A0000000041010"), listed.getAid());
        assertArrayEquals(hexToBytes("02"), listed.getKernelId());

        contact.remove(key);
        assertEquals(1, contact.getAidCount());
        try {
            contact.getAID(key);
            fail();
        } catch (NSDKException e) {
            assertEquals(EMVErrorCode.EMV_ERR_NOT_FOUND, e.getCode());
        }
        contact.flush();
        assertEquals(0, contact.getAidCount());
    }

    @Test
    public void caKeysAreKeptFoundListedAndRemoved() throws Exception {
        ExtCapkImpl capks = new ExtCapkImpl();
        capks.flush();
        for (int index : new int[]{0x92, 0x94}) {
            CAPKEntry key = new CAPKEntry();
            key.setRID(RID);
            key.setIndex(index);
            key.setModulus(new byte[]{(byte) index, 1, 2});
            key.setExponent(hexToBytes("03"));
            key.setExpiredDate(hexToBytes("20301231"));
            key.setHashAlgorithm((byte) 1);
            capks.load(key);
        }
        CAPKEntry found = new ExtCapkImpl().get(RID, 0x94);
        assertArrayEquals(new byte[]{(byte) 0x94, 1, 2}, found.getModulus());
        assertArrayEquals(hexToBytes("20301231"), found.getExpiredDate());
        assertEquals(1, found.getHashAlgorithm());
        assertEquals(2, capks.getCapkCount());
        assertEquals(0x92, capks.getCAPKList().get(0).getIndex());
        capks.remove(RID, 0x92);
        assertEquals(1, capks.getCapkCount());
        capks.flush();
        assertEquals(0, capks.getCapkCount());
    }

    @Test
    public void revokedCertificatesAndExceptionPansAreKeptAndRemoved() throws Exception {
        ExtCertRevocationImpl crl = new ExtCertRevocationImpl();
        CRLEntry revoked = new CRLEntry();
        revoked.setRid(RID);
        revoked.setIndex(0x192);
        revoked.setCsn(hexToBytes("000001"));
        crl.load(revoked);
        assertTrue(new ExtCertRevocationImpl().isExist(RID, (byte) 0x92, hexToBytes("000001")));
        assertFalse(crl.isExist(RID, (byte) 0x92, hexToBytes("000002")));
        crl.remove(RID, (byte) 0x92, hexToBytes("000001"));
        assertFalse(crl.isExist(RID, (byte) 0x92, hexToBytes("000001")));
        crl.load(revoked);
        crl.flush();
        assertFalse(crl.isExist(RID, (byte) 0x92, hexToBytes("000001")));

        ExtExceptionFileImpl exceptions = new ExtExceptionFileImpl();
        ExceptionFileEntry entry = new ExceptionFileEntry();
        entry.setCardNumStr("4761739001010010");
        entry.setPanSN(0x101);
        byte[] pan = "4761739001010010".getBytes();
        exceptions.load(entry);
        assertTrue(new ExtExceptionFileImpl().isExist(pan, (byte) 1));
        assertFalse(exceptions.isExist(pan, (byte) 2));
        exceptions.remove(pan, (byte) 1);
        assertFalse(exceptions.isExist(pan, (byte) 1));
        exceptions.load(entry);
        exceptions.flush();
        assertFalse(exceptions.isExist(pan, (byte) 1));
    }
}
