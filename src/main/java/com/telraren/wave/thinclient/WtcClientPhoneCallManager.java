package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcIntegerObjectMapPlatform;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * The WTC phone call manager.
 */
public class WtcClientPhoneCallManager
{
    /** The class TAG used for logging. */
    private static final String TAG = WtcLog.TAG(WtcClientPhoneCallManager.class);

    /** The client for which this phone call manager was created. */
    private final WtcClient mClient;

    /** The client listener to deliver events to. */
    private final WtcClientListener mListener;

    /** Used for synchronization across two map access operations. */
    private final Object  mSyncLock = new Object();

    /** Contains a map of all known phone calls for this client. */
    private final WtcIntegerObjectMapPlatform mPhoneCalls = new WtcIntegerObjectMapPlatform();

    /** This is set for a connected/established call. */
    private WtcClientPhoneCall mPhoneCallConnected;

    /** Contains a map of call_make transaction ids to call make wrapper. Used to correlate calls with transaction ids. */
    private final WtcIntegerObjectMapPlatform mCallMakeTransactionIdToCallMakeWrapper = new WtcIntegerObjectMapPlatform();

    /**
     * Construct a new WtcClientPhoneCallManager object.
     *
     * @param client The client for which this phone call manager was created.
     *        The client cannot be null.
     *
     * @param listener The client listener to deliver all client events to.
     *        The listener cannot be null.
     */
    protected WtcClientPhoneCallManager(WtcClient client, WtcClientListener listener)
    {
        super();

        // Both references are stored in final fields and used for every event, so they are checked
        // once here and never reassigned.
        if (client == null) {
            throw new IllegalArgumentException("client cannot be null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        mClient = client;

        mListener = listener;
    }

    /**
     * Calling this method will clear all resources regardless if there is connectivity
     * to the server or not.
     */
    protected void clear()
    {
        WtcLog.info(TAG, "+clear()");

        // All four collections are cleared under one lock, so readers such as
        // getIsCallInProgressOrConnected() see either the old state or the fully cleared one. No
        // listener events are raised, and responses that arrive later for cleared transaction ids
        // take the "returned null" paths.
        synchronized (mSyncLock) {
            mPhoneCalls.clear();
            mPhoneCallConnected = null;
            mCallMakeTransactionIdToCallMakeWrapper.clear();
            // This map is declared further down, but its field initializer runs before any
            // constructor body, so it is never null here.
            mCallDtmfTransactionIdToCallDtmfWrapper.clear();
        }

        WtcLog.info(TAG, "-clear()");
    }

    /**
     * Gets whether or not there is an active phone call in progress or connected.
     *
     * @return whether or not there is an active phone call in progress or connected.
     */
    public boolean getIsCallInProgressOrConnected()
    {
        boolean ret = false;

        synchronized (mSyncLock) {
            // Pending call_make requests count as in progress, so this is true from the moment a
            // call request is sent, before the server assigns a call id. Pending DTMF requests are
            // not counted.
            ret = (mPhoneCallConnected != null)
                    || (mPhoneCalls.size() > 0)
                    || (mCallMakeTransactionIdToCallMakeWrapper.size() > 0);
        }

        return ret;
    }

    /**
     * Gets the current connected phone call or null if an active call is not connected.
     *
     * @return the current connected phone call or null if an active call is not connected.
     */
    public WtcClientPhoneCall getConnectedPhoneCall()
    {
        WtcClientPhoneCall ret = null;

        synchronized (mSyncLock) {
            // Read under the lock so callers on other threads see the value last set by
            // onCallProgress or onCallHangup.
            ret = mPhoneCallConnected;
        }

        return ret;
    }

    /**
     * Gets a phone call from our internal map of phone calls based on the specified call
     * id and returns it.
     *
     * @param callId The call id of the phone call to get.
     *
     * @return a phone call from the current list based on the specified call id.
     */
    private WtcClientPhoneCall getPhoneCall(int callId)
    {
        WtcClientPhoneCall ret = null;

        synchronized (mSyncLock) {
            // null means the call id is not tracked. Every call-id overload treats that as "send
            // nothing, return null".
            ret = (WtcClientPhoneCall)mPhoneCalls.get(callId);
        }

        return ret;
    }

    /*************************************************************************************/
    /*                              WtcpCallMake<br>                                     */
    /*************************************************************************************/

    /**
     * Starts an outgoing phone call to the specified remote number.
     *
     *
     * @param callType The call type that determines what local line to start the call from.
     *        The available call types are defined in WtcpCallType.
     *
     * @param phoneLineNumber The local phone line number to start the outgoing call from.
     *        The phone line number cannot be null.
     *
     * @param remoteNumber The remote phone number to start the outgoing call to.
     *        The remote phone number cannot be null.
     *
     * @param remoteName The remote name to assign to this phone call.
     *        The remote name cannot be null.
     *
     * @return the transaction id of the call_make request.<br>
     *         null If any errors were encountered.
     */
    protected Integer call(byte callType,
                           String phoneLineNumber,
                           String remoteNumber,
                           String remoteName)
    {
        Integer ret = null;

        // Get the phone line manager from the client
        WtcClientPhoneLineManager phoneLineManager = mClient.getPhoneLineManager();

        // Without a phone line manager, or when phoneLineNumber names no known line, no request is
        // sent and null is returned.
        if (phoneLineManager != null) {
            // Get the phone line to originate the call from
            WtcClientPhoneLine phoneLine = phoneLineManager.getPhoneLine(phoneLineNumber);

            if (phoneLine != null) {
                ret = call(phoneLine, callType, remoteNumber, remoteName);
            }
        }

        return ret;
    }

    /**
     * Starts an outgoing phone call to the specified remote number.
     *
     * @param phoneLine The local phone line to place the outgoing call from.
     *        The phone line cannot be null.
     *
     * @param callType The call type that determines what local line to start the call from.
     *        The available call types are defined in WtcpCallType.
     *
     * @param remoteNumber The remote phone number to start the outgoing call to.
     *        The remote phone number cannot be null.
     *
     * @param remoteName The remote name to assign to this phone call.
     *        The remote name cannot be null.
     *
     * @return the transaction id of the call_make request.<br>
     *         null If any errors were encountered.
     */
    protected Integer call(WtcClientPhoneLine phoneLine,
                           byte callType,
                           String remoteNumber,
                           String remoteName)
    {
        Integer ret = null;

        String signature = "call(phoneLine=" + phoneLine
                + ", callType=" + WtcpConstants.WtcpCallType.toString(callType)
                + ", remoteNumber=" + WtcString.quote(remoteNumber)
                + ", remoteName=" + WtcString.quote(remoteName)
                + ")";

        try {
            WtcLog.info(TAG, "+" + signature);

            // A null phoneLine throws here, inside the try, so the exit log still records a null
            // return before the exception leaves.
            ret = phoneLine.getStack().sendCallMake(callType,
                                                    phoneLine.getNumber(),
                                                    remoteNumber);

            // A pending entry is stored only when the stack returned a transaction id. When the
            // send fails, null is returned and nothing is left waiting for a response.
            if (ret != null) {
                // Remember our call make parameters so that we can correlate the transaction id when we receive
                // the call_make response
                CallMakeWrapper callMakeWrapper = new CallMakeWrapper(phoneLine, callType, remoteName);

                synchronized (mSyncLock) {
                    // Associate this transaction id with our call make wrapper object.
                    mCallMakeTransactionIdToCallMakeWrapper.put(ret.intValue(), callMakeWrapper);
                }
            }
        } finally {
            WtcLog.info(TAG, "-" + signature + "; return " + ret);
        }

        return ret;
    }


    /**
     * Called when the WtcClient recieves a call_make response from the server which contains
     * information about the newly created phone call.
     *
     * @param controlHeader The control header associated with the call make response.
     *
     * @param callInfo The callInfo returned from the server.
     */
    public void onCallMake(WtcpControlHeader controlHeader, WtcpCallInfo callInfo)
    {
        String signature = "onCallMake(..., callInfo=" + callInfo + ")";

        // isOK is computed before the try so the finally block can log the exit at the same level
        // as the entry: info on success, warn on error.
        boolean isOK = callInfo.errorCode.isOK();

        try {
            if (isOK) {
                WtcLog.info(TAG, "+" + signature);
            } else {
                WtcLog.warn(TAG, "+" + signature);
            }

            boolean ret = false;

            // First get our call make info wrapper object
            int transactionId = controlHeader.transactionId;

            CallMakeWrapper callMakeWrapper = null;

            // Now remove the call from our list of outgoing calls
            synchronized (mSyncLock) {
                // Removing the entry, rather than just reading it, lets each transaction id be
                // matched to at most one response. A repeated or unexpected response finds null
                // and takes the error branch below.
                callMakeWrapper = (CallMakeWrapper)mCallMakeTransactionIdToCallMakeWrapper.remove(transactionId);
            }

            if (callMakeWrapper != null) {
                if (isOK) {
                    WtcClientPhoneCall phoneCall = null;

                    // We are successful
                    int callId = callInfo.callId;

                    // Create a new phone call
                    phoneCall = new WtcClientPhoneCall(this, callMakeWrapper, callInfo);

                    // Add the phone call to our run time list of active phone calls
                    synchronized (mSyncLock) {
                        // The call is registered under the server-assigned call id before the
                        // listener runs, so listener code can already look it up by id. An
                        // existing entry with the same id is replaced.
                        mPhoneCalls.put(callId, phoneCall);
                    }

                    if (mListener != null) {
                        // Deliver the phone call object
                        ret = mListener.onCallMake(mClient,
                                                   controlHeader.getOpType(),
                                                   controlHeader.transactionId,
                                                   phoneCall);
                    }
                } else {
                    // We have an error
                    if (mListener != null) {
                        // Deliver the call make error
                        ret = mListener.onCallMakeError(mClient,
                                                        controlHeader.getOpType(),
                                                        controlHeader.transactionId,
                                                        callMakeWrapper.mCallType,
                                                        callMakeWrapper.mPhoneLine,
                                                        callMakeWrapper.mRemoteName,
                                                        callInfo.remoteNumber,
                                                        callInfo.errorCode);
                    }
                }
            } else {
                // This should never happen!
                WtcLog.error(TAG, "mCallMakeTransactionIdToCallMakeInfo.remove(" + transactionId + ") returned null!");
            }

            // This fallback also runs when no wrapper matched the transaction id, or when the
            // listener returned false. In those cases the listener gets the raw WtcpCallInfo,
            // which may carry an error code.
            if (!ret && (mListener != null)) {
                // No one handled the newly created phone call and its probably an error object

                mListener.onCallMake(mClient,
                                     controlHeader.getOpType(),
                                     controlHeader.transactionId,
                                     callInfo);
            }
        } finally {
            if (isOK) {
                WtcLog.info(TAG, "-" + signature);
            } else {
                WtcLog.warn(TAG, "-" + signature);
            }
        }
    }

    /*************************************************************************************/
    /*                          WtcpCallProgress<br>                                     */
    /*************************************************************************************/

    /**
     * Called when the WtcClient recieves a call_progress response from the server which contains
     * information about one of our existing phone calls.
     *
     * @param controlHeader The control header associated with the call progress response.
     *
     * @param callProgress The call progress information as reported by the server.
     */
    public void onCallProgress(WtcpControlHeader controlHeader, WtcpCallProgress callProgress)
    {
        try {
            WtcLog.info(TAG, "+onCallProgress(..., callProgress=" + callProgress + ")");

            boolean ret = false;

            // First get the call id
            int callId = callProgress.callId;

            // Now get our call object
            WtcClientPhoneCall phoneCall = getPhoneCall(callId);

            // The progress value is stored on the call before the switch, even when it is not 1, 2
            // or 3, and even if no event-specific callback is delivered.
            if (phoneCall != null) {
                // Update the phone call
                phoneCall.setCallProgressState(callProgress.progress);

                if (mListener != null) {
                    // Deliver the specific call progress event as well
                    switch (callProgress.progress) {
                        case WtcpConstants.WtcpCallProgressState.PROCEEDING: // proceeding
                            // Deliver the phone call object
                            ret = mListener.onCallProceeding(mClient,
                                                             controlHeader.getOpType(),
                                                             controlHeader.transactionId,
                                                             phoneCall);
                            break;

                        case WtcpConstants.WtcpCallProgressState.RINGING: // ringing
                            // Deliver the phone call object
                            ret = mListener.onCallRinging(mClient,
                                                          controlHeader.getOpType(),
                                                          controlHeader.transactionId,
                                                          phoneCall);
                            break;

                        // Only progress 3 marks a call as the connected call. Values 1 and 2 leave
                        // mPhoneCallConnected unchanged.
                        case WtcpConstants.WtcpCallProgressState.CONNECTED: // connected
                            synchronized (mSyncLock) {
                                mPhoneCallConnected = phoneCall;
                            }

                            // Deliver the phone call object
                            ret = mListener.onCallConnected(mClient,
                                                            controlHeader.getOpType(),
                                                            controlHeader.transactionId,
                                                            phoneCall);
                            break;

                        default:
                            // For an unknown progress value, ret stays false, so the raw
                            // WtcpCallProgress is still delivered below.
                            WtcLog.error(TAG, "onCallProgress: UNKNOWN progress=" + callProgress.progress);
                            break;
                    }
                }
            }

            // The raw event also goes out when the call id is not tracked, for example a call
            // whose offer named an unknown local line.
            if (!ret && (mListener != null)) {
                // No one handled the events already. So, just deliver the raw event.
                mListener.onCallProgress(mClient,
                                         controlHeader.getOpType(),
                                         controlHeader.transactionId,
                                         callProgress);
            }
        } finally {
            WtcLog.info(TAG, "-onCallProgress(..., callProgress=" + callProgress + ")");
        }
    }

    /*************************************************************************************/
    /*                           WtcpCallAnswer<br>                                      */
    /*************************************************************************************/

    /**
     * Called when the WtcClient recieves a call_offer response from the server which contains
     * information about an incoming phone call.
     *
     * @param controlHeader The control header associated with the call offer response.
     *
     * @param callOffer The call offer information as reported by the server.
     */
    protected void onCallOffer(WtcpControlHeader controlHeader, WtcpCallOffer callOffer)
    {
        try {
            boolean ret = false;

            WtcLog.info(TAG, "+onCallOffer(..., callOffer=" + callOffer + ")");

            // First get the call id
            int callId = callOffer.callId;

            WtcClientPhoneCall phoneCall = null;

            // First get the phone line manager
            WtcClientPhoneLineManager phoneLineManager = mClient.getPhoneLineManager();

            if (phoneLineManager != null) {
                // Get the phone line
                String phoneLineNumber = callOffer.toNumber;

                WtcClientPhoneLine phoneLine = phoneLineManager.getPhoneLine(phoneLineNumber);

                // An offer is tracked only when its toNumber matches a local phone line. Otherwise
                // the call is never added to mPhoneCalls, so answer(int), hangup(int), dtmf(int,
                // ...) and pushToTalk(int, ...) return null for its id, and only the raw offer is
                // delivered.
                if (phoneLine != null) {
                    // Now create and map the call offer to a phone call object
                    phoneCall = new WtcClientPhoneCall(this, phoneLine, callOffer);

                    // Add the phone call to our runtime list
                    synchronized (mSyncLock) {
                        mPhoneCalls.put(callId, phoneCall);
                    }
                }
            }

            if ((phoneCall != null) && (mListener != null)) {
                // Deliver the call offer phone call event
                ret = mListener.onCallOffer(mClient,
                                            controlHeader.getOpType(),
                                            controlHeader.transactionId,
                                            phoneCall);
            }

            // This also runs when the phone line manager or the phone line was missing, since ret
            // is then still false.
            if (!ret && (mListener != null)) {
                // No one handled the newly created phone call event. Deliver the raw call offer object.

                mListener.onCallOffer(mClient,
                                      controlHeader.getOpType(),
                                      controlHeader.transactionId,
                                      callOffer);
            }
        } finally {
            WtcLog.info(TAG, "-onCallOffer(..., callOffer=" + callOffer + ")");
        }
    }

    /**
     * Answers the specified call id which must be in the offered state otherwise the answer may fail.
     *
     * @param callId The call id of the phone call to answer.
     *        The call id must be in the offered state.
     *
     * @return the transaction id of the call_answer request.<br>
     *         null If any errors were encountered.
     */
    protected Integer answer(int callId)
    {
        Integer ret = null;

        // Get the phone call based on the call id
        WtcClientPhoneCall phoneCall = getPhoneCall(callId);

        // An untracked call id sends nothing and returns null.
        if (phoneCall != null) {
            // Answer the call
            ret =  answer(phoneCall);
        }

        return ret;
    }

    /**
     * Answers the specified phone call id which must be in the offered state otherwise the answer may fail.
     *
     * @param phoneCall The phone call to answer.
     *        The phone call cannot be null.
     *        The phone call must be in the offered state. Otherwise the server may return an error.
     *
     * @return the transaction id of the call_answer request.<br>
     *         null If any errors were encountered.
     */
    public Integer answer(WtcClientPhoneCall phoneCall)
    {
        Integer ret = null;

        try {
            WtcLog.info(TAG, "+answer(phoneCall=" + phoneCall + ")");
            // The call's state is not checked here, and nothing is recorded for the answer. Any
            // state error comes back from the server in onCallAnswer.
            ret = phoneCall.getStack().sendCallAnswer(phoneCall.getCallId());
        } finally {
            WtcLog.info(TAG, "-answer(phoneCall=" + phoneCall + "); return " + ret);
        }

        return ret;
    }

    /**
     * Called when the WtcClient receives a call_answer response from the server.
     *
     * @param controlHeader The control header associated with the call answer response.
     *
     * @param callAnswer The call info associated with the answer.
     */
    protected void onCallAnswer(WtcpControlHeader controlHeader, WtcpCallAnswer callAnswer)
    {
        String signature = "onCallAnswer(..., callAnswer=" + callAnswer + ")";

        WtcpErrorCode errorCode = callAnswer.errorCode;

        boolean isOK = errorCode.isOK();

        try {
            if (isOK) {
                WtcLog.info(TAG, "+" + signature);
            } else {
                WtcLog.warn(TAG, "+" + signature);
            }

            boolean ret = false;

            // First get the call id
            int callId = callAnswer.callId;

            // Now get our call object
            WtcClientPhoneCall phoneCall = getPhoneCall(callId);

            // A response for an untracked call id skips both callbacks and falls through to the
            // raw delivery below.
            if (phoneCall != null) {
                // A successful answer does not set mPhoneCallConnected. Only a call_progress value
                // of 3 makes a call the connected call.
                if (isOK) {
                    if (mListener != null) {
                        // Deliver the phone call object
                        ret = mListener.onCallAnswered(mClient,
                                                       controlHeader.getOpType(),
                                                       controlHeader.transactionId,
                                                       phoneCall);
                    }
                } else {
                    if (mListener != null) {
                        // Deliver the phone call and the error code to the listener
                        ret = mListener.onCallAnswerError(mClient,
                                                          controlHeader.getOpType(),
                                                          controlHeader.transactionId,
                                                          phoneCall,
                                                          errorCode);
                    }
                }
            }

            if (!ret && (mListener != null)) {
                // No one handled the phone call event. Deliver the raw call answer object.

                mListener.onCallAnswer(mClient,
                                       controlHeader.getOpType(),
                                       controlHeader.transactionId,
                                       callAnswer);
            }
        } finally {
            if (isOK) {
                WtcLog.info(TAG, "-" + signature);
            } else {
                WtcLog.warn(TAG, "-" + signature);
            }
        }
    }

    /*************************************************************************************/
    /*                          WtcpCallHangup<br>                                       */
    /*************************************************************************************/

    /**
     * Hangs up the phone call to the specified call id.
     *
     * @param callId The call id of the phone call to hangup.
     *        The call id can be in any state.
     *
     * @return the transaction id of the call_hangup request.<br>
     *         null If the specified phone call was not found or any errors were encountered.
     */
    public Integer hangup(int callId)
    {
        Integer ret = null;

        // Get the phone call based on the call id
        WtcClientPhoneCall phoneCall = getPhoneCall(callId);

        // An untracked call id sends nothing and returns null. No listener event is raised in that
        // case.
        if (phoneCall != null) {
            // Hangup the call
            ret = hangup(phoneCall);
        }

        return ret;
    }

    /**
     * Hangs up the specified phone call.
     *
     * @param phoneCall The phone call to hangup.
     *        The phone call cannot be null.
     *        The current call state can be in any state.
     *
     * @return the transaction id of the call_hangup request.<br>
     *         -1 If the call_hangup request could not be sent.
     */
    public Integer hangup(WtcClientPhoneCall phoneCall)
    {
        Integer ret = null;

        try {
            WtcLog.info(TAG, "+hangup(phoneCall=" + phoneCall + ")");

            // First get our call id
            int callId = phoneCall.getCallId();

            // Tell the phone call that a hangup is imminent before the request is sent
            phoneCall.onCallHangup();

            // phoneCall.onCallHangup() has already run above, so the call object learns of the
            // hangup even if this send fails.
            ret = phoneCall.getStack().sendCallHangup(callId);

            // The caller and listener get -1 instead of null. The hangup is then treated as done
            // locally even though nothing reached the server.
            if (ret == null) {
                // The request could not be sent; use a placeholder transaction id
                ret = new Integer(-1);
            }

            // Now remove the call from our active phone list regardless of any errors
            onCallHangup(callId);

            // The listener is told now, without waiting for the server response. The op type is
            // the fixed value 1 and the transaction id is ret, which can be the -1 placeholder,
            // because there is no response header yet.
            if (mListener != null) {
                // Deliver the phone call object first
                boolean callHandled = mListener.onCallHangup(mClient,
                                                             WtcpConstants.WtcpOpType.REQUEST,
                                                             ret.intValue(),
                                                             phoneCall);

                if (!callHandled) {
                    // If the phone call was not handled, deliver a raw WtcpCallHangup object.
                    WtcpCallHangup callHangup = new WtcpCallHangup(callId, WtcpErrorCode.OK);

                    mListener.onCallHangup(mClient,
                                           WtcpConstants.WtcpOpType.REQUEST,
                                           ret.intValue(),
                                           callHangup);
                }
            }
        } finally {
            WtcLog.info(TAG, "-hangup(phoneCall=" + phoneCall + "); return " + ret);
        }

        return ret;
    }

    /**
     * Removes the specified call id from the list of active phone calls.
     *
     * @param callId The call id of the phone call to remove.
     *
     * @return the phone call that was removed or null if not found.
     */
    private WtcClientPhoneCall onCallHangup(int callId)
    {
        WtcClientPhoneCall ret = null;

        // Remove the call from our active phone list
        synchronized(mSyncLock) {
            // First get our phone call
            ret = (WtcClientPhoneCall)mPhoneCalls.remove(callId);

            // The map and the connected-call reference change under one lock, so a reader never
            // sees a connected call that is no longer in mPhoneCalls. An unknown or already
            // removed id returns null and changes nothing.
            if ((mPhoneCallConnected != null) && (mPhoneCallConnected.getCallId() == callId)) {
                mPhoneCallConnected = null;
            }
        }

        return ret;
    }

    /**
     * Called when the WtcClient receives a call_hangup response from the server.
     *
     * @param controlHeader The control header associated with the call hangup response.
     *
     * @param callHangup The call info associated with the hangup response.
     */
    protected void onCallHangup(WtcpControlHeader controlHeader, WtcpCallHangup callHangup)
    {
        String signature = "onCallHangup(..., callHangup=" + callHangup + ")";

        WtcpErrorCode errorCode = callHangup.errorCode;

        boolean isOK = errorCode.isOK();

        try {
            if (isOK) {
                WtcLog.info(TAG, "+" + signature);
            } else {
                WtcLog.warn(TAG, "+" + signature);
            }

            // First get the call id
            int callId = callHangup.callId;

            // Now remove the call from our active phone list
            WtcClientPhoneCall phoneCall = onCallHangup(callId);

            // Only unsolicited hangups reach the listener here. For a hangup this client
            // requested, hangup(WtcClientPhoneCall) has already told the call object and delivered
            // the listener event, so the response only removes the call. That removal is a no-op
            // because the call is already gone.
            if (controlHeader.isUnsolicited()) {
                boolean ret = false;

                if (phoneCall != null) {
                    // The call object is told of the hangup only for unsolicited hangups. For our
                    // own hangups, hangup(WtcClientPhoneCall) told it before sending.
                    phoneCall.onCallHangup();

                    if (mListener != null) {
                        // Deliver the phone call object first
                        ret = mListener.onCallHangup(mClient,
                                                     controlHeader.getOpType(),
                                                     controlHeader.transactionId,
                                                     phoneCall);
                    }
                }

                // This runs when the hung-up call id was not tracked, or when the listener
                // declined the call object.
                if (!ret && (mListener != null)) {
                    // The phone call was not delivered, so deliver a raw WtcpCallHangup object.
                    // This shouldn't happen, but is technically possible
                    mListener.onCallHangup(mClient,
                                           controlHeader.getOpType(),
                                           controlHeader.transactionId,
                                           callHangup);
                }
            }
        } finally {
            if (isOK) {
                WtcLog.info(TAG, "-" + signature);
            } else {
                WtcLog.warn(TAG, "-" + signature);
            }
        }
    }

    /*************************************************************************************/
    /*                          WtcpCallDtmf<br>                                         */
    /*************************************************************************************/

    /** Used when sending a DTMF string to the server. */
    protected static class CallDtmfWrapper
    {
        /** The phone call. This field is immutable. */
        public final WtcClientPhoneCall mPhoneCall;

        /** The digits sent to the server. This field is immutable. */
        public final String mDigits;

        /**
         * Holds what was sent with a call_dtmf request, so the response can be reported with the
         * call and the digits.
         */
        public CallDtmfWrapper(WtcClientPhoneCall phoneCall, String digits)
        {
            mPhoneCall = phoneCall;
            mDigits = digits;
        }
    }


    /** Contains a map of call_dtmf transaction ids to call dtmf wrapper. Used to correlate a sent DTMF string with a transaction id. */
    private final WtcIntegerObjectMapPlatform mCallDtmfTransactionIdToCallDtmfWrapper = new WtcIntegerObjectMapPlatform();


    /**
     * Sends the specified DTMF string to the specified phone call.
     *
     * @param callId The call id to send the dtmf string to.
     *
     * @param digits The dtmf string to send.
     *        The digits cannot be null or empty.
     *
     * @return the transaction id of the call_dtmf request.<br>
     *         null If the specified phone call was not found or any errors were encountered.
     */
    public Integer dtmf(int callId, String digits)
    {
        Integer ret = null;

        // Get the phone call based on the call id
        WtcClientPhoneCall phoneCall = getPhoneCall(callId);

        if (phoneCall != null) {
            // Call dtmf for the specified phone call
            ret = dtmf(phoneCall, digits);
        }

        return ret;
    }

    /**
     * Sends the specified DTMF string to the specified phone call.
     *
     * @param phoneCall The phone call to send the dtmf string to.
     *        The phone call cannot be null.
     *
     * @param digits The dtmf string to send.
     *        The digits cannot be null or empty.
     *
     * @return the transaction id of the call_dtmf request.<br>
     *         null If any errors were encountered.
     */
    public Integer dtmf(WtcClientPhoneCall phoneCall, String digits)
    {
        Integer ret = null;

        try {
            WtcLog.info(TAG, "+dtmf(phoneCall=" + phoneCall + ", digits=" + WtcString.quote(digits) + ")");

            // Send the DTMF string
            ret = phoneCall.getStack().sendCallDtmf(phoneCall.getCallId(), digits);

            // As with call_make, a pending entry exists only for a request that was actually sent.
            // onCallDtmf(WtcpControlHeader, WtcpErrorCode) consumes it by transaction id.
            if (ret != null) {
                CallDtmfWrapper callDtmfWrapper = new CallDtmfWrapper(phoneCall, digits);

                synchronized (mSyncLock) {
                    // Associate this transaction id with our call dtmf wrapper object.
                    mCallDtmfTransactionIdToCallDtmfWrapper.put(ret.intValue(), callDtmfWrapper);
                }
            }
        } finally {
            WtcLog.info(TAG, "-dtmf(phoneCall=" + phoneCall + ", digits=" + WtcString.quote(digits) + "); return " + ret);
        }

        return ret;
    }

    protected void onCallDtmf(WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
    {
        String signature = "onCallDtmf(..., errorCode=" + errorCode + ")";

        boolean isOK = errorCode.isOK();

        try {
            if (isOK) {
                WtcLog.info(TAG, "+" + signature);
            } else {
                WtcLog.warn(TAG, "+" + signature);
            }

            boolean ret = false;

            // First get our call dtmf wrapper object
            int transactionId = controlHeader.transactionId;

            CallDtmfWrapper callDtmfWrapper = null;

            // Now remove the request from our list of pending DTMF requests
            synchronized (mSyncLock) {
                // Removing the entry lets each DTMF response be matched only once. Pending DTMF
                // entries are dropped only here or by clear().
                callDtmfWrapper = (CallDtmfWrapper)mCallDtmfTransactionIdToCallDtmfWrapper.remove(transactionId);
            }

            if (callDtmfWrapper != null) {
                if (mListener != null) {
                    ret = mListener.onCallDtmf(mClient,
                                               controlHeader.getOpType(),
                                               controlHeader.transactionId,
                                               callDtmfWrapper.mPhoneCall,
                                               callDtmfWrapper.mDigits,
                                               errorCode);
                }
            } else {
                // This should never happen!
                WtcLog.error(TAG, "mCallDtmfTransactionIdToCallDtmfInfo.remove(" + transactionId + ") returned null!");
            }

            // When no pending request matches, the listener still receives the bare error code,
            // without the call or digits.
            if (!ret && (mListener != null)) {
                // No one handled the DTMF response. Deliver the raw error code.
                mListener.onCallDtmf(mClient,
                                     controlHeader.getOpType(),
                                     controlHeader.transactionId,
                                     errorCode);
            }
        } finally {
            if (isOK) {
                WtcLog.info(TAG, "-" + signature);
            } else {
                WtcLog.warn(TAG, "-" + signature);
            }
        }
    }

    /**
     * Handles digits reported by the server for a call. This is separate from responses to our own
     * DTMF requests, which are matched by transaction id instead.
     */
    protected void onCallDtmf(WtcpControlHeader controlHeader, WtcpCallDtmf callDtmf)
    {
        try {
            boolean ret = false;

            WtcLog.info(TAG, "+onCallDtmf(..., callDtmf=" + callDtmf + ")");

            // First get the call id
            int callId = callDtmf.callId;

            // Now get our call object
            WtcClientPhoneCall phoneCall = getPhoneCall(callId);

            if (phoneCall != null) {
                // The call object handles the digits before the listener sees them.
                phoneCall.onCallDtmf(controlHeader, callDtmf);

                if (mListener != null) {
                    // Deliver the call dtmf phone call event
                    ret = mListener.onCallDtmf(mClient,
                                               controlHeader.getOpType(),
                                               controlHeader.transactionId,
                                               phoneCall,
                                               callDtmf.digits);
                }
            }

            if (!ret && (mListener != null)) {
                // No one handled the phone call event. Deliver the raw call dtmf object.

                mListener.onCallDtmf(mClient,
                                     controlHeader.getOpType(),
                                     controlHeader.transactionId,
                                     callDtmf);
            }
        } finally {
            WtcLog.info(TAG, "-onCallDtmf(..., callDtmf=" + callDtmf + ")");
        }
    }

    /*************************************************************************************/
    /*                          WtcpCallPushToTalk<br>                                   */
    /*************************************************************************************/

    /**
     * Starts or stops push to talk functionality on the specified call id depending on the
     * ON / OFF values of on.
     *
     * @param callId The call id of the phone call to start/stop push to talk.
     *
     * @param on Whether to start the push to talk if true or stop push to talk if false.
     *
     * @return the transaction id of the call_push_to_talk request.<br>
     *         null If any errors were encountered.
     */
    public Integer pushToTalk(int callId, boolean on)
    {
        Integer ret = null;

        // Get the phone call based on the call id
        WtcClientPhoneCall phoneCall = getPhoneCall(callId);

        if (phoneCall != null) {
            // Start push to talk for the specified phone call
            ret = pushToTalk(phoneCall, on);
        }

        return ret;
    }

    /**
     * Starts or stops push to talk functionality on the specified phone call depending on the
     * ON / OFF values of on.
     *
     * @param phoneCall The phone call to start/stop push to talk.
     *        The phone call cannot be null.
     *
     * @param on Whether to start the push to talk if true or stop push to talk if false.
     *
     * @return the transaction id of the call_push_to_talk request.<br>
     *         null If any errors were encountered.
     */
    public Integer pushToTalk(WtcClientPhoneCall phoneCall, boolean on)
    {
        Integer ret = null;

        try {
            // The talk state becomes 1 only when on is true and the request was sent. Every other
            // case sets 0, including on=true with a failed send, and on=false whether or not the
            // send worked.
            WtcLog.info(TAG, "+pushToTalk(phoneCall=" + phoneCall + ", on=" + on + ")");

            // Start or stop push to talk for the specified phone call
            ret = phoneCall.getStack().sendCallPushToTalk(phoneCall.getCallId(), on);

            // Set the sending talk state for the call
            if ((ret != null) && on) {
                // Push to talk is starting
                phoneCall.setCallTalkState(WtcClientPhoneCall.CallTalkState.ONING);
            } else {
                // Push to talk is stopped
                phoneCall.setCallTalkState(WtcClientPhoneCall.CallTalkState.OFF);
            }
        } finally {
            WtcLog.info(TAG, "-pushToTalk(phoneCall=" + phoneCall + ", on=" + on + "); return " + ret);
        }

        return ret;
    }

    /**
     * Called when the client receives a call_push_to_talk_on event.
     *
     * @param controlHeader The control header associated with the push to talk on response.
     *
     * @param callId The call id associated with push to talk on.
     *
     * @param errorCode The error code associated with the push to talk.
     */
    protected boolean onCallPushToTalkOn(WtcpControlHeader controlHeader,
                                         WtcInt32 callId,
                                         WtcpErrorCode errorCode)
    {
        // Unlike the other handlers, this does not fall back to a raw event after the phone call
        // event. The listener's result is returned, and the caller decides what to do when nothing
        // handled it.
        boolean ret = false;

        String signature = "onCallPushToTalkOn(..., callId=" + callId + ", errorCode=" + errorCode + ")";

        boolean isOK = errorCode.isOK();

        try {
            if (isOK) {
                WtcLog.info(TAG, "+" + signature);
            } else {
                WtcLog.warn(TAG, "+" + signature);
            }

            // Now get our phone call object
            WtcClientPhoneCall phoneCall = getPhoneCall(callId.value);

            // State 2 is set only after the server confirms push to talk on. Any error code drops
            // the state back to 0.
            if (phoneCall != null) {
                // Update the phone call: talking on success, not talking otherwise
                phoneCall.setCallTalkState(errorCode.isOK() ? WtcClientPhoneCall.CallTalkState.ON : WtcClientPhoneCall.CallTalkState.OFF);

                if (mListener != null) {
                    ret = mListener.onCallPushToTalkOn(mClient,
                                                       controlHeader.getOpType(),
                                                       controlHeader.transactionId,
                                                       phoneCall,
                                                       errorCode);
                }
            } else {
                // An untracked call id is still reported, with the raw WtcInt32 call id in place
                // of a call object.
                WtcLog.warn(TAG, "onCallPushToTalkOn: getPhoneCall(" + callId.value + ") returned null!");

                if (mListener != null) {
                    // Deliver the raw values in the event
                    ret = mListener.onCallPushToTalkOn(mClient,
                                                       controlHeader.getOpType(),
                                                       controlHeader.transactionId,
                                                       callId,
                                                       errorCode);
                }
            }
        } finally {
            if (isOK) {
                WtcLog.info(TAG, "-" + signature);
            } else {
                WtcLog.warn(TAG, "-" + signature);
            }
        }

        // true only if the listener handled one of the two event forms.
        return ret;
    }

    /**
     * Called when the WtcClient receives a push to talk off response from the server.
     *
     * @param controlHeader The control header associated with the push to talk off response.
     *
     * @param callId The call id associated with push to talk off.
     *
     * @param errorCode The error code associated with the push to talk off.
     */
    protected boolean onCallPushToTalkOff(WtcpControlHeader controlHeader,
                                          WtcInt32 callId,
                                          WtcpErrorCode errorCode)
    {
        // Same delivery rules as onCallPushToTalkOn: the listener result is returned and no raw
        // fallback is sent here.
        boolean ret = false;

        String signature = "onCallPushToTalkOff(..., callId=" + callId + ", errorCode=" + errorCode + ")";

        boolean isOK = errorCode.isOK();

        try {
            if (isOK) {
                WtcLog.info(TAG, "+" + signature);
            } else {
                WtcLog.warn(TAG, "+" + signature);
            }

            // Now get our phone call object
            WtcClientPhoneCall phoneCall = getPhoneCall(callId.value);

            // The talk state is cleared regardless of the error code in the response.
            if (phoneCall != null) {
                // Update the phone call
                phoneCall.setCallTalkState(WtcClientPhoneCall.CallTalkState.OFF);

                if (mListener != null) {
                    ret = mListener.onCallPushToTalkOff(mClient,
                                                        controlHeader.getOpType(),
                                                        controlHeader.transactionId,
                                                        phoneCall,
                                                        errorCode);
                }
            } else {
                // An untracked call id is still reported, with the raw WtcInt32 call id in place
                // of a call object.
                WtcLog.warn(TAG, "onCallPushToTalkOff: getPhoneCall(" + callId.value + ") returned null!");

                if (mListener != null) {
                    // Deliver the raw values in the event
                    ret = mListener.onCallPushToTalkOff(mClient,
                                                        controlHeader.getOpType(),
                                                        controlHeader.transactionId,
                                                        callId,
                                                        errorCode);
                }
            }
        } finally {
            if (isOK) {
                WtcLog.info(TAG, "-" + signature);
            } else {
                WtcLog.warn(TAG, "-" + signature);
            }
        }

        return ret;
    }

    /*************************************************************************************/
    /*                           Inner classes<br>                                       */
    /*************************************************************************************/

    /**
     * Contains information associated with a call_make request that is sent to the
     * server. This information is used to correlate the response.
     */
    protected static class CallMakeWrapper
    {
        /** The local phone line that originated the call. This field is immutable. */
        public final WtcClientPhoneLine mPhoneLine;

        /** The call type. This field is immutable. */
        public final byte mCallType;

        /** The remote name of the person we are attempting to call. This field is immutable. */
        public final String mRemoteName;

        /**
         * Holds what the call_make request knew before the server assigned a call id. On success
         * it is passed to the new WtcClientPhoneCall, and on error its fields fill in the error
         * event.
         */
        public CallMakeWrapper(WtcClientPhoneLine phoneLine, byte callType, String remoteName)
        {
            mPhoneLine = phoneLine;
            mCallType = callType;
            mRemoteName = remoteName;
        }
    }
}
