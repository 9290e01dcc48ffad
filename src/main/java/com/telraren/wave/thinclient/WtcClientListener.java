/*
 * Declares the full set of callbacks a WtcClient user supplies to learn about connection, session,
 * credential, channel, endpoint, ping, phone line, call and address book events. Every method is
 * abstract and protected, so a concrete listener must implement all of them, and they are
 * reachable only from subclasses and from code in this package. Each callback receives the
 * WtcClient first, and most then take an opType and an int that is a transaction id, an event id
 * or a change counter, depending on the callback. Several call events, such as make, offer and
 * hangup, come in overloaded pairs: one takes a WtcClientPhoneCall and returns boolean, the other
 * takes the raw protocol record and returns void.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * It has no fields and no concrete methods, so it keeps no state between callbacks, and any state
 * lives in the subclass.
 */
public abstract class WtcClientListener {
    /**
     * Unlike most callbacks it takes no opType or id; the exception and the statistics object
     * arrive together with the remote address.
     */
    protected abstract void onDisconnected(
            WtcClient wtcClient, WtcInetSocketAddressPlatform remoteAddress, Exception ex,
            WtcConnectionStatistics connectionStatistics);

    protected abstract void onProxyLocating(WtcClient wtcClient, WtcUri wtcUri);

    /**
     * Receives an array of candidates, while onProxyConnected below receives a single WtcProxyInfo
     * plus a socket address.
     */
    protected abstract void onProxyLocated(WtcClient wtcClient, WtcProxyInfo[] proxies);

    protected abstract void onProxyConnecting(
            WtcClient wtcClient, WtcInetSocketAddressPlatform inetSocketAddress);

    protected abstract void onProxyConnected(
            WtcClient wtcClient, WtcProxyInfo proxy, WtcInetSocketAddressPlatform inetSocketAddress);

    /**
     * Both the securing and secured callbacks take only kexSize beyond the client, with no opType
     * or id.
     */
    protected abstract void onProxySecuring(WtcClient wtcClient, int kexSize);

    protected abstract void onProxySecured(WtcClient wtcClient, int kexSize);

    /**
     * Gets the parsed media header and the body length as an int but no body bytes, so a handler
     * can act only on the header and the length.
     */
    protected abstract void onMessageReceivedMedia(
            WtcClient wtcClient, WtcpMediaHeader mediaHeader, int bodyLength);

    /**
     * Resume reports its error and session id in one callback, whereas open has separate success
     * and error callbacks below.
     */
    protected abstract void onSessionResume(
            WtcClient wtcClient, int opType, int transactionId, WtcpErrorCode error,
            String sessionId);

    protected abstract void onSessionOpen(
            WtcClient wtcClient, int opType, int transactionId, String sessionId,
            WtcInt32 serverTime, WtcVersionString proxyVersion);

    protected abstract void onSessionOpenError(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    protected abstract void onSessionClose(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    /**
     * profileIndex is a byte, so it holds only -128 to 127; onSetCredentialsError also receives a
     * WtcpProfileInfoList alongside its error.
     */
    protected abstract void onSetCredentials(
            WtcClient wtcClient, int opType, int transactionId, String localEndpointId,
            byte profileIndex, WtcpProfileInfoList profileInfoList,
            WtcpChannelInfoList channelInfoList,
            WtcpStringList phoneLines);

    protected abstract void onSetCredentialsError(
            WtcClient wtcClient, int opType, int transactionId, WtcpErrorCode error,
            WtcpProfileInfoList profileList);

    /**
     * transactionOrEventId holds either a transaction id or an event id, and opType says which.
     * Check opType before matching the value against a pending request.
     */
    protected abstract void onChannelChange(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            boolean reconnect, int change, int channelId);

    /**
     * This overload returns a boolean and takes a WtcpChannelActivity. The void overload below
     * takes the channel flags and an endpoint list instead. The two share a name, so changing
     * either parameter list can silently redirect existing calls to the other.
     */
    protected abstract boolean onChannelActivity(
            WtcClient wtcClient, int opType, int transactionId, WtcClientChannel channel,
            WtcpChannelActivity channelActivity);

    protected abstract void onChannelActivity(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientChannel channel, int channelFlags,
            WtcpEndpointInfoList channelActivityEndpointInfoList);

    protected abstract void onChannelActivityError(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    /**
     * Activation carries no error code while deactivation does; the same split holds for mute on
     * and off and for the phone line activated and deactivated callbacks.
     */
    protected abstract void onChannelActivated(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientChannel channel);

    protected abstract void onChannelDeactivated(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientChannel channel, WtcpErrorCode error);

    protected abstract void onChannelMuteOn(
            WtcClient wtcClient, int opType, int transactionId,
            WtcClientChannel channel);

    protected abstract void onChannelMuteOff(
            WtcClient wtcClient, int opType, int transactionId,
            WtcClientChannel channel, WtcpErrorCode errorCode);

    /**
     * Here the third int is talkerChangeCounter rather than a transaction id, and the same holds
     * for onChannelTalkStopped.
     */
    protected abstract void onChannelTalkStarted(
            WtcClient wtcClient, int opType, int talkerChangeCounter,
            WtcClientChannel channel);

    protected abstract void onChannelTalkStopped(
            WtcClient wtcClient, int opType, int talkerChangeCounter,
            WtcClientChannel channel, WtcpErrorCode error);

    protected abstract void onChannelPropertiesGet(
            WtcClient wtcClient, int opType, int transactionId, WtcClientChannel channel,
            WtcpKeyValueList channelProperties);

    protected abstract void onChannelPropertiesGetError(
            WtcClient wtcClient, int opType, int transactionId, WtcClientChannel channel,
            WtcpErrorCode error);

    /**
     * Set results for channels and endpoints arrive through one callback carrying an error code,
     * while the matching get requests have separate success and error callbacks.
     */
    protected abstract void onChannelPropertiesSet(
            WtcClient wtcClient, int opType, int transactionId, WtcClientChannel channel,
            WtcpErrorCode error);

    /**
     * pageNumber and numberOfPages are Java shorts, so they only hold values from -32768 to 32767.
     */
    protected abstract void onEndpointLookup(
            WtcClient wtcClient, int opType, int transactionId, int channelId,
            short pageNumber, short numberOfPages,
            WtcpEndpointInfoList lookupResult);

    protected abstract void onEndpointLookupError(
            WtcClient wtcClient, int opType, int transactionId, int channelId,
            WtcpErrorCode error);

    protected abstract void onEndpointPropertiesGet(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpEndpointProperties endpointProperties);

    protected abstract void onEndpointPropertiesGetError(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    protected abstract void onEndpointPropertiesSet(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    protected abstract void onEndpointPropertyFilterSet(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    /**
     * This is the only callback that returns a short, the same type as lastPingRequestTxId.
     * Its result is handed back to the code that invokes it.
     */
    protected abstract short onPingRequestRxTimeout(
            WtcClient wtcClient, long timeoutMs, long elapsedMs,
            short lastPingRequestTxId);

    /**
     * pingId has the same short type as lastPingRequestTxId in onPingRequestRxTimeout.
     */
    protected abstract void onPing(
            WtcClient wtcClient, int opType, int transactionId,
            short pingId);

    /**
     * Phone line activating, activated and deactivated return boolean, while set-active and status
     * return void.
     */
    protected abstract boolean onPhoneLineActivating(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneLine phoneLine, WtcpErrorCode error);

    protected abstract void onPhoneLineSetActive(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    protected abstract boolean onPhoneLineActivated(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneLine phoneLine);

    protected abstract boolean onPhoneLineDeactivated(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneLine phoneLine, WtcpErrorCode error);

    protected abstract void onPhoneLineStatus(
            WtcClient wtcClient, int opType, int transactionId, String number,
            WtcpErrorCode error);

    /**
     * The overload is chosen by the static type of the fourth argument: a WtcClientPhoneCall here,
     * or a WtcpCallInfo in the void overload further down.
     */
    protected abstract boolean onCallMake(
            WtcClient wtcClient, int opType, int transactionId,
            WtcClientPhoneCall phoneCall);

    /**
     * Takes the call type, line, remote name and number as separate values rather than a
     * WtcClientPhoneCall; callType is a byte, the same type WtcClientPhoneCall keeps for its call
     * type.
     */
    protected abstract boolean onCallMakeError(
            WtcClient wtcClient, int opType, int transactionId,
            byte callType, WtcClientPhoneLine phoneLine, String remoteName, String remoteNumber,
            WtcpErrorCode error);

    protected abstract void onCallMake(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpCallInfo callInfo);

    protected abstract boolean onCallProceeding(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneCall phoneCall);

    protected abstract boolean onCallRinging(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneCall phoneCall);

    protected abstract boolean onCallConnected(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneCall phoneCall);

    /**
     * This callback and the offer, answer, hangup and dtmf overloads that take a protocol record
     * pass callChangeCounter in the third position instead of a transaction id.
     */
    protected abstract void onCallProgress(
            WtcClient wtcClient, int opType, int callChangeCounter,
            WtcpCallProgress callProgress);

    protected abstract boolean onCallOffer(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneCall phoneCall);

    protected abstract void onCallOffer(
            WtcClient wtcClient, int opType, int callChangeCounter,
            WtcpCallOffer callOffer);

    protected abstract boolean onCallAnswered(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneCall phoneCall);

    protected abstract boolean onCallAnswerError(
            WtcClient wtcClient, int opType, int transactionId,
            WtcClientPhoneCall phoneCall, WtcpErrorCode error);

    protected abstract void onCallAnswer(
            WtcClient wtcClient, int opType, int callChangeCounter,
            WtcpCallAnswer callAnswer);

    protected abstract boolean onCallHangup(
            WtcClient wtcClient, int opType, int transactionOrEventId,
            WtcClientPhoneCall phoneCall);

    protected abstract void onCallHangup(
            WtcClient wtcClient, int opType, int callChangeCounter,
            WtcpCallHangup callHangup);

    /**
     * Four overloads share this name. The two boolean ones differ only by the trailing
     * WtcpErrorCode, and the two void ones differ by whether the fourth argument is a
     * WtcpErrorCode or a WtcpCallDtmf, so changing any one parameter list can move existing calls
     * to another overload.
     */
    protected abstract boolean onCallDtmf(
            WtcClient wtcClient, int opType, int transactionId,
            WtcClientPhoneCall phoneCall, String dtmfDigits, WtcpErrorCode error);

    protected abstract void onCallDtmf(
            WtcClient wtcClient, int opType, int transactionId,
            WtcpErrorCode error);

    protected abstract boolean onCallDtmf(
            WtcClient wtcClient, int opType, int callChangeCounter,
            WtcClientPhoneCall phoneCall, String dtmfDigits);

    protected abstract void onCallDtmf(
            WtcClient wtcClient, int opType, int callChangeCounter,
            WtcpCallDtmf callDtmf);

    protected abstract boolean onCallPushToTalkOn(
            WtcClient wtcClient, int opType, int transactionId,
            WtcClientPhoneCall phoneCall, WtcpErrorCode error);

    /**
     * Both push-to-talk-on overloads return boolean; this one identifies the call by a WtcInt32 id
     * instead of a WtcClientPhoneCall, and the off pair has the same split.
     */
    protected abstract boolean onCallPushToTalkOn(
            WtcClient wtcClient, int opType, int transactionId,
            WtcInt32 callId, WtcpErrorCode error);

    protected abstract boolean onCallPushToTalkOff(
            WtcClient wtcClient, int opType, int transactionId,
            WtcClientPhoneCall phoneCall, WtcpErrorCode error);

    protected abstract boolean onCallPushToTalkOff(
            WtcClient wtcClient, int opType, int transactionId,
            WtcInt32 callId, WtcpErrorCode error);

    /**
     * Success and failure share this callback: the error and addressBookInfoList arrive together
     * with a WtcInt16 version.
     */
    protected abstract void onAddressBook(
            WtcClient wtcClient, int opType, int transactionId, WtcInt16 version,
            WtcpErrorCode error, WtcpAddressBookInfoList addressBookInfoList);
}
