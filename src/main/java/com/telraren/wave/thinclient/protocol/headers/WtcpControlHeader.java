/*
 * Reads, writes and prints the eight-byte control sub header, which sits right after the four-byte
 * main header, spans bytes 4 to 11 and puts the payload at byte 12. Its fields are public; the
 * stream methods move them in the fixed order CRC, sequence number, op word, transaction id, each
 * an unsigned 16-bit value. The nested op code class packs version, op type and op code into one
 * word. calculateCrc works over a whole message buffer, not over the header object.
 */
package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.CRC16Platform;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * Control sub header, following the main header:
 * CRC (16 bits), sequence number (16 bits),
 * versioned op code (version 3 bits, op type 3 bits, op code 10 bits),
 * transaction id (16 bits).
 */
public class WtcpControlHeader extends IWtcpSubHeader {
    /**
     * Ids step by one and wrap after 65534: 65534 + 1 = 65535, and 65535 % 65535 = 0, so 65535 is
     * never returned.
     */
    public static int getNextTransactionId(int transactionId) {
        ++transactionId;
        transactionId %= TRANSACTION_ID_MAX;
        return transactionId;
    }

    // *********************************************************************
    // Constants
    // *********************************************************************
    public static final int SIZE = 8;
    
    public static final int SEQUENCE_NUMBER_BITS  = 16;
    public static final int TRANSACTION_ID_NUMBER_BITS  = 16;
    public static final int TRANSACTION_ID_MAX = ((1 << TRANSACTION_ID_NUMBER_BITS) - 1); // ids run 0 -> 0xfffe

    /**
     * Offset 6 in the whole message is the control sequence number, after the four main header
     * bytes and the two CRC bytes, so the CRC never covers itself or the main header.
     */
    public static final int OFFSET_START_CRC_CALCULATION = 6;

    // *********************************************************************
    // Methods: Utilities
    // *********************************************************************
    @Override
    public int getOffset() { return WtcpHeader.SIZE; }
    @Override
    public int getSize() { return SIZE; }

    @Override
    public int getSequenceNumberBits() { return SEQUENCE_NUMBER_BITS; }

    @Override
    public int getMessageType() { return WtcpConstants.WtcpMessageType.CONTROL; }

    public static class WtcpVersionedOpCode {
        public final static int CURRENT_VERSION = 1;

        private int opWord;

        /**
         * The version is stored minus one in the top three bits, so versions 1 to 8 fit and an
         * all-zero word reads as version 1.
         */
        public int getVersion() { return (((opWord & 0xe000) >> 13) + 1); }
        public void setVersion(int value) {
            int mask = 0xe000;
            // Each setter clears only its own bits and masks the shifted value, so out-of-range
            // input is cut to the field width instead of spilling into its neighbours; version 1,
            // op type 2 and op code 5 pack to 0x0805.
            opWord = (opWord & ~mask) | ((value - 1) << 13 & mask);
        }

        public int getOpType() { return ((opWord & 0x1c00) >> 10); }
        public void setOpType(int value) {
            int mask = 0x1c00;
            // The cast to byte keeps only the low eight bits of the value, of which the mask then
            // keeps three.
            opWord = (opWord & ~mask) | (((byte)value) << 10 & mask);
        }

        public int getOpCode() { return (((opWord & 0x03ff) >> 0)); }
        public void setOpCode(int value) {
            int mask = 0x03ff;
            opWord = (opWord & ~mask) | (value << 0 & mask);
        }
        /**
         * Creates a WtcpVersionedOpCode.
         */
        protected WtcpVersionedOpCode() { reset(); }
        public WtcpVersionedOpCode(int opType, int opCode) { this(CURRENT_VERSION, opType, opCode); }
        protected WtcpVersionedOpCode(int version, int opType, int opCode) {
            setVersion(version);
            setOpType(opType);
            setOpCode(opCode);
        }

        /**
         * Writes one unsigned 16-bit word at the current position; the enclosing header's dump
         * places the stream first.
         */
        public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
            buffer.writeUInt16(opWord);
        }

        public void loadNetworkToHostOrder(IWtcMemoryStream buffer) {
            opWord = buffer.readUInt16();
        }

        public void reset() {
            opWord = 0;
        }

        @Override
        public String toString() { return toString('x'); }
        public String toString(char format) {
            format = Character.toLowerCase(format);
            return new StringBuffer()
                .append('{')
                .append("v=").append(WtcString.formatNumber(getVersion(), 1))
                .append(',')
                .append("t=").append(WtcpConstants.WtcpOpType.toString(getOpType(), format))
                .append(",c=").append(WtcpConstants.WtcpOpCode.toString(getOpCode(), format))
                .append('}')
                .toString()
            ;
        }
    }

    // *********************************************************************
    // Properties
    // *********************************************************************
    public int        crc; // CRC: covers the message from the sequence number on
    public int        sequenceNumber; // Sequence Number
    public int        transactionId;
    public WtcpVersionedOpCode verOpCode;

    /**
     * The no-argument form starts from an all-zero op word, read as version 1, op type 0, op code
     * 0.
     */
    public WtcpControlHeader() { this(new WtcpVersionedOpCode()); }
    public WtcpControlHeader(WtcpVersionedOpCode verOpCode) { this(0, 0, verOpCode); }
    public WtcpControlHeader(int crc, int sequenceNumber, int opType, int opCode) {
        this(crc, sequenceNumber, new WtcpVersionedOpCode(opType, opCode));
    }
    /**
     * The base constructor has already called reset, and with it made a spare op code object,
     * before this body runs; the assignments here replace those values.
     */
    public WtcpControlHeader(int crc, int sequenceNumber, WtcpVersionedOpCode verOpCode) {
        if (verOpCode == null) {
            throw new IllegalArgumentException("verOpCode cannot be null");
        }
        this.crc = crc;
        this.sequenceNumber = sequenceNumber;
        this.verOpCode = verOpCode;
        transactionId = 0;
    }

    /**
     * The fields have no initializers, so values loaded through the overridden load method during
     * the base constructor survive into the finished object.
     */
    public WtcpControlHeader(IWtcMemoryStream buffer) {
        super(buffer);
        // A stream too short to load leaves a cleared header, as the default constructor makes.
        if (verOpCode == null) reset();
    }

    /**
     * count is the total message length, with buffer starting at the main header; the CRC runs
     * over bytes 6 to count - 1 and its low 16 bits are flipped by XOR with 0xffff. A bare 12-byte
     * control message gives 6 covered bytes: sequence number, op word and transaction id.
     */
    public int calculateCrc(byte[] buffer, int count) {
        int result = CRC16Platform.update(buffer, OFFSET_START_CRC_CALCULATION, count - OFFSET_START_CRC_CALCULATION);
        return 0xffff ^ result;
    }

    /**
     * Makes any internal values ready for network transmission.
     */
    @Override
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        // The base call grows the stream to at least 12 bytes and seeks to byte 4; the four writes
        // then leave the position at 12, which setSubHeader checks.
        super.dumpHostToNetworkOrder(buffer);
        buffer.writeUInt16(crc);
        buffer.writeUInt16(sequenceNumber);
        verOpCode.dumpHostToNetworkOrder(buffer);
        buffer.writeUInt16(transactionId);
    }
    /**
     * Loads in any values from network transmission in to internal values.
     * return true if the load worked, false otherwise.
     */
    @Override
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        // A stream shorter than 12 bytes returns false and leaves every field unchanged.
        if (!super.loadNetworkToHostOrder(buffer)) {
            return false;
        }

        crc = buffer.readUInt16();
        sequenceNumber = buffer.readUInt16();
        if (verOpCode == null) {
            // not yet created when loading from the stream constructor
            verOpCode = new WtcpVersionedOpCode();
        }
        verOpCode.loadNetworkToHostOrder(buffer);
        transactionId = buffer.readUInt16();
        return true;
    }

    /**
     * Clears all values.
     */
    @Override
    public void reset() {
        // An existing op code object is reused, so any reference to it held elsewhere sees the
        // cleared word.
        transactionId = 0;
        sequenceNumber = 0;
        crc = 0;
        if (verOpCode == null) {
            verOpCode = new WtcpVersionedOpCode();
        } else {
            verOpCode.reset();
        }
    }

    @Override
    public String toString(char format) {
        format = Character.toLowerCase(format);
        StringBuffer sb = new StringBuffer()
            .append('{')
        ;
        // 'd' prints the numbers in decimal with fixed widths; any other letter prints them in
        // hex, and the op code part gets the same letter.
        switch (format) {
        case 'd':
            sb
                .append("c=").append(WtcString.formatNumber(crc, 5))
                .append(",s=").append(WtcString.formatNumber(sequenceNumber, 5))
                .append(",o=").append(verOpCode.toString(format))
                .append(",t=").append(WtcString.formatNumber(transactionId, 5))
                ;
            break;
        default:
            sb
                .append("c=0x").append(WtcString.toHexString(crc, 2))
                .append(",s=0x").append(WtcString.toHexString(sequenceNumber, 2))
                .append(",o=").append(verOpCode.toString(format))
                .append(",t=0x").append(WtcString.toHexString(transactionId, 2))
                ;
        }
        return sb
            .append('}')
            .toString()
        ;
    }

    // *********************************************************************
    // Properties: op type and op code
    // *********************************************************************
    public int getOpType() { return verOpCode.getOpType(); }
    public int getOpCode() { return verOpCode.getOpCode(); }

    /**
     * These tests read only the three op type bits of the op word.
     */
    public boolean isRequest() { return getOpType() == WtcpConstants.WtcpOpType.REQUEST; }
    public boolean isResponse() { return getOpType() == WtcpConstants.WtcpOpType.RESPONSE; }
    public boolean isUnsolicited() { return getOpType() == WtcpConstants.WtcpOpType.UNSOLICITED; }
    public boolean isError() { return getOpType() == WtcpConstants.WtcpOpType.ERROR; }
}
