/*
 * Holds one protocol message as bytes in a growable memory stream, with a main header object kept
 * beside it and two reusable sub header objects chosen by message type. Header fields stay in the
 * header object until dumpHeaderHostToNetworkOrder writes them into the stream's first four bytes.
 * Sub headers are written straight into the stream by setSubHeader and read back by getSubHeader.
 * The payload follows the sub header, or follows the main header when no sub header is loaded, and
 * payloadSet or payloadAppend write it at the stream position. Many calls move that position, so
 * the order of calls matters.
 */
package com.telraren.wave.thinclient.protocol;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.headers.IWtcpSubHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.IWtcpSendable;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;
import com.telraren.wave.thinclient.util.WtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcScalar;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUInt16;
import com.telraren.wave.thinclient.util.WtcUInt32;
import com.telraren.wave.thinclient.util.WtcUInt8;

import junit.framework.Assert;

public class WtcpMessage {
    private static final String TAG = WtcLog.TAG(WtcpMessage.class);

    // *********************************************************************
    // Methods: Utilities
    // *********************************************************************
    protected WtcpMessage() {
        reset();
    }

    @Override
    public String toString() {
        return toString('a');
    }
    /**
     * @param format (d)ecimal, (a)scii, anything else is hex
     */
    public String toString(char format) {
        // Format letters are compared in lower case, so 'A' and 'D' act like 'a' and 'd';
        // toString() with no argument uses 'a'.
        format = Character.toLowerCase(format);
        final byte[] buffer = stream.getBuffer();
        int length = stream.getLength();
        int offsetPayload = header.getSize();
        final StringBuffer sb = new StringBuffer();
        sb.append("{h");

        if (header == null) {
            sb.append("=NULL");
        } else {
            sb.append('(').append(offsetPayload).append(")=").append(header.toString(format));

            // getSubHeader moves the stream position as it loads, so the position is saved here
            // and restored after the switch.
            int offsetT = offsetPayload;
            int temp = stream.getPosition();
            // offsetPayload grows by the sub header size, so for a control message it becomes 4 +
            // 8 = 12, the first payload byte.
            switch (header.getMessageType()) {
            case WtcpConstants.WtcpMessageType.CONTROL: {
                    final WtcpControlHeader shc = (WtcpControlHeader)getSubHeader();
                    sb.append(",c");
                    if (shc == null) {
                        sb.append("=NULL");
                    } else {
                        offsetT = shc.getSize();
                        sb.append('(').append(offsetT).append(")=").append(shc.toString(format));
                        offsetPayload += offsetT;
                    }
                }
                break;
            case WtcpConstants.WtcpMessageType.MEDIA: {
                    final WtcpMediaHeader shm = (WtcpMediaHeader)getSubHeader();
                    sb.append(",m");
                    if (shm == null) {
                        sb.append("=NULL");
                    } else {
                        offsetT = shm.getSize();
                        sb.append('(').append(offsetT).append(")=").append(shm.toString(format));
                        offsetPayload += offsetT;
                    }

                    // limit logging to header and first N bytes
                    length = Math.min(offsetPayload + 16, length);
                }
                break;
            default:
                break;
            }

            stream.setPosition(temp);
            // length turns from an end index into a byte count; for a 20-byte control message it
            // is 20 - 12 = 8 payload bytes.
            length -= offsetPayload;
            sb.append(",p");
            if (length == 0) {
                sb.append("=NULL");
            } else {
                sb.append('(').append(length).append(")=");
                if ((format == 'a') || (format == 'd')) {
                    for (int idx = offsetPayload; idx < (length + offsetPayload); idx++) {
                        switch (format) {
                        case 'a': {
                                // Bytes are signed, so printable ASCII 32..126 is copied and a
                                // backslash is doubled, while anything else, including bytes above
                                // 127, which read as negative, becomes a backslash followed by its
                                // decimal value.
                                int datum = (int)buffer[idx];
                                if ((32 <= datum) && (127 > datum)) {
                                    if (datum == '\\') {
                                        sb.append("\\\\");
                                    } else {
                                        sb.append(WtcString.getString(buffer, idx, 1));
                                    }
                                } else {
                                    sb.append('\\').append(datum);
                                }
                            }
                            break;
                        case 'd':
                            // Each byte is padded to width 3 and preceded by a space, with an
                            // extra space between bytes.
                            if (idx != offsetPayload) {
                                sb.append(' ');
                            }
                            sb.append(' ').append(WtcString.formatNumber(buffer[idx], 3));
                            break;
                        default:
                            break;
                        }
                    }
                } else {
                    sb.append(WtcString.toHexString(buffer, offsetPayload, length, true));
                }
            }
        }
        sb.append('}');
        return sb.toString();
    }

    // *********************************************************************
    // Methods: Header
    // *********************************************************************
    public final IWtcMemoryStream stream = new WtcMemoryStream();

    /**
     * Writes the header object into the stream's first four bytes and leaves the position at 4;
     * header changes made after setSubHeader reach the stream only through this call.
     */
    public void dumpHeaderHostToNetworkOrder() {
        header.dumpHostToNetworkOrder(stream);
    }

    /**
     * Position, not length, decides: a freshly reset message, at position 0, reports no header
     * until reading or writing has passed its four bytes.
     */
    public boolean getHasHeader() {
        return (stream.getPosition() >= WtcpHeader.SIZE);
    }

    public boolean getHasSubHeader() {
        return (getSubHeader() != null);
    }

    public byte getMessageType() {
        return header.getMessageType();
    }

    public void setMessageType(byte messageType) {
        header.setMessageType(messageType);
    }

    /**
     * Without a header every type test is false, so getShouldBeCrypted is false too.
     */
    public boolean getIsMessageType(int which) {
        return getHasHeader() && (getMessageType() == which);
    }

    public boolean getShouldBeCrypted()  {
        return getIsMessageType(WtcpConstants.WtcpMessageType.CONTROL)
                || getIsMessageType(WtcpConstants.WtcpMessageType.MEDIA);
    }

    /**
     * Leaves position 0 and length 4, room for the main header only, and returns that length; the
     * header object keeps its values.
     */
    public int reset() {
        stream.setPosition(0);
        stream.setLength(0);
        stream.setLength(WtcpHeader.SIZE); // make room for header
        return stream.getLength();
    }

    private final WtcpHeader header = new WtcpHeader();

    public WtcpHeader getHeader() {
        return header;
    }
    public void setHeader(WtcpHeader value) {
        if (null == value) {
            throw new IllegalArgumentException("value cannot be null");
        }

        // With the stream at zero bytes, getSubHeader returns null until a sub header is written
        // again; the header is copied into the owned object, and the stream position is left where
        // it was.
        stream.setLength(0); // also clears sub headers
        header.copyFrom(value);
    }

    // *********************************************************************
    // Methods: Sub header
    // *********************************************************************
    private final WtcpControlHeader subHeaderControl = new WtcpControlHeader();
    private final WtcpMediaHeader subHeaderMedia = new WtcpMediaHeader();

    /**
     * Returns one of two shared objects, reloaded from the stream on every call, so a reference
     * taken earlier changes as well; the load leaves the position at the payload start, 12 for
     * control. Returns null for other types or when the stream ends before the sub header does.
     */
    public IWtcpSubHeader getSubHeader() {
        IWtcpSubHeader subHeader = null;
        switch (getMessageType()) {
        case WtcpConstants.WtcpMessageType.CONTROL:
            subHeader = subHeaderControl;
             break;
        case WtcpConstants.WtcpMessageType.MEDIA:
            subHeader = subHeaderMedia;
            break;
        default:
            subHeader = null;
        }

        if ((subHeader != null) && (stream.getLength() >= subHeader.getPayloadOffset())) {
            subHeader.loadNetworkToHostOrder(stream);
            return subHeader;
        } else {
            return null;
        }
    }

    public void setSubHeader(IWtcpSubHeader value) {
        if (null == value) {
            throw new IllegalArgumentException("value cannot be null");
        }

        // The dump grows the stream to the sub header's end if needed and writes it at offset 4;
        // the assertion checks that the write stopped exactly at the payload offset.
        value.dumpHostToNetworkOrder(stream);
        Assert.assertEquals("buffer.getPosition() != value.getOffsetPayload()", stream.getPosition(), value.getPayloadOffset());

        // The payload length counts everything after the main header, sub header included: a
        // control message with no payload yet gets 12 - 4 = 8. Later appends leave this value
        // unchanged.
        header.setMessageType(value.getMessageType());
        header.setPayloadLength(stream.getLength() - WtcpHeader.SIZE); // make sure everything from the header on is payload
    }

    // *********************************************************************
    // Methods: Payload
    // *********************************************************************
    public void payloadSet(byte[] buffer, int offset, int count) {
        // Writing starts at the payload start and overwrites earlier payload rather than
        // appending: byte 12 for a control message, byte 4 when no sub header is loaded.
        IWtcpSubHeader subHeader = getSubHeader();
        stream.setPosition((subHeader == null) ? header.getPayloadOffset() : subHeader.getPayloadOffset());
        stream.write(buffer, offset, count);
    }

    /**
     * A null array appends nothing; elements are written in order, and a null element throws after
     * the earlier ones are already in the stream.
     */
    public void payloadAppend(Object[] values) {
        if (values != null) {
            for (int idx = 0; idx < values.length; idx++) {
                payloadAppend(values[idx]);
            }
        }
    }

    /**
     * Each value goes to the stream's current position, so callers must place it first;
     * setSubHeader leaves it at the payload start.
     */
    public void payloadAppend(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("payloadAppend: null values are not allowed; try using a \"EMPTY\" property");
        } else if (value instanceof IWtcpSendable) {
            ((IWtcpSendable)value).dumpHostToNetworkOrder(stream);
        } else if (value instanceof IWtcMemoryStream) {
            // Copies the other stream's unread bytes, from its position up to its length, using
            // only its getters.
            IWtcMemoryStream temp = (IWtcMemoryStream)value;
            byte[] buffer = temp.getBuffer();
            int position = temp.getPosition();
            int count = temp.getLength() - position;
            stream.write(buffer, position, count);
        } else if (value instanceof String) {
            stream.writeString((String)value);
        } else if (value instanceof WtcScalar) {
            // Only the six listed scalar wrappers are written; any other WtcScalar subclass is
            // rejected.
            if (value instanceof WtcInt8) {
                stream.writeInt8(((WtcInt8)value).value);
            } else if (value instanceof WtcUInt8) {
                stream.writeUInt8(((WtcUInt8)value).value);
            } else if (value instanceof WtcInt16) {
                stream.writeInt16(((WtcInt16)value).value);
            } else if (value instanceof WtcUInt16) {
                stream.writeUInt16(((WtcUInt16)value).value);
            } else if (value instanceof WtcInt32) {
                stream.writeInt32(((WtcInt32)value).value);
            } else if (value instanceof WtcUInt32) {
                stream.writeUInt32(((WtcUInt32)value).value);
            } else {
                throw new IllegalArgumentException("unhandled WtcScalar type");
            }
        } else {
            throw new IllegalArgumentException("unhandled type");
        }
    }
}
