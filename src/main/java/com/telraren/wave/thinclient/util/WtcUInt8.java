package com.telraren.wave.thinclient.util;

public class WtcUInt8 extends WtcScalar {
    public short value;

    public WtcUInt8(short value) { this.value = value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
