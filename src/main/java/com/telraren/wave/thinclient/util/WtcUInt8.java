/*
 * A short-valued WtcScalar, so values 128 to 255 stay positive.
 */
package com.telraren.wave.thinclient.util;

public class WtcUInt8 extends WtcScalar {
    public short value;
}
