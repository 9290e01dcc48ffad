/*
 * Implements the stream over one growable byte array with a length and a position: reads stop at
 * the length, writes extend it, and multi-byte numbers are big-endian. Reads and writes share one
 * position, so after writing, a caller must set the position back before reading.
 */
package com.telraren.wave.thinclient.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WtcMemoryStream implements IWtcMemoryStream {
    /**
     * Starts at 64 bytes; setLength at least doubles the array when it must grow, e.g. a length of
     * 70 makes it max(70, 128) = 128.
     */
    private byte[] buffer = new byte[64];
    private int length;
    private int position;

    public byte[] getBuffer() { return buffer; }
    public int getLength() { return length; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }

    /**
     * Bytes that come into the length are zeroed, so nothing of an earlier, longer content shows.
     */
    public void setLength(int length) {
        if (length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(length, buffer.length * 2));
        }
        if (length > this.length) {
            Arrays.fill(buffer, this.length, length, (byte) 0);
        }
        this.length = length;
    }

    /** Returns the count read, which is less than count at the end of the data. */
    public int read(byte[] buffer, int offset, int count) {
        // Clamps count to what remains and never below zero, e.g. length 10, position 8 and count
        // 5 copy 2 bytes.
        count = Math.max(0, Math.min(count, length - position));
        System.arraycopy(this.buffer, position, buffer, offset, count);
        position += count;
        return count;
    }

    private int next() {
        if (position >= length) {
            throw new IndexOutOfBoundsException("read past length " + length);
        }
        return buffer[position++] & 0xff;
    }

    public byte readInt8() { return (byte) next(); }
    public short readInt16() { return (short) readUInt16(); }
    /**
     * Java evaluates the left operand first, so the first byte read becomes the high byte: 0x01
     * then 0x02 give 258.
     */
    public int readUInt16() { return (next() << 8) | next(); }
    public int readInt32() { return (readUInt16() << 16) | readUInt16(); }

    public String readString() {
        byte[] bytes = new byte[readUInt16()];
        if (read(bytes, 0, bytes.length) != bytes.length) {
            throw new IndexOutOfBoundsException("string past length " + length);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void write(byte[] buffer, int offset, int count) {
        // Growing first keeps the arraycopy inside the array; if position is past the old length,
        // setLength zeroes the gap.
        if (position + count > length) {
            setLength(position + count);
        }
        System.arraycopy(buffer, offset, this.buffer, position, count);
        position += count;
    }

    private void put(long value, int count) {
        if (position + count > length) {
            setLength(position + count);
        }
        // Writes the low count bytes of value, most significant first; e.g. writeInt16 of -2
        // stores 0xff 0xfe, and the higher bytes are dropped.
        for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >> shift);
        }
    }

    public void writeInt8(byte value) { put(value, 1); }
    public void writeUInt8(int value) { put(value, 1); }
    public void writeInt16(short value) { put(value, 2); }
    public void writeUInt16(int value) { put(value, 2); }
    public void writeInt32(int value) { put(value, 4); }
    public void writeUInt32(long value) { put(value, 4); }

    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeUInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }
}
