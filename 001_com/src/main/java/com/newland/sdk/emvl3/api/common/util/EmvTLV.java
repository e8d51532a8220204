package com.newland.sdk.emvl3.api.common.util;

/**
 * One BER-TLV element: a tag of one or more bytes (0x9F06, 0xDF8129, 0x1F8121 ...) and its value.
 */
public class EmvTLV {
    private int tag;
    private byte[] value;

    public EmvTLV(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public int getLen() {
        return value.length;
    }

    public byte[] getValue() {
        return value;
    }
}
