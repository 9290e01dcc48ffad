/*
 * Packs and unpacks the four-byte main header at the start of every message. The first 16-bit word
 * holds version, message type and a 10-bit sequence number, and the second word, message info,
 * carries the payload length. The bit fields live in one int and are read and written through
 * masks, while the stream methods move both words as unsigned 16-bit values. ExtendedNumber and
 * extendSequenceNumber turn the short, wrapping sequence number into a count that keeps growing
 * across wraps.
 */
package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * Main header (4 bytes):
 * version (3 bits), message type (3 bits), sequence number (10 bits),
 * message info (16 bits; the payload length for payload carrying types).
 */
public class WtcpHeader extends IWtcpHeader {
    public final static int CURRENT_VERSION = 1;
    public static final int SIZE = 4;
    public static final int SEQUENCE_NUMBER_BITS = 10;
    public static final int MAX_LENGTH = 65535;
    /**
     * 65535 - 4 = 65531.
     */
    public static final int MAX_PAYLOAD_LENGTH = MAX_LENGTH - SIZE;

    // *********************************************************************
    // Methods: Utilities
    // *********************************************************************
    public static class ExtendedNumber {
        /**
         * small is the newest 10-bit number, wraps counts its rollovers, and large holds the
         * combined value from the previous call.
         */
        public int small = 0;
        public int wraps = 0;
        public long large = 0;

        public void reset() {
            small = wraps = 0;
            large = 0;
        }
    }

    @Override
    public int getOffset() { return 0; }

    @Override
    public int getSize() { return SIZE; }

    @Override
    public int getSequenceNumberBits() { return SEQUENCE_NUMBER_BITS; }

    public long extendSequenceNumber(ExtendedNumber sequenceNumber) {
        // if the data has wrapped around, add 1 to the extensions
        int lastSequenceNumber = normalizeSequenceNumber(sequenceNumber.large);
        // A drop counts as a wrap only when it exceeds a quarter of the range, 1023 / 4 = 255;
        // smaller drops stay in the same cycle. With large 1020 and small 3 the drop is 1017, so
        // wraps becomes 1 and large becomes 1024 | 3 = 1027; small 900 after 1000 gives 900.
        if ((sequenceNumber.small < lastSequenceNumber) && (lastSequenceNumber - sequenceNumber.small > (getSequenceNumberMaximum() / 4))) {
            ++sequenceNumber.wraps;
        }

        // add in the extensions
        sequenceNumber.large = (sequenceNumber.wraps << getSequenceNumberBits()) | (sequenceNumber.small);
        return sequenceNumber.large;
    }

    /**
     * Bit fields packed into the first 16-bit word.
     */
    public int getVersion()           { return (byte)(((headerWord & 0xe000) >> 13) + 1); }
    public void setVersion(int value) {
        int mask = 0xe000;
        headerWord = (headerWord & ~mask) | ((value - 1) << 13 & mask);
    }

    public byte getMessageType()     { return (byte)((headerWord & 0x1c00) >> 10); }
    public void setMessageType(int value) {
        int mask = 0x1c00;
        headerWord = (headerWord & ~mask) | (value << 10 & mask);
    }

    public int getSequenceNumber() { return (headerWord & 0x03ff) >> 0; }
    public void setSequenceNumber(int value) {
        int mask = 0x03ff;
        headerWord = (headerWord & ~mask) | (value << 0 & mask);
    }

    /**
     * Message info counts as a payload length only for media, control and key exchange messages;
     * other types report 0 but keep the raw value, which getMessageInfo returns.
     */
    public int getPayloadLength() {
        switch (getMessageType()) {
        case WtcpConstants.WtcpMessageType.MEDIA:
        case WtcpConstants.WtcpMessageType.CONTROL:
        case WtcpConstants.WtcpMessageType.KEY_EXCHANGE:
            return messageInfo;
        default:
            return 0;
        }
    }
    /**
     * Stores the value as given, with no range check.
     */
    public void setPayloadLength(int value) {
        messageInfo = value;
    }
    public int getMessageInfo() { return messageInfo; }

    // *********************************************************************
    // Properties
    // *********************************************************************
    private int          headerWord;
    private int          messageInfo;

    /**
     * Creates a WtcpHeader.
     */
    public WtcpHeader() { this(WtcpConstants.WtcpMessageType.CONTROL); }
    public WtcpHeader(int messageType) { this(messageType, 0, 0); }
    public WtcpHeader(int messageType, int sequenceNumber, int messageInfo) {
        this(CURRENT_VERSION, messageType, sequenceNumber, messageInfo);
    }
    public WtcpHeader(int version, int messageType, int sequenceNumber, int messageInfo) {
        setVersion(version);
        setMessageType(messageType);
        setSequenceNumber(sequenceNumber);
        this.messageInfo = messageInfo;
    }

    /**
     * Creates a WtcpHeader.
     */
    public WtcpHeader(IWtcMemoryStream buffer) {
        // A stream shorter than four bytes makes the load fail and leaves both words zero; the
        // fields have no initializers, so loaded values survive once the base constructor returns.
        super(buffer);
    }

    /**
     * Copies only the two words; the stream is untouched, so WtcpMessage must dump the header to
     * place it in the bytes.
     */
    public void copyFrom(WtcpHeader value) {
        headerWord = value.headerWord;
        messageInfo = value.messageInfo;
    }

    /**
     * Makes any internal values ready for network transmission.
     */
    @Override
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        // Grows the stream to at least four bytes and seeks to 0, so the header always lands at
        // the start and the position ends at 4.
        super.dumpHostToNetworkOrder(buffer);

        buffer.writeUInt16(headerWord);
        buffer.writeUInt16(messageInfo);
    }
    /**
     * Loads in any values from network transmission in to internal values.
     * return true if the load worked, false otherwise.
     */
    @Override
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        // Fewer than four bytes fails without changing either word.
        if (!super.loadNetworkToHostOrder(buffer)) {
            return false;
        }
        headerWord = buffer.readUInt16();
        messageInfo = buffer.readUInt16();
        return true;
    }

    /**
     * Clears all values.
     */
    @Override
    public void reset() {
        messageInfo = 0x00000000;
        headerWord = 0x00000000;
    }

    @Override
    public String toString(char format) {
        format = Character.toLowerCase(format);
        StringBuffer sb = new StringBuffer();
        sb
            .append('{')
            .append('v').append('=').append(WtcString.formatNumber(getVersion(), 1)).append(',')
            .append('t').append('=').append(WtcpConstants.WtcpMessageType.toString(getMessageType(), format))
        ;
        // 'd' prints the sequence number and info in decimal; any other letter prints them in hex.
        switch (format) {
        case 'd':
            sb
                .append(",s=").append(WtcString.formatNumber(getSequenceNumber(), 4))
                .append(",i=").append(WtcString.formatNumber(getMessageInfo(), 5))
                ;
            break;
        default:
            sb
                .append(",s=0x").append(WtcString.toHexString(getSequenceNumber(), 2))
                .append(",i=0x").append(WtcString.toHexString(getMessageInfo(), 2))
                ;
        }
        return sb
            .append('}')
            .toString()
        ;
    }
}
