/*
 * Working replacement for movisens smartgattlib (see Characteristics): a parsed characteristic
 * value.
 */
package com.movisens.smartgattlib.helper;

public abstract class AbstractAttribute {
    protected final byte[] data;

    protected AbstractAttribute(byte[] data) {
        this.data = data;
    }

    /** The little-endian unsigned integer of size bytes at offset. */
    protected long uint(int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
