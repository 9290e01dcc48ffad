/*
 * Models one phone call bound to one WtcClientPhoneLine, built either from an outgoing make result
 * (a CallMakeWrapper plus a WtcpCallInfo) or from an incoming WtcpCallOffer. Both constructors
 * reject null arguments, fix the call's identity, direction and type for its lifetime, and
 * register the call on its line with setPhoneCall(this). The progress state and the talk state are
 * the only mutable fields, and they are read and written under mSyncState. Answer, hangup, dtmf
 * and push-to-talk requests are handed to the WtcClientPhoneCallManager together with this call,
 * and onCallHangup resets the progress state and detaches the call from its line.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.util.WtcString;

public class WtcClientPhoneCall {
    private static final String TAG = WtcLog.TAG(WtcClientPhoneCall.class);

    /**
     * Holds four int talk states with name and formatting helpers; it is abstract with only static
     * members, so it acts as a namespace and cannot be instantiated directly.
     */
    public static abstract class CallTalkState {
        public static final int OFF = 0;
        public static final int ONING = 1;
        public static final int ON = 2;
        public static final int OFFING = 3;

        /**
         * Any value outside 0 to 3 maps to "?" rather than throwing.
         */
        public static String getName(int talkState) {
            String result;
            switch (talkState) {
                case OFF: {
                    result = "OFF";
                    break;
                }
                case ONING: {
                    result = "ONING";
                    break;
                }
                case ON: {
                    result = "ON";
                    break;
                }
                case OFFING: {
                    result = "OFFING";
                    break;
                }
                default: {
                    result = "?";
                    break;
                }
            }
            return result;
        }

        public static String toString(int talkState) {
            return toString(talkState, 'd');
        }

        /**
         * Only 'd' selects the first branch. The default label shares the 'h' case, so any other
         * character, for example 'x', produces the hex form with its "0x" prefix.
         */
        public static String toString(int talkState, char type) {
            String result;
            switch (type) {
                case 'd': {
                    result = '"' + getName(talkState) + "\"(" + WtcString.formatNumber(talkState, 1) + ')';
                    break;
                }
                default:
                case 'h': {
                    result = '"' + getName(talkState) + "\"(0x" + WtcString.toHexString(talkState, 2) + ')';
                    break;
                }
            }
            return result;
        }
    }

    /**
     * A fromName of "EP#1234" is stored as remote name "1234" with type ENDPOINT, while a fromName
     * of "1234" keeps its full text as a PROVIDER call.
     */
    public static final String CALL_TYPE_ENDPOINT_PREFIX = "EP#";

    private final WtcClientPhoneCallManager mCallManager;
    private final byte mCallType;
    private final WtcClientPhoneLine mPhoneLine;
    private final String mRemoteName;
    private final int mCallId;
    private final String mRemoteNumber;
    private final boolean mIsOutgoingCall;
    /**
     * This private lock object guards mCallProgressState and mCallTalkState, and each public
     * getter and protected setter for them takes it.
     */
    private final Object mSyncState = new Object();
    /**
     * Starts at 0, the same value onCallHangup resets it to.
     */
    private int mCallProgressState = 0;
    private int mCallTalkState = CallTalkState.OFF;

    /**
     * The remote name and call type come from the make request, while the call id and remote
     * number come from the WtcpCallInfo; mIsOutgoingCall is fixed at true.
     */
    protected WtcClientPhoneCall(
            WtcClientPhoneCallManager callManager,
            WtcClientPhoneCallManager.CallMakeWrapper callMakeInfo,
            WtcpCallInfo callInfo) {
        if (callManager == null) {
            throw new IllegalArgumentException("callManager cannot be null");
        }
        if (callMakeInfo == null) {
            throw new IllegalArgumentException("callMakeInfo cannot be null");
        }
        if (callMakeInfo.mPhoneLine == null) {
            throw new IllegalArgumentException("callMakeInfo.mPhoneLine cannot be null");
        }
        if (callInfo == null) {
            throw new IllegalArgumentException("callInfo cannot be null");
        }
        this.mCallManager = callManager;
        this.mPhoneLine = callMakeInfo.mPhoneLine;
        this.mPhoneLine.setPhoneCall(this);
        this.mCallType = callMakeInfo.mCallType;
        this.mRemoteName = callMakeInfo.mRemoteName;
        this.mCallId = callInfo.callId;
        this.mRemoteNumber = callInfo.remoteNumber;
        this.mIsOutgoingCall = true;
    }

    /**
     * mIsOutgoingCall is fixed at false, and the call type is derived from fromName rather than
     * supplied.
     */
    protected WtcClientPhoneCall(
            WtcClientPhoneCallManager callManager,
            WtcClientPhoneLine phoneLine,
            WtcpCallOffer callOffer) {
        if (callManager == null) {
            throw new IllegalArgumentException("callManager cannot be null");
        }
        if (phoneLine == null) {
            throw new IllegalArgumentException("phoneLine cannot be null");
        }
        if (callOffer == null) {
            throw new IllegalArgumentException("callOffer cannot be null");
        }
        this.mCallManager = callManager;
        this.mPhoneLine = phoneLine;
        this.mPhoneLine.setPhoneCall(this);
        String remoteName = callOffer.fromName;
        // An endpoint caller is marked by the prefix; anything else is a provider call
        if (remoteName.startsWith(CALL_TYPE_ENDPOINT_PREFIX)) {
            this.mCallType = WtcpConstants.WtcpCallType.ENDPOINT;
            this.mRemoteName = remoteName.substring(CALL_TYPE_ENDPOINT_PREFIX.length());
        } else {
            this.mCallType = WtcpConstants.WtcpCallType.PROVIDER;
            this.mRemoteName = remoteName;
        }
        this.mCallId = callOffer.callId;
        this.mRemoteNumber = callOffer.fromNumber;
        this.mIsOutgoingCall = false;
    }

    @Override
    public String toString() {
        return new StringBuffer()
                .append('{')
                .append("mPhoneLine=").append(this.mPhoneLine)
                .append(", mCallId=").append(this.mCallId)
                .append(", mCallType=").append(WtcpConstants.WtcpCallType.toString(this.mCallType))
                .append(", mRemoteName=").append(WtcString.quote(this.mRemoteName))
                .append(", mRemoteNumber=").append(WtcString.quote(this.mRemoteNumber))
                .append(", mIsOutgoingCall=").append(this.mIsOutgoingCall)
                .append(", mCallProgressState=").append(WtcpConstants.WtcpCallProgressState.toString(this.mCallProgressState))
                .append(", mCallTalkState=").append(CallTalkState.toString(this.mCallTalkState))
                .append('}')
                .toString();
    }

    /**
     * Equality depends on the call id alone, so two calls with the same id are equal whatever
     * their line, direction or state, and have the same hash code.
     */
    @Override
    public boolean equals(Object object) {
        boolean returnValue = false;
        if ((object != null) && (object instanceof WtcClientPhoneCall)) {
            returnValue = (this.getCallId() == ((WtcClientPhoneCall) object).getCallId());
        }
        return returnValue;
    }

    /**
     * Returning the call id keeps hashCode consistent with equals, so calls can serve as keys in
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        return this.getCallId();
    }

    /**
     * No stack is held here; it is read through the phone line on each call.
     */
    protected WtcStack getStack() {
        return this.mPhoneLine.getStack();
    }

    public int getCallId() {
        return this.mCallId;
    }

    public byte getCallType() {
        return this.mCallType;
    }

    public WtcClientPhoneLine getPhoneLine() {
        return this.mPhoneLine;
    }

    public String getRemoteName() {
        return this.mRemoteName;
    }

    public String getRemoteNumber() {
        return this.mRemoteNumber;
    }

    public boolean getIsOutgoingCall() {
        return this.mIsOutgoingCall;
    }

    public boolean getIsCallConnected() {
        boolean result;
        synchronized (this.mSyncState) {
            // progress state 3 means connected
            result = (this.mCallProgressState == WtcpConstants.WtcpCallProgressState.CONNECTED);
        }
        return result;
    }

    public int getCallProgressState() {
        synchronized (this.mSyncState) {
            return this.mCallProgressState;
        }
    }

    protected void setCallProgressState(int progressState) {
        synchronized (this.mSyncState) {
            WtcLog.info(TAG, "setCallProgressState(" + WtcpConstants.WtcpCallProgressState.toString(progressState) + ")");
            this.mCallProgressState = progressState;
        }
    }

    public int getCallTalkState() {
        synchronized (this.mSyncState) {
            return this.mCallTalkState;
        }
    }

    protected void setCallTalkState(int talkState) {
        synchronized (this.mSyncState) {
            WtcLog.info(TAG, "setCallTalkState(" + CallTalkState.toString(talkState) + ")");
            this.mCallTalkState = talkState;
        }
    }

    /**
     * answer, hangup, dtmf and pushToTalk have no logic of their own: each passes this call to the
     * manager and returns the manager's Integer result directly.
     */
    public Integer answer() {
        return this.mCallManager.answer(this);
    }

    public Integer hangup() {
        return this.mCallManager.hangup(this);
    }

    /**
     * Both steps run while holding mSyncState, and the nested setCallProgressState takes the same
     * lock again, which reentrant Java monitors allow. The talk state is left as it was.
     */
    protected void onCallHangup() {
        WtcLog.info(TAG, "+onCallHangup()");
        synchronized (this.mSyncState) {
            this.setCallProgressState(0);
            this.mPhoneLine.setPhoneCall(null);
        }
        WtcLog.info(TAG, "-onCallHangup()");
    }

    public Integer dtmf(String digits) {
        return this.mCallManager.dtmf(this, digits);
    }

    /**
     * Logs the same message on entry and exit and changes no call state.
     */
    protected void onCallDtmf(WtcpControlHeader controlHeader, WtcpCallDtmf callDtmf) {
        WtcLog.info(TAG, "+onCallDtmf(..., callDtmf=" + callDtmf + ')');
        WtcLog.info(TAG, "-onCallDtmf(..., callDtmf=" + callDtmf + ')');
    }

    public Integer pushToTalk(boolean on) {
        return this.mCallManager.pushToTalk(this, on);
    }
}
