package com.telraren.wave.thinclient.util;

/**
 * A number sent at a fixed width; WtcpMessage.payloadAppend writes each subclass at its own width.
 */
public abstract class WtcScalar {
}
