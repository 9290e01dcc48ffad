package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * All transferable types which implement this interface can be transformed (dumped)
 * into binary stream format by {@link #dumpHostToNetworkOrder(IWtcMemoryStream)}.
 */
public interface IWtcpSendable {
    /**
     * Dumps the type in network-byte-order (binary stream) from host-byte-order (java).
     * @param outputStream The {@link IWtcMemoryStream} information should be written to.
     */
    void dumpHostToNetworkOrder(IWtcMemoryStream outputStream);
}
