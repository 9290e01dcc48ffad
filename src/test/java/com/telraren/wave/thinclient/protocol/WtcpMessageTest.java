/*
 * Writes a request control message with op code 38 and one argument of each kind: 8-, 16- and
 * 32-bit signed ints, a non-ASCII string, and a key/value list with an empty value. It then sets
 * the header fields and CRC, copies the bytes into a second pooled message and reads them back.
 * The send steps go in order. The payload length comes first. Then the subheader, with its
 * transaction id and sequence number, is dumped before calculateCrc reads the buffer. Last, the
 * subheader is stored again with the CRC, and the header is written.
 */
package com.telraren.wave.thinclient.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WtcpMessageTest {
    @Test
    public void controlMessageReadsBackAsWrittenWithItsCrc() {
        WtcpMessagePool pool = new WtcpMessagePool();
        WtcpKeyValueList list = new WtcpKeyValueList();
        list.put("k1", "v1");
        list.put("k2", "");
        WtcpMessage tx = pool.get(38, new Object[] { new WtcInt8((byte) -5), new WtcInt16((short) -300), new WtcInt32(70000), "héllo", list });
        WtcpControlHeader sent = (WtcpControlHeader) tx.getSubHeader();
        sent.transactionId = 513;
        sent.sequenceNumber = 7;
        IWtcMemoryStream stream = tx.stream;
        tx.getHeader().setPayloadLength(stream.getLength() - 4);
        sent.dumpHostToNetworkOrder(stream);
        sent.crc = sent.calculateCrc(stream.getBuffer(), stream.getLength());
        tx.setSubHeader(sent);
        tx.dumpHeaderHostToNetworkOrder();

        WtcpMessage rx = pool.get();
        IWtcMemoryStream in = rx.stream;
        in.setLength(stream.getLength());
        System.arraycopy(stream.getBuffer(), 0, in.getBuffer(), 0, stream.getLength());
        // Loading the header leaves the stream at the first argument, as the reads that follow
        // rely on.
        rx.getHeader().loadNetworkToHostOrder(in);
        assertEquals(stream.getLength() - 4, rx.getHeader().getPayloadLength());
        WtcpControlHeader h = (WtcpControlHeader) rx.getSubHeader();
        assertEquals(38, h.getOpCode());
        assertTrue(h.isRequest());
        assertEquals(513, h.transactionId);
        assertEquals(7, h.sequenceNumber);
        assertEquals(h.crc, h.calculateCrc(in.getBuffer(), in.getLength()));
        // Values come back signed and at full width: -5, -300, and 70000, which is beyond the
        // 16-bit range.
        assertEquals(-5, in.readInt8());
        assertEquals(-300, in.readInt16());
        assertEquals(70000, in.readInt32());
        assertEquals("héllo", in.readString());
        assertEquals(list, new WtcpKeyValueList(in));
        // Every written byte was consumed, so the arguments fill the payload exactly.
        assertEquals(in.getLength(), in.getPosition());
        // Flipping one bit in the last byte of the list changes the CRC, so the CRC covers the
        // payload up to its end.
        in.getBuffer()[in.getLength() - 1] ^= 1;
        assertNotEquals(h.crc, h.calculateCrc(in.getBuffer(), in.getLength()));
    }
}
