package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A header fragment.
*/
public abstract class IWtcpHeader {
    public abstract int getOffset(); // where the sub header is located within a parent header
    public abstract int getSize(); // how long the header is in bytes

    public abstract int getSequenceNumberBits(); // how many bits are used for a sequence number
    /**
     * For example, 10 bits gives 1023 and 16 bits gives 65535.
     */
    public int getSequenceNumberMaximum() { return (1 << getSequenceNumberBits()) - 1; } // largest sequence number
    /**
     * Keeps the low bits only. With 10 bits, 1025 becomes 1.
     */
    public int normalizeSequenceNumber(long sequenceNumber) { // correct to be in range
        int max = getSequenceNumberMaximum();
        return (int)(sequenceNumber & max);
    }

    /**
     * Main header: 0 + 4 = 4. Control sub header: 4 + 8 = 12.
     */
    public int getPayloadOffset() { return getOffset() + getSize(); }

    // *********************************************************************
    // Methods: Utilities
    // *********************************************************************
    protected IWtcpHeader() { reset(); }
    /**
     * This runs the subclass override before the subclass field initializers, so loaded values
     * survive only in fields that have no initializer.
     */
    protected IWtcpHeader(IWtcMemoryStream buffer) { loadNetworkToHostOrder(buffer); }

    /**
     * Makes any internal values ready for network transmission.
     */
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        // The buffer only grows here, so that the fields written after the offset fit; it is never
        // shrunk.
        if (buffer.getLength() < getPayloadOffset()) {
            buffer.setLength(getPayloadOffset());
        }
        buffer.setPosition(getOffset());
    }
    /**
     * Loads in any values from network transmission in to internal values.
     * return true if the load worked, false otherwise.
     */
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        // A buffer that is too short gives false and leaves the position and fields unchanged.
        if (buffer.getLength() < getPayloadOffset()) {
            return false;
        }

        buffer.setPosition(getOffset());
        return true;
    }

    public abstract void reset();

    @Override
    public String toString() { return toString('x'); }
    public abstract String toString(char format);
}
