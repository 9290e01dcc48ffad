package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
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

/* 
 * Passes events from the protocol stack to the upper frontends.
 *
 * Events provide the message headers rather than the messages themselves;
 * further data is available from the WtcStack passed into each event.
 */

public abstract class WtcStackListener
{
	//
	// proxy callbacks
	//
	
	/*
	 * The stack has been disconnected from the proxy.
	 */
	protected abstract void onDisconnected(WtcStack stack, WtcInetSocketAddressPlatform proxy, Exception e, WtcConnectionStatistics stats);

	/**
	 * locator is the uri the proxies are being looked up through.
	 */
	protected abstract void onProxyLocating(WtcStack stack, WtcUri locator);
	
	/*
	 * Proxies have been located through the locator.
	 */
	protected abstract void onProxyLocated(WtcStack stack, WtcProxyInfo[] proxies);
	
	/**
	 * proxy is the address a connection is being attempted to.
	 */
	protected abstract void onProxyConnecting(WtcStack stack, WtcInetSocketAddressPlatform proxy);
	
	/*
	 * The stack is now connected to the proxy.
	 * This doesn't mean its the proxy is secured, or the user is logged in.
	 */
	protected abstract void onProxyConnected(WtcStack stack, WtcProxyInfo proxyInfo, WtcInetSocketAddressPlatform proxyAddress);
	
	//
	// encryption callbacks
	//
	/*
	 * The connection to the remote host (proxy) is being secured.
	 */
	protected abstract void onProxySecuring(WtcStack stack, int keySize);
	
	// the connection to the remote host (proxy) is secured
	protected abstract void onProxySecured(WtcStack stack, int keySize);
	
	//
	// media callbacks
	//
	// A media message has been received from the proxy
	protected abstract void onMessageReceivedMedia(WtcStack stack, WtcpMediaHeader mediaHeader, int packetSize);
	
	//
	// session control callbacks
	//
	protected abstract void onSessionResume(WtcStack stack, WtcpControlHeader resumeHeader, WtcpErrorCode errorCode, String clientAddress);
	/**
	 * Many replies come as a pair of overloads: one with the reply's data and one with only a
	 * WtcpErrorCode. Both must be implemented, and the stack decides which one is called.
	 */
	protected abstract void onSessionOpen(WtcStack stack, WtcpControlHeader openHeader, String sessionId, WtcInt32 serverTime, WtcVersionString serverVersion);
	protected abstract void onSessionOpen(WtcStack stack, WtcpControlHeader openHeader, WtcpErrorCode errorCode);
	protected abstract void onSessionClose(WtcStack stack, WtcpControlHeader closeHeader, WtcpErrorCode errorCode);
	
	//
	// credentials callback
	//
	protected abstract void onSetCredentials(WtcStack stack, WtcpControlHeader scHeader, String localEndpointId, byte profileIndex, WtcpProfileInfoList profileList, WtcpChannelInfoList channelList, WtcpStringList phoneLines);
	/**
	 * In this error overload, profileList is still passed alongside the error code.
	 */
	protected abstract void onSetCredentials(WtcStack stack, WtcpControlHeader scHeader, WtcpErrorCode errorCode, WtcpProfileInfoList profileList);
	
	//
	// channel control callbacks
	//
	protected abstract void onChannelSetActive(WtcStack stack, WtcpControlHeader scHeader, WtcpChannelIdErrorDictionary channelIdErrorDictionary);
	
	/**
	 * This name is capitalised unlike every other callback. A subclass must override it under
	 * exactly this name, or it will not compile.
	 */
	protected abstract void OnChannelChange(WtcStack stack, WtcpControlHeader cccHeader, boolean reconnect, int change, int channelId);

	/**
	 * channelId is passed in both overloads, so a reply can be tied to its channel either way.
	 */
	protected abstract void onChannelPropertiesGet(WtcStack stack, WtcpControlHeader cpgHeader, int channelId, WtcpKeyValueList properties);
	protected abstract void onChannelPropertiesGet(WtcStack stack, WtcpControlHeader cpgHeader, int channelId, WtcpErrorCode errorCode);
	protected abstract void onChannelPropertiesSet(WtcStack stack, WtcpControlHeader cpsHeader, int channelId, WtcpErrorCode errorCode);

	/**
	 * This follows the same data-or-error overload pair as the callbacks above.
	 */
	protected abstract void onChannelActivity(WtcStack stack, WtcpControlHeader cpaHeader, WtcpChannelActivity channelActivity);	
	protected abstract void onChannelActivity(WtcStack stack, WtcpControlHeader cpaHeader, WtcpErrorCode errorCode);

	//
	// endpoint lookup callbacks
	//
	protected abstract void onEndpointLookup(WtcStack stack, WtcpControlHeader elHeader, int channelId, short pageNumber, short numberOfPages, WtcpEndpointInfoList endpointInfoList);
	/**
	 * channelId is passed in both overloads of onEndpointLookup.
	 */
	protected abstract void onEndpointLookup(WtcStack stack, WtcpControlHeader elHeader, int channelId, WtcpErrorCode errorCode);
	
	//
	// endpoint properties callbacks
	//

	protected abstract void onEndpointPropertiesGet(WtcStack stack, WtcpControlHeader eepHeader, WtcpEndpointProperties endpointProperties);
	protected abstract void onEndpointPropertiesGet(WtcStack stack, WtcpControlHeader eepHeader, WtcpErrorCode errorCode);
	
	protected abstract void onEndpointPropertiesSet(WtcStack stack, WtcpControlHeader epsHeader, WtcpErrorCode errorCode);
	protected abstract void onEndpointPropertyFilterSet(WtcStack stack, WtcpControlHeader epfsHeader, WtcpErrorCode errorCode);
	
	
	/**
	 * Like onChannelSetActive, these report results through a WtcpChannelIdErrorDictionary rather
	 * than a single error code.
	 */
	protected abstract void onChannelMute(WtcStack stack, WtcpControlHeader cmHeader, WtcpChannelIdErrorDictionary channelIdErrorDictionary);
	protected abstract void onChannelPushToTalk(WtcStack stack, WtcpControlHeader cptHeader, WtcpChannelIdErrorDictionary channelIdErrorDictionary);

	//
	// ping callbacks
	//
	// return the next ping id
	protected abstract short onPingRequestRxTimeout(WtcStack stack, long expectedMs, long actualMs, short currentPingId);
	
	/**
	 * pingId is a short, the same type that onPingRequestRxTimeout returns.
	 */
	protected abstract void onPing(WtcStack stack, WtcpControlHeader pingHeader, short pingId);

	
	//
	// phone line/call callbacks
	//
	protected abstract void onPhoneLinesSetActive(WtcStack stack, WtcpControlHeader sphHeader, WtcpErrorCode errorCode);
	/**
	 * phoneLine and gphErrorCode arrive together in a single callback.
	 */
	protected abstract void onPhoneLineStatus(WtcStack stack, WtcpControlHeader gphHeader, String phoneLine, WtcpErrorCode gphErrorCode);
	
	/**
	 * The call callbacks below have no separate error overload; each gets one typed payload.
	 */
	protected abstract void onCallMake(WtcStack stack, WtcpControlHeader mcHeader, WtcpCallInfo callInfo);
	protected abstract void onCallProgress(WtcStack stack, WtcpControlHeader cpHeader, WtcpCallProgress callProgress);
	protected abstract void onCallHangup(WtcStack stack, WtcpControlHeader chHeader, WtcpCallHangup callHangup);
	protected abstract void onCallOffer(WtcStack stack, WtcpControlHeader coHeader, WtcpCallOffer callOffer);
	protected abstract void onCallAnswer(WtcStack stack, WtcpControlHeader caHeader, WtcpCallAnswer callAnswer);
	/**
	 * DTMF has three overloads: header only, with an error code, or with a WtcpCallDtmf. All three
	 * must be implemented.
	 */
	protected abstract void onCallDtmf(WtcStack stack, WtcpControlHeader cdHeader);
	protected abstract void onCallDtmf(WtcStack stack, WtcpControlHeader cdHeader, WtcpErrorCode errorCode);
	protected abstract void onCallDtmf(WtcStack stack, WtcpControlHeader cdHeader, WtcpCallDtmf callDtmf);
	
	/**
	 * Both push-to-talk callbacks carry the raw WtcInt32 call id next to the WtcpErrorCode.
	 */
	protected abstract void onCallPushToTalkOn(WtcStack stack, WtcpControlHeader cptHeader, WtcInt32 callId, WtcpErrorCode errorCode);
	protected abstract void onCallPushToTalkOff(WtcStack stack, WtcpControlHeader cptHeader, WtcInt32 callId, WtcpErrorCode errorCode);
	
	/**
	 * The error code and the list arrive in one callback instead of overloads.
	 */
	protected abstract void onAddressBook(WtcStack stack, WtcpControlHeader abHeader, WtcInt16 version, WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList);
}
