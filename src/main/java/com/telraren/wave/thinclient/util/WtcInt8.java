/*
 * Boxes one signed byte as a mutable WtcScalar with identity equality.
 */
package com.telraren.wave.thinclient.util;

public class WtcInt8 extends WtcScalar {
    public byte value;

    public WtcInt8(byte value) { this.value = value; }
}
