package com.newland.sdk.emvl3.api.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.newland.sdk.emvl3.api.common.ErrorMessage;
import com.newland.sdk.emvl3.api.common.configuration.DRLAmexExpress;
import com.newland.sdk.emvl3.api.common.configuration.DRLPaywave;
import com.newland.sdk.emvl3.api.common.configuration.EMVTagAttr;

import org.junit.Test;

import java.util.Arrays;

public class UtilTest {

    @Test
    public void tlvParsesMultiByteTagsAndLongLengths() {
        byte[] long200 = new byte[200];
        long200[199] = 7;
        byte[] data = BytesUtils.hexToBytes("9F0602A0011F81210102DF81290100" + "7181C8" + BytesUtils.bytesToHex(long200));
        EmvTLV[] list = TLVUtils.getTLVList(data);
        assertEquals(4, list.length);
        assertEquals(0x9F06, list[0].getTag());
        assertEquals(0x1F8121, list[1].getTag());
        assertArrayEquals(new byte[]{2}, TLVUtils.getValueFromTLVlist(0x1F8121, list));
        assertEquals(0xDF8129, list[2].getTag());
        assertEquals(200, list[3].getLen());
        assertNull(TLVUtils.getValueFromTLVlist(0x5A, list));
        // packing gives back the same bytes, 81 and 82 length forms included
        assertArrayEquals(data, TLVUtils.getTLV(Arrays.asList(list)));
        TLVUtils.PackTLV pack = new TLVUtils().newPackTLV();
        pack.append(0x72, new byte[300]);
        assertEquals("7282012C", BytesUtils.bytesToHex(pack.pack(), 0, 4));
    }

    @Test
    public void tlvStopsAtATruncatedElement() {
        EmvTLV[] list = TLVUtils.getTLVList(BytesUtils.hexToBytes("5A0212349F0205000000"));
        assertEquals(1, list.length);
        assertEquals(0, TLVUtils.getTLVList(BytesUtils.hexToBytes("9F")).length);
    }

    @Test
    public void hexBcdAndIntegerConversions() {
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x06}, BytesUtils.hexToBytes("9f06"));
        assertArrayEquals(new byte[]{0x01, 0x23}, BytesUtils.hexToBytes("123"));
        assertEquals("00FF10", BytesUtils.bytesToHex(new byte[]{0, -1, 16}));
        assertEquals("622202F", BytesUtils.bcdToString(new byte[]{0x62, 0x22, 0x02, (byte) 0xF0}).substring(0, 7));
        assertArrayEquals(new byte[]{0x01, 0x23}, BytesUtils.str2bcd("123", false));
        assertArrayEquals(new byte[]{0x12, 0x30}, BytesUtils.str2bcd("123", true));
        assertArrayEquals(new byte[]{0, 0, 0x01, 0x2C}, BytesUtils.intToBytes(300));
        assertEquals(300, BytesUtils.bytesToInt(BytesUtils.intToBytes(300, 4), 0, 4));
        assertTrue(BytesUtils.compareBytes(new byte[]{1, 2, 3}, new byte[]{1, 2}, 2));
        assertFalse(BytesUtils.compareBytes(new byte[]{1, 2, 3}, new byte[]{}, 2));
    }

    @Test
    public void structLayoutsOfTheConfigurationRecords() {
        DRLAmexExpress amex = new DRLAmexExpress();
        amex.setDrlEnable((byte) 1);
        amex.setDrlID((byte) 2);
        amex.setClTransLimit(BytesUtils.hexToBytes("000000010000"));
        assertEquals("010200" + "000000010000" + "000000000000000000000000" + "000000",
                BytesUtils.bytesToHex(amex.toByteArray()));

        DRLPaywave paywave = new DRLPaywave();
        paywave.setApplicationID(BytesUtils.hexToBytes("A0000000031010"));
        paywave.setLimitExist((byte) 0x80);
        byte[] record = paywave.toByteArray();
        assertEquals(1 + 16 + 1 + 18, record.length);
        assertEquals("07A0000000031010", BytesUtils.bytesToHex(record, 0, 8));
        assertEquals((byte) 0x80, record[17]);

        EMVTagAttr attr = new EMVTagAttr();
        attr.setTag(0xDF8129);
        attr.setTemplate1(EMVTagAttr.Template.TEMPLATE_BF0C);
        attr.setMaxLen(12);
        byte[] bytes = attr.toByteArray();
        assertEquals(28, bytes.length);
        // read back as TransactionFlow.buildAidList reads each 28-byte tag definition
        assertEquals(0xDF8129, BytesUtils.bytesToInt(bytes, 0, 4));
        assertEquals(0xBF0C, BytesUtils.bytesToInt(bytes, 4, 4));
        assertEquals(12, BytesUtils.bytesToInt(bytes, 24, 4));
    }

    @Test
    public void errorMessagesByCode() {
        assertEquals("transaction cancelled", ErrorMessage.getMessageByKeyId(-502));
        assertNull(ErrorMessage.getMessageByKeyId(-508));
        assertNull(ErrorMessage.getMessageByKeyId(null));
    }
}
