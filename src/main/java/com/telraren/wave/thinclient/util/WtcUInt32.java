package com.telraren.wave.thinclient.util;

public class WtcUInt32 extends WtcScalar {
    public long value;

    public WtcUInt32(long value) { this.value = value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
