package com.newland.sdk.emvl3.api.common.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV parsing and packing. A tag whose first byte has its low five bits set goes on while a
 * following byte has bit 8 set; a length of 0x81 or 0x82 is followed by one or two length bytes.
 */
public class TLVUtils {

    public static EmvTLV[] getTLVList(byte[] data) {
        return data == null ? new EmvTLV[0] : getTLVList(data, 0, data.length);
    }

    /**
     * Parses data[offset, offset + len). Parsing stops at the first element that does not fit,
     * keeping the elements before it.
     */
    public static EmvTLV[] getTLVList(byte[] data, int offset, int len) {
        ArrayList<EmvTLV> list = new ArrayList<EmvTLV>();
        if (data == null) {
            return new EmvTLV[0];
        }
        int end = Math.min(data.length, offset + len);
        int pos = offset;
        while (pos < end) {
            int tag = data[pos++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    if (pos >= end) {
                        return list.toArray(new EmvTLV[0]);
                    }
                    b = data[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            if (pos >= end) {
                break;
            }
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 3 || pos + count > end) {
                    break;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            } else if (length == 0x80) {
                break;
            }
            if (pos + length > end) {
                break;
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
            list.add(new EmvTLV(tag, value));
        }
        return list.toArray(new EmvTLV[0]);
    }

    /**
     * The value of the first element with this tag, or null.
     */
    public static byte[] getValueFromTLVlist(int tag, EmvTLV[] list) {
        if (list == null) {
            return null;
        }
        for (EmvTLV tlv : list) {
            if (tlv.getTag() == tag) {
                return tlv.getValue();
            }
        }
        return null;
    }

    public static byte[] getTLV(List<EmvTLV> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (EmvTLV tlv : list) {
            write(out, tlv.getTag(), tlv.getValue());
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int tag, byte[] value) {
        for (int shift = 24; shift > 0; shift -= 8) {
            if ((tag >>> shift) != 0) {
                out.write(tag >>> shift);
            }
        }
        out.write(tag);
        int len = value == null ? 0 : value.length;
        if (len > 0xFF) {
            out.write(0x82);
            out.write(len >> 8);
        } else if (len > 0x7F) {
            out.write(0x81);
        }
        out.write(len);
        if (len > 0) {
            out.write(value, 0, len);
        }
    }

    public PackTLV newPackTLV() {
        return new PackTLV();
    }

    /**
     * Collects elements in the order they are appended and packs them into one byte string.
     */
    public class PackTLV {
        private ByteArrayOutputStream out = new ByteArrayOutputStream();

        public void append(int tag, byte[] value) {
            write(out, tag, value);
        }

        public byte[] pack() {
            return out.toByteArray();
        }
    }
}
