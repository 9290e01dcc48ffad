/*
 * A long-valued WtcScalar; the long keeps 32-bit values above 2147483647 positive.
 */
package com.telraren.wave.thinclient.util;

public class WtcUInt32 extends WtcScalar {
    public long value;
}
