package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * All transferable types which implement this interface can be loaded from
 * binary stream format by {@link #loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)}.
 */
public interface IWtcpReceivable {
    /**
     * loads the type from network-byte-order (binary stream) into host-byte-order (java).
     * @param inputStream The {@link IWtcMemoryStream} to load the binary data from.
     */
    void loadNetworkToHostOrder(IWtcMemoryStream inputStream);
}
