/*
 * Adds the message type a sub header belongs to, which setSubHeader copies into the main header.
 */
package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A header fragment.
 */
public abstract class IWtcpSubHeader extends IWtcpHeader {
    public abstract int getMessageType();

    protected IWtcpSubHeader() { }
    protected IWtcpSubHeader(IWtcMemoryStream buffer) { super(buffer); }
}
