package com.telraren.wave.thinclient.util;

public class WtcUInt16 extends WtcScalar {
    public int value;

    public WtcUInt16(int value) { this.value = value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
