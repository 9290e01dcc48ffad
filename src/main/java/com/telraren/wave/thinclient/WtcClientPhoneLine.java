package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.util.WtcString;

/**
 * One of the user's phone lines, the stack its calls go through, whether the proxy reports it
 * active and the call on it, if any.
 */
public class WtcClientPhoneLine
{
    private final WtcStack mStack;
    private final String mNumber;
    private WtcClientPhoneCall mPhoneCall;
    /** Written by the phone line manager as the proxy reports the line's status. */
    boolean mActive;

    protected WtcClientPhoneLine(WtcStack stack, String number)
    {
        mStack = stack;
        mNumber = number;
    }

    public String getNumber()
    {
        return mNumber;
    }

    protected WtcStack getStack()
    {
        return mStack;
    }

    protected synchronized void setPhoneCall(WtcClientPhoneCall phoneCall)
    {
        mPhoneCall = phoneCall;
    }

    public synchronized String toString()
    {
        return "{number=" + WtcString.quote(mNumber) + ", active=" + mActive
                + ", callId=" + (mPhoneCall == null ? "none" : String.valueOf(mPhoneCall.getCallId())) + '}';
    }
}
