/*
 * An int-valued WtcScalar; the int leaves room for 16-bit values above 32767.
 */
package com.telraren.wave.thinclient.util;

public class WtcUInt16 extends WtcScalar {
    public int value;
}
