package com.telraren.wave.thinclient.util;

/**
 * A growable byte buffer with a position, read and written in network (big-endian) order.
 * setLength grows the buffer; a write past the length extends it.
 */
public interface IWtcMemoryStream {
    byte[] getBuffer();
    int getLength();
    void setLength(int length);
    int getPosition();
    void setPosition(int position);

    int read(byte[] buffer, int offset, int count);
    byte readInt8();
    short readInt16();
    int readUInt16();
    int readInt32();
    /** A uint16 byte count, then that many UTF-8 bytes. */
    String readString();

    void write(byte[] buffer, int offset, int count);
    void writeInt8(byte value);
    void writeUInt8(int value);
    void writeInt16(short value);
    void writeUInt16(int value);
    void writeInt32(int value);
    void writeUInt32(long value);
    void writeString(String value);
}
