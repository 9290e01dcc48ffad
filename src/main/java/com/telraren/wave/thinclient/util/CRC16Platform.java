package com.telraren.wave.thinclient.util;

/**
 * CRC-16/X.25 register (reflected polynomial 0x8408, start 0xffff); the caller applies the final
 * XOR with 0xffff.
 */
public class CRC16Platform {
    public static int update(byte[] buffer, int offset, int count) {
        int crc = 0xffff;
        for (int i = offset; i < offset + count; i++) {
            crc ^= buffer[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
