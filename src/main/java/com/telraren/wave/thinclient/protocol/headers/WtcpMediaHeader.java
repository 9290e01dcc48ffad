package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * WTCP frame header for media packets.
 * 16 bits (2 byte).
 * @see IWtcpSubHeader
 */
public class WtcpMediaHeader extends IWtcpSubHeader {
    /**
     * Size of the header.
     * @see IWtcMemory#getSize()
     */
    public static final int SIZE = 2;
    /**
     * Sequence Number Bits
     * @see com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader#setSequenceNumber(int)
     * @see com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader#getSequenceNumber()
     */
    public static final int SEQUENCE_NUMBER_BITS = 14;

    /**
     * The internally used word/field to store the header informations.
     */
    private int headerWord;

    // --- WTC MESSAGE IMPLEMENTATION ---

    /**
     * Gets the offset for the header.
     * @see IWtcMessageHeader#getOffset()
     */
    public int getOffset() {
        // The offset is fixed and does not depend on headerWord.
        return WtcpHeader.SIZE;
    }

    /**
     * Gets the size ot the header
     * @see IWtcMemory#getSize()
     */
    public int getSize() {
        return SIZE;
    }

    /**
     * Get the number of bits used for sequence number.
     * @see com.telraren.wave.thinclient.protocol.headers.IWtcpSubHeader#getSequenceNumberBits()
     * @see #SEQUENCE_NUMBER_BITS
     */
    public int getSequenceNumberBits() {
        return SEQUENCE_NUMBER_BITS;
    }

    /**
     * Get the message type of the frame (media).
     * @see IWtcMessageHeader#getMessageType()
     */
    public int getMessageType() {
        return WtcpConstants.WtcpMessageType.MEDIA;
    }

    // --- GETTER / SETTER ---

    /**
     * Returns true, if the media packet this header is attached to is not a audio packet.
     */
    public boolean getIsNotAudio() { return ((headerWord & 0x8000) >> 15) == 1; }
    /**
     * Set/Unset the "is not audio" flag. If set, the media packet this header is attached to is
     * marked as "not a audio data packet".
     */
    public void setIsNotAudio(boolean value) { headerWord = (headerWord & ~(0x8000)) | (((value ? 1 : 0) << 15) & 0x8000); }

    /**
     * Returns true, if the media packet this header is attached to has a CRC16
     * placed after the header directly.
     */
    public boolean getHas16BitCrcAfterHeader() { return ((headerWord & 0x4000) >> 14) == 1; }
    /**
     * Set true, if the media packet this header is attached to has a CRC16
     * placed after the header directly.
     */
    public void setHas16BitCrcAfterHeader(boolean value) { headerWord = (headerWord & ~(0x4000)) | (((value ? 1 : 0) << 14) & 0x4000); }

    /**
     * Return the sequence number of the media packet.
     * @see #SEQUENCE_NUMBER_BITS
     */
    public int getSequenceNumber() { return ((headerWord & (int)Math.pow(2, SEQUENCE_NUMBER_BITS)-1) >> 0); }
    /**
     * Set the sequence number of the media packet.
     * @see #SEQUENCE_NUMBER_BITS
     */
    public void setSequenceNumber(int value) { headerWord = (headerWord & ~((int)Math.pow(2, SEQUENCE_NUMBER_BITS)-1)) | (value << 0 & ((int)Math.pow(2, SEQUENCE_NUMBER_BITS)-1)); }

    /**
     * Returns true, if this header is attached to a audio stream frame.
     * @see #getIsNotAudio()
     */
    public boolean getIsAudio() { return !getIsNotAudio(); }
    /**
     * Set IsAudio flag.
     * @see #getIsAudio()
     * @see #setIsNotAudio(boolean)
     */
    public void setIsAudio(boolean value) { setIsNotAudio(!value); }

    // --- CONSTRUCTOR / DESTRUCTOR ----------------------------------

    /**
     * Create a new WtcpMediaHeader object with the specified options and infos.
     * @param isNotAudio Specifies if the media packet this header is attached to is *NOT* (!) a audio
     * packet.
     * @param has16BitCrcAfterHeader Specify if the media packet this header is attached to has a CRC16,
     * placed directly after the header.
     * @param sequenceNumber Sequence number of the media packet this header is attached to.
     * @see #SEQUENCE_NUMBER_BITS
     * @see #WtcpMediaHeader(boolean)
     * @see #WtcpMediaHeader(IWtcMemoryStream)
     */
    public WtcpMediaHeader(boolean isNotAudio, boolean has16BitCrcAfterHeader, int sequenceNumber) {
        // The three setters each mask only their own bits (bit 15, bit 14, bits 0-13), so the
        // order of these calls does not matter.
        setIsNotAudio(isNotAudio);
        setHas16BitCrcAfterHeader(has16BitCrcAfterHeader);
        // Only the low 14 bits are kept, so 16384 is stored as 0 and 16385 as 1. A plain running
        // counter can be passed in and it wraps at 16383.
        setSequenceNumber(sequenceNumber);
    }

    /**
     * Create a new WtcpMediaHeader object with the specified options and infos.
     * @param isNotAudio Specifies if the media packet this header is attached to is *NOT* (!) a audio
     * packet.
     * @see #WtcpMediaHeader()
     * @see #WtcpMediaHeader(boolean,boolean,int)
     * @see #WtcpMediaHeader(IWtcMemoryStream)
     */
    public WtcpMediaHeader(boolean isNotAudio) {
        // By default the CRC flag is off and the sequence number is 0.
        this(isNotAudio, false, 0);
    }

    /**
     * Create a new WtcpMediaHeader object without setting of the flags and values.
     * Directly feeds the values by using the {@link #loadNetworkToHostOrder(IWtcMemoryStream)} method.
     * @param buffer The {@link IWtcMemoryStream} with the values of this object.
     * @see #WtcpMediaHeader()
     * @see #WtcpMediaHeader(boolean)
     * @see #WtcpMediaHeader(boolean,boolean,int)
     */
    public WtcpMediaHeader(IWtcMemoryStream buffer) {
        super(buffer);
    }

    /**
     * Create a new WtcpMediaHeader object without setting of the flags and values.
     * @see #WtcpMediaHeader(IWtcMemoryStream)
     * @see #WtcpMediaHeader(boolean)
     * @see #WtcpMediaHeader(boolean,boolean,int)
     */
    public WtcpMediaHeader() {
        // isNotAudio is false, so a default header is marked as audio.
        this(false);
    }

    // --- DATA TRANSFER ---

    /**
     * Assembles the header information from this WtcpMediaHeader object to binary.
     * @param buffer The {@link IWtcMemoryStream} with the values of this object and the
     * target container/operational base for the network transfer process.
     * @see IWtcpSendable#dumpHostToNetworkOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
     * @see IWtcpSubHeader#dumpHostToNetworkOrder(IWtcMemoryStream)
     * @see #SEQUENCE_NUMBER_BITS
     */
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        // The superclass part is written first and this word second. loadNetworkToHostOrder reads
        // in the same order, so the two methods must stay in step.
        super.dumpHostToNetworkOrder(buffer);
        // headerWord never exceeds 0xFFFF, because every setter masks into bits 15..0.
        buffer.writeUInt16(headerWord);
    }

    /**
     * Disassembles/parses raw, but network-ordered binary data into the fields of this WtcpMediaHeader object.
     * @param buffer The {@link IWtcMemoryStream} with the values of this object and the source container/
     * operational base for the network transfer process.
     * @return <code>true</code> on success.
     * @see IWtcpMessageHeader#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
     * @see IWtcpSubHeader#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
     * @see #SEQUENCE_NUMBER_BITS
     */
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        if (!super.loadNetworkToHostOrder(buffer)) {
            // On failure nothing is read for this header and headerWord keeps its previous value.
            return false;
        }
        // The whole word is stored as read. The flags and the sequence number are taken out of it
        // by the getters each time they are called.
        headerWord = buffer.readUInt16();
        return true;
    }

    /**
     * Resets the header word to zero.
     * @see IWtcMemory#reset()
     */
    public void reset() {
        // A zero word means isNotAudio is false, so after reset the header reads as audio with no
        // CRC and sequence number 0.
        headerWord = 0;
    }

    // --- OVERRIDEN "toString()" METHOD ---

    public String toString(char format)
    {
        // The format letter is case-insensitive, so 'D' behaves like 'd'. Any other character
        // selects the hex form.
        format = Character.toLowerCase(format);
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        switch (format) {
            case 'd':
                sb.append("a=").append(getIsAudio()).append(",")
                  .append("c=").append(getHas16BitCrcAfterHeader()).append(",")
                  .append("s=").append(WtcString.formatNumber(getSequenceNumber(), 5));
                break;
            default:
                sb.append("a=").append(getIsAudio()).append(",")
                  .append("c=").append(getHas16BitCrcAfterHeader()).append(",")
                  .append("s=0x").append(WtcString.toHexString(getSequenceNumber(), 2));
        }
        sb.append('}');

        return sb.toString();
    }
}
