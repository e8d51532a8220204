package com.newland.sdk.emvl3.api.common.util;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Lays out an object's fields as a C structure, in the order of the limits given: a byte field
 * takes one byte, an int field four, a byte[] field exactly its limit's length (cut or padded with
 * zeros), after a prefix of lenBytes bytes holding the array's real length when lenBytes is set.
 */
public class StructUtils {

    public static class Limit {
        private String name;
        private int len;
        private int lenBytes;

        public Limit(String name) {
            this(name, 0, 0);
        }

        public Limit(String name, int len) {
            this(name, len, 0);
        }

        public Limit(String name, int len, int lenBytes) {
            this.name = name;
            this.len = len;
            this.lenBytes = lenBytes;
        }
    }

    /**
     * Ints are written most significant byte first when bigEndian is set, else least significant
     * first.
     */
    public static byte[] toByteArray(Class<?> cls, Object obj, List<Limit> limits, boolean bigEndian) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Limit limit : limits) {
                Field field = cls.getDeclaredField(limit.name);
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == byte.class) {
                    out.write(field.getByte(obj));
                } else if (type == int.class) {
                    writeInt(out, field.getInt(obj), 4, bigEndian);
                } else if (type == byte[].class) {
                    byte[] value = (byte[]) field.get(obj);
                    int real = value == null ? 0 : Math.min(value.length, limit.len);
                    writeInt(out, real, limit.lenBytes, bigEndian);
                    byte[] fixed = new byte[limit.len];
                    if (real > 0) {
                        System.arraycopy(value, 0, fixed, 0, real);
                    }
                    out.write(fixed, 0, fixed.length);
                } else {
                    throw new IllegalArgumentException("unsupported field type: " + limit.name);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int size, boolean bigEndian) {
        for (int i = 0; i < size; i++) {
            int shift = bigEndian ? 8 * (size - 1 - i) : 8 * i;
            out.write(value >>> shift);
        }
    }
}
