/*
 * A boxed 16-bit value whose toString prints the plain decimal number.
 */
package com.telraren.wave.thinclient.util;

public class WtcInt16 extends WtcScalar {
    public short value;

    public WtcInt16(short value) { this.value = value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
