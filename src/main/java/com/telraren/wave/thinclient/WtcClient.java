/*
 * Keeps one WtcStack connection at a time and turns its callbacks into calls on a single
 * WtcClientListener, while the channel, phone line and phone call managers handle their own
 * events. connect checks its arguments, ends any earlier connection, installs the chosen audio
 * codec on the microphone and speaker, and starts a new stack. Once the stack reports the link
 * secured, this client sends SessionOpen; when that succeeds it sends SetCredentials, and the
 * reply fills the channel manager and creates the phone managers. Except for media, each callback
 * compares its stack with the current one by identity and drops events from a stack that a later
 * connect replaced. Connection state is mostly written under syncConnection, while request methods
 * and handlers copy the stack, listener or managers into locals before use.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WtcMediaCodec;
import com.telraren.wave.thinclient.media.WtcMediaCodecGSMPlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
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
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * Subclasses WtcStackListener so the stack can call back into it. connect makes this client the
 * listener of each new stack, and disconnect or onDisconnected detaches it again.
 */
public class WtcClient extends WtcStackListener
{
	//
	// Constants
	//
	private static final String TAG = WtcLog.TAG(WtcClient.class);
	
	/**
	 * Every connect overload that takes no license argument uses this string through
	 * LICENSE_DEFAULT.
	 */
	public static final String WAVE_LICENSE_WTC_ANDROID       = "{WAVE-LICENSE-WTC-ANDROID-PLACEHOLDER}"; // For use by Android clients
	public static final String WAVE_LICENSE_WTC_ANDROID_IPTEL = "{WAVE-LICENSE-WTC-ANDROID-IPTEL-PLACEHOLDER}"; // For use by Android IP Tel clients
	
	/**
	 * Stored by connect and sent in every SetCredentials, including the ones that later setProfile
	 * calls send.
	 */
	public static final String LICENSE_DEFAULT                  = WAVE_LICENSE_WTC_ANDROID;
    /**
     * kexSize used by the shortest connect overload; it is handed unchanged to the WtcStack
     * constructor.
     */
    public static final int    KEX_DEFAULT                       = 1024;
	/**
	 * Codec 1 is one of only two values the connect switch accepts, and it installs a null codec
	 * on the microphone and speaker. Because of that, the overloads that use this default never
	 * reach the unsupported-codec path.
	 */
	public static final byte   AUDIO_CODEC_DEFAULT             = 1;
	/**
	 * Passed through unchanged as the audio scale in SessionOpen; this class puts no range on it.
	 */
	public static final byte   AUDIO_SCALE_DEFAULT             = 2;
	/**
	 * Serves both as the default and as the upper bound. connect rejects any timeout below 5 or
	 * above this value, so 120 passes and 121 fails.
	 */
	public static final byte   SESSION_TIMEOUT_DEFAULT         = 120; // Seconds; maximum allowed
	/**
	 * Passed as timeoutConnect to the WtcStack constructor by every overload that takes no
	 * timeout; this class does not interpret it.
	 */
	public static final int    CONNECT_TIMEOUT_DEFAULT         =  0;
	
	/**
	 * Sent in SessionOpen when connect is given a null platform description.
	 */
	public static final String PLATFORM_DESCRIPTION_DEFAULT = TAG;

	//
	// Data members
	//
	private final Object syncConnection = new Object();
	
	/**
	 * connect sets a codec on the microphone as its encoder, and on the speaker as its decoder,
	 * then hands both devices to each new stack.
	 */
	private final WtcMediaDeviceMicrophone microphone;
	private final WtcMediaDeviceSpeaker    speaker;
	/**
	 * Created once in the constructor and kept across connections. clear() empties it and
	 * onSetCredentials refills it with the channel list.
	 */
	private final WtcClientChannelManager  channelManager;
	/**
	 * Passed to each new WtcStack; the constructor does not check it for null.
	 */
	private final WtcVersionString         version;
	
	/**
	 * The current connection, or null. Callbacks compare their stack argument with this field by
	 * identity. Request methods copy it to a local first, so a concurrent disconnect that nulls it
	 * cannot strike between the null check and the send.
	 */
	private WtcStack stack;
	
	private String      platformDescription;
	/**
	 * username, password and license are stored by connect and resent by every SetCredentials,
	 * whether it comes from onSessionOpen or from a later setProfile.
	 */
	private String      username;
	private String      password;
	/**
	 * sessionTimeoutSeconds, audioCodec and audioScale are wrapped in WtcInt8 by connect and sent
	 * in SessionOpen from onProxySecured; clear() nulls them.
	 */
	private WtcInt8     sessionTimeoutSeconds;
	private String      license;
	/**
	 * Holds the empty string when connect was given null. onSessionOpen sends it, and setProfile
	 * replaces it whenever a request actually goes out.
	 */
	private String      profileId;
	private WtcInt8     audioCodec;
	private WtcInt8     audioScale;
	/**
	 * Set by onSessionOpen and onSessionResume, and nulled by onSessionClose and clear().
	 * disconnect() sends a SessionClose only while this is non-empty.
	 */
	private String      sessionId;
	/**
	 * Set by connect and nulled by disconnect(boolean) when the stack is torn down; clear() does
	 * not touch it. Handlers read it once into a local and skip the call when it is null.
	 */
	private WtcClientListener listener;
	/**
	 * Both managers stay null until onSetCredentials succeeds with a profileIndex other than -1.
	 * clear() empties and nulls them, and the phone line and call methods return null while they
	 * are null.
	 */
	private WtcClientPhoneLineManager phoneLineManager;
	private WtcClientPhoneCallManager phoneCallManager;

	//
	// Properties
	//
	public WtcMediaDeviceMicrophone getMicrophone()
	{
		return this.microphone;
	}
	
	public WtcMediaDeviceSpeaker getSpeaker()
	{
		return this.speaker;
	}

	public WtcClientChannelManager getChannelManager()
    {
        return this.channelManager;
    }

	public WtcClientPhoneLineManager getPhoneLineManager()
    {
        // Null before credentials are accepted and after teardown.
        return this.phoneLineManager;
    }

	public WtcClientPhoneCallManager getPhoneCallManager()
	{
		return this.phoneCallManager;
	}
	public String getSessionId()
	{
	    // Null or empty while no session is open, and the connection methods use that test to
	    // decide whether to send SessionClose.
	    return this.sessionId;
	}
	
	//
	// Construction
	//
	public WtcClient(WtcMediaDeviceMicrophone microphone, WtcMediaDeviceSpeaker speaker , WtcVersionString version)
	{
		try
		{
			// The + and - log lines bracket construction; the finally block writes the - line even
			// when an argument check throws.
			WtcLog.debug(TAG, "+" + WtcClient.class.getSimpleName());

			// microphone and speaker are required because connect sets their codec and every stack
			// uses them. version is stored without a check.
			if (microphone == null)
				throw new IllegalArgumentException("microphone cannot be null");
			if (speaker == null)
				throw new IllegalArgumentException("speaker cannot be null");
			
			this.microphone    = microphone;
			this.speaker       = speaker;
			// Must be built before clear() runs, because clear() calls channelManager.clear().
			this.channelManager = new WtcClientChannelManager(this);
			this.version       = version;  
	
			// Starts every connection field at null; the phone managers are already null here, so
			// clear() skips them.
			this.clear();
		}
		finally
		{
			WtcLog.debug(TAG, "-" + WtcClient.class.getSimpleName());
		}
	}

	/**
	 * Resets the connection state to what construction left. It leaves listener and the media
	 * codecs as they are, and it only drops the stack without stopping it; disconnect(boolean)
	 * stops the stack and nulls listener before calling this.
	 */
	private void clear()
	{
		synchronized (this.syncConnection)
		{
			this.stack                = null;
			this.channelManager.clear();
			// Each manager's clear() runs before its field is nulled. The null checks cover a
			// connection whose credentials were never accepted, so the managers never existed.
			if (this.phoneLineManager != null)
			{
				this.phoneLineManager.clear();
				this.phoneLineManager = null;
			}
			if (this.phoneCallManager != null)
			{
				this.phoneCallManager.clear();
				this.phoneCallManager = null;
			}
			this.platformDescription  = null;
			this.username             = null;
			this.password             = null;
			this.sessionTimeoutSeconds    = null;
			this.license              = null;
			this.profileId            = null;
			this.audioCodec           = null;
			this.audioScale           = null;
			this.sessionId            = null;
		}
	}
	
	//
	// Membership
	//

	public void connect(WtcClientListener listener, WtcConnectionStatistics connectionStatistics, String platformDescription, WtcUri[] uriServers, String username, String password)
    {
        // Each overload fills in one more default and calls the next, ending in the full connect
        // below; this one adds KEX_DEFAULT.
        connect(listener, connectionStatistics, platformDescription,  KEX_DEFAULT, uriServers, username, password);
    }

    public void connect(WtcClientListener listener, WtcConnectionStatistics connectionStatistics, String platformDescription, int kexSize , WtcUri[] uriServers, String username, String password)
    {
        // Adds SESSION_TIMEOUT_DEFAULT, which is also the largest timeout connect accepts.
        connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, SESSION_TIMEOUT_DEFAULT);
    }
    
    // Connect with the default codec and scale
    public void connect(WtcClientListener listener, WtcConnectionStatistics connectionStatistics, String platformDescription, int kexSize, WtcUri[] uriServers, String username, String password, byte sessionTimeoutSeconds)
    {
        // The checked unsupported-codec exception cannot arise from AUDIO_CODEC_DEFAULT, because
        // the switch in the full connect accepts it, so it is logged here instead of declared.
        // Argument errors still propagate as IllegalArgumentException.
        try
        {
            connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, AUDIO_CODEC_DEFAULT, AUDIO_SCALE_DEFAULT);
        }
        catch (WtcClientException.WtcClientUnsupportedCodecException e)
        {
            // in theory this should never happen, as this codec should always be allowed
            WtcLog.error(TAG, "Should never happen, as long as AUDIO_CODEC_DEFAULT is valid", e);
        }
    }
    
    // Connect with scaling
    public void connect(WtcClientListener listener, WtcConnectionStatistics connectionStatistics, String platformDescription, int kexSize, WtcUri[] uriServers, String username, String password, byte sessionTimeoutSeconds , byte audioCodec , byte audioScale ) throws WtcClientException.WtcClientUnsupportedCodecException
    {
        // Adds LICENSE_DEFAULT and a null profileId, which the full connect turns into an empty
        // string.
        connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, audioCodec, audioScale, LICENSE_DEFAULT, null);
    }
    
    // Connect with license
    public void connect(WtcClientListener listener, WtcConnectionStatistics connectionStatistics, String platformDescription, int kexSize, WtcUri[] uriServers, String username, String password, byte sessionTimeoutSeconds, byte audioCodec, byte audioScale, String license, String profileId) throws WtcClientException.WtcClientUnsupportedCodecException
    {
        // Adds CONNECT_TIMEOUT_DEFAULT and a null local address, both passed straight to the
        // WtcStack constructor.
        connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, audioCodec, audioScale, license, profileId, CONNECT_TIMEOUT_DEFAULT , null);
    }
          
    // Connect with timeoutConnect and localAddress
	public void connect(WtcClientListener listener, WtcConnectionStatistics connectionStatistics, String platformDescription, int kexSize, WtcUri[] uriServers, String username, String password,
	                    byte              sessionTimeoutSeconds, 
	                    byte              audioCodec, 
	                    byte              audioScale, 
	                    String            license, 
	                    String            profileId, 
	                    int               timeoutConnect, 
	                    WtcInetSocketAddressPlatform localAddress) throws WtcClientException.WtcClientUnsupportedCodecException
	{
	    // Built before the argument checks so both log lines show the call, even a rejected one.
	    // The password is passed through WtcStack.censor instead of being printed.
	    String sig = "connect("    + WtcString.quote(platformDescription) + ", " + 
	                                 kexSize                + ", " +
	                                 WtcUri.toString(uriServers)    + ", " +
	                                 WtcString.quote(username)           + ", " +
	                                 WtcStack.censor(password)           + ", " +
	                                 sessionTimeoutSeconds + ", " +
	                                 audioCodec            + ", " +
	                                 audioScale + ", " +
	                                 WtcString.quote(license)            + ", " + 
	                                 WtcString.quote(profileId) + ", " + 
	                                 timeoutConnect + ", " +
	                                 localAddress + ")";

	    try
	    {
			WtcLog.debug(TAG, "+" + sig);
			
			// The checks all run before any state changes, so a bad argument throws and leaves the
			// existing connection untouched.
			if (listener == null)
				throw new IllegalArgumentException("listener cannot be null");

			if (WtcUriPlatform.isNullOrEmpty(uriServers))
				throw new IllegalArgumentException("uriServer cannot be null, empty, or contain null/EMPTY values");
				
			if (WtcString.isNullOrEmpty(username))
				throw new IllegalArgumentException("username cannot be null or \"\"");
			
			if (WtcString.isNullOrEmpty(license))
				throw new IllegalArgumentException("license cannot be null or \"\"");
			
			// The accepted range is 5 to 120 inclusive, so 4 and 121 both throw. The parameter is
			// a signed byte, so every negative value throws as well.
			if ((sessionTimeoutSeconds < 5) || (sessionTimeoutSeconds > SESSION_TIMEOUT_DEFAULT))
				throw new IllegalArgumentException("sessionTimeoutSeconds must be >= 5 and <= " + SESSION_TIMEOUT_DEFAULT);
			
			// Null password and profileId become empty strings, so the SetCredentials sent from
			// onSessionOpen never carries null for them.
			if (password == null)
			    password = "";

			if (profileId == null)
			    profileId = "";
			
			if (platformDescription == null)
				platformDescription = PLATFORM_DESCRIPTION_DEFAULT;
			
			// Holding the lock makes ending the old connection and installing the new one a single
			// step for every other user of syncConnection, including onDisconnected.
			synchronized (this.syncConnection)
			{
				// Ends any previous connection. If a session was open, this only sends
				// SessionClose and leaves the old stack running with this client as its listener.
				// The code below then replaces it, and when the old stack later reports
				// onDisconnected, it is detached without touching the new connection.
				this.disconnect();
				
				// The fields are set before the codec switch, so an unsupported codec throws with
				// them already replaced but no new stack created.
				this.listener                = listener;
				this.username                = username;
				this.password                = password;
				this.license                 = license;
				this.profileId               = profileId;
				this.audioCodec              = new WtcInt8(audioCodec);
				this.audioScale              = new WtcInt8(audioScale);
				this.sessionTimeoutSeconds       = new WtcInt8(sessionTimeoutSeconds);
                this.platformDescription     = platformDescription;
				
				WtcMediaCodec codec;
				// Only 1 and 10 are accepted: 1 gives a null codec and 10 a
				// WtcMediaCodecGSMPlatform. Any other value throws
				// WtcClientUnsupportedCodecException from inside the lock, which Java releases as
				// the exception leaves.
				switch (audioCodec)
				{
				    case 1:
				        codec = null;
				        break;
				        
				    case 10:
				        codec = new WtcMediaCodecGSMPlatform();
				        break;
				        
				    default:
				        throw new WtcClientException.WtcClientUnsupportedCodecException(audioCodec);
				}

				// The same codec object serves as the microphone's encoder and the speaker's
				// decoder; with codec 1 both are set to null.
				this.microphone.setMediaEncoder(codec);
				this.speaker.setMediaDecoder(codec);
				
                // Each connect builds a new stack with the current media devices and the address,
                // timeout and kexSize arguments.
                this.stack = new WtcStack(this.microphone, this.speaker, connectionStatistics, this.version, uriServers, kexSize, timeoutConnect, localAddress);
				// The listener is set before connect() so events the stack raises once started are
				// routed to this client, where the identity check against this.stack applies.
				this.stack.setListener(this);
				this.stack.connect();
			}
		}
		finally
		{
			WtcLog.debug(TAG, "-" + sig);
		}
	}

	/**
	 * Sends SessionClose only while a session id is held. A connection that never opened a
	 * session, or whose session onSessionClose already ended, is torn down at once.
	 */
	public void disconnect()
	{
		synchronized (this.syncConnection)
		{
			boolean isSessionOpen = !WtcString.isNullOrEmpty(this.sessionId);
			
			this.disconnect(isSessionOpen);
		}
	}
	
	/**
	 * Either sends SessionClose and returns with all state left in place, or tears the connection
	 * down at once. Teardown happens when sendSessionClose is false, when there is no stack, when
	 * the send returns null, or when the send throws.
	 */
	public void disconnect(boolean sendSessionClose)
	{
		try
		{
			WtcLog.debug(TAG, "+disconnect(sendSessionClose=" + sendSessionClose + ")");
			synchronized (this.syncConnection)
			{
				Integer clientTransactionId = null;
				try
				{
					if (sendSessionClose && (this.stack != null))
					{
						// Send a SessionClose so the proxy removes the session
						clientTransactionId = this.stack.sendSessionClose();
					}
				}
				catch(Exception ex)
				{
					// A failed send is logged and treated like no send at all, so the connection
					// is torn down here instead of waiting for a reply that may never come.
					WtcLog.error(TAG, "disconnect(sendSessionClose=" + sendSessionClose + ')' , ex);
					clientTransactionId = null;
				}
				// Only tear down the stack when no SessionClose is pending
				if (clientTransactionId == null)
				{
					// The listener is dropped before the stack is stopped, so any handler the
					// stack runs while stopping finds no listener to forward to.
					this.listener = null;
					
					if (this.stack != null)
					{
						// The stack is stopped, then this client is removed as its listener, and
						// then the field is dropped.
						this.stack.disconnect();
						this.stack.setListener(null);
						this.stack = null;
					}
					
					// Also empties the channel manager and drops the phone managers, the
					// credentials and the session id.
					this.clear();
				}
			}
		}
		finally
		{
			WtcLog.debug(TAG, "-disconnect(sendSessionClose=" + sendSessionClose + ")");
		}
	}
	
	//
	// Events
	//
	@Override
	protected void onDisconnected(final WtcStack stack, final WtcInetSocketAddressPlatform proxyAddress, final Exception exception, final WtcConnectionStatistics statistics)
	{
		String sig = "onDisconnected(stack, " + 
					 WtcString.quote(proxyAddress) + ", " +
					 exception                         + ", " +
					 statistics                        + ")"; 
		// Picks warn over info logging. It stays false with no exception, is true for any
		// exception other than a SessionClose exception, and for a SessionClose exception it is
		// true only when the error code is non-null and isError() holds.
		boolean errored = false;
		try
		{
			if (exception != null)
			{
				if (exception instanceof WtcStackException.WtcStackSessionCloseException)
				{
					// If there was an actual error, report it an a warning,
					// otherwise just log it and don't set off any alarms.
					//
					WtcStackException.WtcStackSessionCloseException sessionCloseException = (WtcStackException.WtcStackSessionCloseException) exception;
					WtcpErrorCode errorCode = sessionCloseException.errorCode;
					errored = (errorCode != null) && (errorCode.isError());
				}
				else
				{
					// Unexpected exception, log as a warning
					errored = true;
				}
			}
			if (errored)
			{
				WtcLog.warn(TAG, "+" + sig, exception);
			}
			else
			{
				WtcLog.info(TAG, "+" + sig);
			}
			// Only the current stack's disconnect is forwarded, and the listener is read once
			// because disconnect can null it concurrently.
			if (stack == this.stack)
			{
				WtcClientListener listener = this.listener;
				if (listener != null)
				{
					listener.onDisconnected(this, proxyAddress, exception, statistics);
				}
			}
			else
			{
				WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
			}
		}
		catch(Exception ex)
		{
		    WtcLog.warn(TAG, "onDisconnected EXCEPTION", ex);
		}
		finally
		{
			try
			{
				// This always runs, even if notifying the listener threw. It detaches this client
				// from the reporting stack. Only for the current stack does it also tear down without
				// sending SessionClose; this disconnect(false) is what completes a teardown left
				// pending by disconnect(true). A stack that a later connect() replaced leaves the
				// new connection alone.
				stack.setListener(null);
				// The identity check and the teardown run under the same lock as connect. A
				// connect that has just installed a new stack is therefore not torn down by the
				// old stack's event.
				synchronized (this.syncConnection)
				{
					if (stack == this.stack)
						this.disconnect(false);
				}
            }
			catch(Exception ex)
			{
			    WtcLog.warn(TAG, "onDisconnected EXCEPTION", ex);
			}
			if (errored)
			{
				WtcLog.warn(TAG, "-onDisconnected(...)");
			}
			else
			{
				WtcLog.info(TAG, "-onDisconnected(...)");
			}
		}
	}
	
	@Override
	protected void onProxyLocating(WtcStack stack, WtcUri remoteAddress)
	{
		WtcLog.debug(TAG, "onProxyLocating(stack, " + remoteAddress + ")");
		// Proxy progress events (locating, located, connecting, connected and securing) are
		// logged, then forwarded to the listener only when they come from the current stack.
		if (stack == this.stack)
		{
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onProxyLocating(this, remoteAddress);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	@Override
	protected void onProxyLocated(WtcStack stack, WtcProxyInfo[] proxyInfos)
	{
		WtcLog.debug(TAG, "onProxyLocated(stack, " + WtcProxyInfo.toString(proxyInfos) + ")");
		if (stack == this.stack)
		{
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onProxyLocated(this, proxyInfos);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	@Override
	protected void onProxyConnecting(WtcStack stack, WtcInetSocketAddressPlatform addressProxy)
	{
		WtcLog.debug(TAG, "onProxyConnecting(stack, " + WtcString.quote(addressProxy) + ")");
		if (stack == this.stack)
		{
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onProxyConnecting(this, addressProxy);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	@Override
	protected void onProxyConnected(WtcStack stack, WtcProxyInfo proxyInfo, WtcInetSocketAddressPlatform proxyAddress)
	{
		WtcLog.debug(TAG, "onProxyConnected(stack, " + proxyInfo + ", " + WtcString.quote(proxyAddress) + ")");
		if (stack == this.stack)
		{
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onProxyConnected(this, proxyInfo, proxyAddress);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}

	@Override
	protected void onMessageReceivedMedia(WtcStack stack, WtcpMediaHeader mediaHeader, int payloadLength)
	{
		// Forwards every media header with no check of the stack argument and no log line; the
		// listener is still read once into a local.
		WtcClientListener listener = this.listener;
		if (listener != null)
		{
			listener.onMessageReceivedMedia(this, mediaHeader, payloadLength);
		}
	}

	@Override
	protected void onProxySecuring(WtcStack stack, int kexSize)
	{
		WtcLog.debug(TAG, "onProxySecuring(stack, " + kexSize + ")");
		if (stack == this.stack)
		{
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onProxySecuring(this, kexSize);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}

	@Override
	protected synchronized void onProxySecured(WtcStack stack, int kexSize)
	{
		WtcLog.debug(TAG, "onProxySecured(stack, " + kexSize + ")");
		if (stack == this.stack)
		{
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onProxySecured(this, kexSize);
			}
			// After the listener hears the link is secured, SessionOpen goes out with the codec,
			// scale, timeout and platform description that connect stored. Reading them under the
			// lock keeps a concurrent connect from mixing the values of two calls.
			synchronized (this.syncConnection)
			{
				stack.sendSessionOpen(this.audioCodec, this.audioScale, this.sessionTimeoutSeconds, this.platformDescription);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	@Override
	protected void onSessionOpen(WtcStack stack, WtcpControlHeader controlHeader, String sessionId, WtcInt32 serverTime, WtcVersionString serverVersion)
	{
		String sig = "onSessionOpen(stack, " + controlHeader + ", " + WtcString.quote(sessionId) + ", " + serverTime + ", " + serverVersion + ")";
		try
		{
			WtcLog.debug(TAG, "+" + sig);
			if (stack == this.stack)
			{
				synchronized (this.syncConnection)
				{
					// Stored before the listener is called, so getSessionId and disconnect() see
					// the open session from this point on.
					this.sessionId = sessionId;
				}
				WtcClientListener listener = this.listener;
				if (listener != null)
				{
					listener.onSessionOpen(this, controlHeader.getOpType(), controlHeader.transactionId, sessionId, serverTime, serverVersion);
				}
				// Credentials follow at once with the profileId stored by connect, and the reply
				// arrives in onSetCredentials. The event's own stack is passed, not a fresh read
				// of this.stack.
				this.setProfile(stack, this.profileId);
			}
			else
			{
				WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
			}
		}
		finally
		{
			WtcLog.debug(TAG, "-" + sig);
		}
	}
	
	@Override
	protected void onSessionOpen(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{
        WtcLog.debug(TAG, "onSessionOpen(stack, " + controlHeader + ", " + errorCode + ")"); 
        // A failed SessionOpen leaves sessionId as it was and sends no credentials; only the
        // listener hears of it.
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onSessionOpenError(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        }
	}
	
	/**
	 * Resends SetCredentials with the stored username, password and license and the new profileId,
	 * and returns null when there is no connection. The stack is read once here, so the private
	 * overload checks the same reference it sends on.
	 */
	public Integer setProfile(String profileId)
	{
	    return this.setProfile(this.stack, profileId);
	}
	
	private Integer setProfile(WtcStack stack, String profileId)
	{
	    // profileId is stored only when a request actually goes out, so with no stack the old
	    // value stays.
	    synchronized (this.syncConnection)		    
        {
            if (stack != null)
            {
                this.profileId = profileId;
                return stack.sendSetCredentials(this.username, this.password, this.license, profileId);
            }
            return null;
        }
	}

	@Override
	protected void onSetCredentials(WtcStack stack, WtcpControlHeader controlHeader, String localEndpointId, byte profileIndex, WtcpProfileInfoList profiles, WtcpChannelInfoList channels, WtcpStringList phoneLines)
	{
	    String sig = "onSetCredentials(stack, " + controlHeader + ", " + WtcString.quote(localEndpointId) + ", " + profileIndex + ", " + profiles + ", " + channels + ", " + phoneLines + ")";
		try
		{
			WtcLog.debug(TAG, "+" + sig);
			if (stack == this.stack)
			{
			    // Skip a profileIndex of -1 so the managers aren't recreated
			    if(profileIndex != -1)
		        {
				    synchronized (this.syncConnection)
				    {
					    // Each accepted reply replaces the channels and rebuilds both phone
					    // managers from scratch, including a reply to setProfile. The managers get
					    // this.listener as it stands at that moment.
					    this.channelManager.setChannels(channels);
					    this.phoneLineManager = new WtcClientPhoneLineManager(this, this.listener, stack, phoneLines);
					    this.phoneCallManager = new WtcClientPhoneCallManager(this, this.listener);
				    }
		        }
				// The listener is told even when profileIndex is -1 and nothing was rebuilt.
				WtcClientListener listener = this.listener;
				if (listener != null)
				{
					WtcLog.info(TAG, "onSetCredentials(...): Sending channels to client listener: " + channels);
					listener.onSetCredentials(this, controlHeader.getOpType(), controlHeader.transactionId, localEndpointId, profileIndex, profiles, channels, phoneLines);
				}
			}
			else
			{
				WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
			}
		}
		finally
		{
			WtcLog.debug(TAG, "-" + sig);		    
		}
	}
	
	@Override
	protected void onSetCredentials(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode, WtcpProfileInfoList profiles)
	{
	    WtcLog.debug(TAG, "onSetCredentials(stack, " + controlHeader + ", " + errorCode + ", " + profiles + ")");
		// Rejected credentials change no state here; the listener gets the error code and the
		// profile list.
		if (stack == this.stack)
		{
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onSetCredentialsError(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode, profiles);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	@Override
	protected void onSessionResume(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode, String sessionId)
	{
		WtcLog.debug(TAG, "onSessionResume(stack, " + controlHeader + ", " + errorCode + ", " + WtcString.quote(sessionId) + ")");
		if (stack == this.stack)
		{
			// sessionId is overwritten with whatever the event carries, regardless of errorCode. A
			// null or empty id here makes a later disconnect() skip SessionClose.
			synchronized (this.syncConnection)
			{
				this.sessionId = sessionId;
			}
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onSessionResume(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode, sessionId);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}

	@Override
	protected void onSessionClose(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{
		WtcLog.debug(TAG, "onSessionClose(stack, " + controlHeader + ", " + errorCode + ")");
		if (stack == this.stack)
		{
			// Clearing the id means a later disconnect() tears down at once instead of sending a
			// second SessionClose.
			synchronized (this.syncConnection)
			{
				this.sessionId = null;
			}
			WtcClientListener listener = this.listener;
			if (listener != null)
			{
				listener.onSessionClose(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	
	@Override
    protected void OnChannelChange(WtcStack stack, WtcpControlHeader controlHeader, boolean reconnect, int change, int channelId)
    {
        WtcLog.debug(TAG, "+onChannelSetActive(stack, " + controlHeader + ", reconnect=" + reconnect + ", change=" + WtcpConstants.WtcpChannelChange.toString(change) + ", channelId=" + channelId + ")");
        if (stack == this.stack)
        {
            // Channel changes go to channelManager along with this client and the current
            // listener, which may be null at this point.
            this.channelManager.onChannelChange(this, this.listener, controlHeader, reconnect, change, channelId);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
    }

    /**
     * Channel requests copy the stack into a local before the null check, so a concurrent
     * disconnect cannot null it between the check and the send. The result is the stack's return
     * value, or null when there is no connection.
     */
    protected Integer channelsSetActive(WtcpChannelIdList channels)
    {
		WtcStack stack = this.stack;
		return (stack == null) ? null : stack.sendChannelSetActive(channels);
    }


	@Override
	protected void onChannelSetActive(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors)
	{
        WtcLog.debug(TAG, "+onChannelSetActive(stack, " + controlHeader + ", " + channelIdErrors + ")");
        if (stack == this.stack)
        {
            // The replies to SetActive, PushToTalk and Mute all go through the same
            // onChannelOperation, which receives the per-channel error dictionary.
            this.channelManager.onChannelOperation(this, this.listener, controlHeader, channelIdErrors);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}
	
	protected Integer channelGetActivity(int channelId)
	{
	    WtcStack stack = this.stack;
	    // channelId is wrapped as a WtcInt32 with the flag true, the same way
	    // endpointLookupChannel wraps its channel id.
	    return (stack == null) ? null : stack.sendChannelActivityRequest(WtcInt32.valueOf(channelId, true));
	}
	
	@Override
	protected void onChannelActivity(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelActivity channelActivity)
	{
        WtcLog.debug(TAG, "onChannelActivity(stack, " + controlHeader + ", " + channelActivity + ")");
        if (stack == this.stack)
        {
            this.channelManager.onChannelActivity(this, this.listener, controlHeader, channelActivity);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

	@Override
	protected void onChannelActivity(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{
        WtcLog.debug(TAG, "onChannelActivity(stack, " + controlHeader + ", " + errorCode + ")");
        if (stack == this.stack)
        {
            this.channelManager.onChannelActivity(this, this.listener, controlHeader, errorCode);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

	
	protected Integer channelsPushToTalk(WtcpChannelIdList channels)
	{
		WtcStack stack = this.stack;
		// The reply returns through onChannelPushToTalk into the shared onChannelOperation.
		return (stack == null) ? null : stack.sendChannelPushToTalk(channels);
	}
	
    @Override
    protected void onChannelPushToTalk(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors)
    {
        WtcLog.debug(TAG, "onChannelPushToTalk(stack, " + controlHeader + ", " + channelIdErrors + ")");
        if (stack == this.stack)
        {
            this.channelManager.onChannelOperation(this, this.listener, controlHeader, channelIdErrors);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
    }

    protected Integer channelsMute(WtcpChannelIdList channels)
    {
		WtcStack stack = this.stack;
		// The reply returns through onChannelMute into the shared onChannelOperation.
		return (stack == null) ? null : stack.sendChannelMute(channels);
    }
    
	@Override
	protected void onChannelMute(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors)
	{
        WtcLog.debug(TAG, "onChannelMute(stack, " + controlHeader + ", " + channelIdErrors + ")");
        if (stack == this.stack)
        {
            this.channelManager.onChannelOperation(this, this.listener, controlHeader, channelIdErrors);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

    protected Integer channelPropertiesGet(WtcInt32 channelId, WtcpStringList keys)
    {
		WtcStack stack = this.stack;
		return (stack == null) ? null : stack.sendChannelPropertiesGet(channelId, keys);
    }
	@Override
	protected void onChannelPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpKeyValueList keyValues)
	{
        WtcLog.debug(TAG, "onChannelPropertiesGet(stack, " + controlHeader + ", " + channelId + ", " + keyValues + ")");
        if (stack == this.stack)
        {
            // The success and error replies both go to the channel manager's matching
            // onChannelPropertiesGet overload, keyed by channelId.
            this.channelManager.onChannelPropertiesGet(this, this.listener, controlHeader, channelId, keyValues);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}
	
	@Override
    protected void onChannelPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onChannelPropertiesGet(stack, " + controlHeader + ", " + channelId + ", " + errorCode + ")");
        if (stack == this.stack)
        {
            this.channelManager.onChannelPropertiesGet(this, this.listener, controlHeader, channelId, errorCode);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
    }
	
	public Integer channelPropertiesSet(WtcInt32 channelId, WtcpKeyValueList keyValues)
	{
		WtcStack stack = this.stack;
		// Public, unlike channelPropertiesGet, but it uses the same local-copy pattern; the reply
		// returns through onChannelPropertiesSet.
		return (stack == null) ? null : stack.sendChannelPropertiesSet(channelId, keyValues);
	}

	@Override
    protected void onChannelPropertiesSet(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode wtcpErrorCode)
	{
        WtcLog.debug(TAG, "onChannelPropertiesSet(stack, " + controlHeader + ", " + channelId + ", " + wtcpErrorCode + ")");
        if (stack == this.stack)
        {
            this.channelManager.onChannelPropertiesSet(this, this.listener, controlHeader, channelId, wtcpErrorCode);
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

    public Integer endpointPropertiesSet(WtcpKeyValueList keyValues)
    {
		WtcStack stack = this.stack;
		// The reply arrives in onEndpointPropertiesSet, which forwards only the error code.
		return (stack == null) ? null : stack.sendEndpointPropertiesSet(keyValues);
    }

	@Override
	protected void onEndpointPropertiesSet(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{
        WtcLog.debug(TAG, "onEndpointPropertiesSet(stack, " + controlHeader + ", " + errorCode + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onEndpointPropertiesSet(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}
	
	public Integer endpointLookupChannel(int channelId, String searchString)
	{
	    // The overloads fill in defaults in turn: flagsInclude 64, then flagsExclude 0, then
	    // pageSize 0 and pageNumber 0. For example, endpointLookupChannel(7, "abc") becomes
	    // endpointLookupChannel(7, 64, 0, 0, 0, "abc").
	    return this.endpointLookupChannel(channelId, 64, searchString);
	}

    public Integer endpointLookupChannel(int channelId, int flagsInclude, String searchString)
    {
        return this.endpointLookupChannel(channelId, flagsInclude, 0, searchString);
    }
    
    public Integer endpointLookupChannel(int channelId, int flagsInclude, int flagsExclude, String searchString)
    {
        return this.endpointLookupChannel(channelId, flagsInclude, flagsExclude, (byte) 0, (short) 0, searchString);
    }
     
    public Integer endpointLookupChannel(int channelId, int flagsInclude, int flagsExclude, byte pageSize, short pageNumber, String searchString)
    {
		WtcStack stack = this.stack;
		// channelId is wrapped with the flag true and both flag words with false. pageSize goes
		// out as a WtcInt8 and pageNumber as a WtcInt16.
		return (stack == null) ? null : stack.sendEndpointLookup(WtcInt32.valueOf(channelId, true), WtcInt32.valueOf(flagsInclude, false), WtcInt32.valueOf(flagsExclude, false), new WtcInt8(pageSize), new WtcInt16(pageNumber), searchString);
    }
	
    public Integer endpointLookupSystem(String searchString)
    {
        // System lookups are channel lookups with channel id 0, so endpointLookupSystem("abc")
        // sends channel 0 with flagsInclude 64 and the other defaults.
        return this.endpointLookupChannel(0, searchString);
    }

    public Integer endpointLookupSystem(int flagsInclude, String searchString)
    {
        return this.endpointLookupChannel(0, flagsInclude, searchString);
    }
    
    public Integer endpointLookupSystem(int flagsInclude, int flagsExclude, String searchString)
    {
        return this.endpointLookupChannel(0, flagsInclude, flagsExclude, searchString);
    }
     
    public Integer endpointLookupSystem(int flagsInclude, int flagsExclude, byte pageSize, short pageNumber, String searchString)
    {
        return this.endpointLookupChannel(0, flagsInclude, flagsExclude, pageSize, pageNumber, searchString);
    }
	@Override
	protected void onEndpointLookup(WtcStack stack, WtcpControlHeader controlHeader, int channelId, short pageNumber, short numberOfPages, WtcpEndpointInfoList endpoints)
	{
        WtcLog.debug(TAG, "onEndpointLookup(stack, " + controlHeader + ", " + channelId + ", " + pageNumber + ", " + numberOfPages + ", " + endpoints + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                // The listener gets the page number and page count together with the endpoint
                // list, so it can ask for further pages through the paged overload.
                listener.onEndpointLookup(this, controlHeader.getOpType(), controlHeader.transactionId, channelId, pageNumber, numberOfPages, endpoints);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

	@Override
	protected void onEndpointLookup(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode)
	{
        WtcLog.debug(TAG, "onEndpointLookup(stack, " + controlHeader + ", " + errorCode + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                // The error reply still carries channelId, so the listener can tell which lookup
                // failed.
                listener.onEndpointLookupError(this, controlHeader.getOpType(), controlHeader.transactionId, channelId, errorCode);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}
	
	public Integer endpointPropertiesGet(String endpointId, String[] keys)
	{
		WtcStack stack = this.stack;
		// Keys can be given as a String array or as a WtcpStringList; both forms go straight to
		// the matching stack overload.
		return (stack == null) ? null : stack.sendEndpointPropertiesGet(endpointId, keys);
	}
	
	public Integer endpointPropertiesGet(String endpointId, WtcpStringList keys)
	{
		WtcStack stack = this.stack;
		return (stack == null) ? null : stack.sendEndpointPropertiesGet(endpointId, keys);
	}

	@Override
	protected void onEndpointPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, WtcpEndpointProperties keyValues)
	{
        WtcLog.debug(TAG, "onEndpointPropertiesGet(stack, " + controlHeader + ", " + keyValues + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onEndpointPropertiesGet(this, controlHeader.getOpType(), controlHeader.transactionId, keyValues);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

	@Override
	protected void onEndpointPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{
        WtcLog.debug(TAG, "onEndpointPropertiesGet(stack, " + controlHeader + ", " + errorCode + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onEndpointPropertiesGetError(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

    public Integer endpointPropertyFilterSet(String filter)
    {
		WtcStack stack = this.stack;
		// The filter is sent with a fixed first argument of 1.
		return (stack == null) ? null : stack.sendEndpointPropertyFilterSet(1, filter);
    }
    
	@Override
	protected void onEndpointPropertyFilterSet(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{

        WtcLog.debug(TAG, "onEndpointPropertyFilterSet(stack, " + controlHeader + ", " + errorCode + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onEndpointPropertyFilterSet(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}

	/**
	 * Public and value-returning, unlike the other handlers. It returns the id the listener gives
	 * back, or the incoming lastPingRequestTxId when there is no listener, or -1 when the event
	 * comes from a replaced stack.
	 */
	@Override
    public short onPingRequestRxTimeout(WtcStack stack, long timeoutMs, long elapsedMs, short lastPingRequestTxId)
    {
        WtcLog.debug(TAG, "onPingRequestRxTimeout(stack, timeoutMs=" + timeoutMs + ", elapsedMs=" + elapsedMs + ", lastPingRequestTxId=" + lastPingRequestTxId + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                lastPingRequestTxId = listener.onPingRequestRxTimeout(this, timeoutMs, elapsedMs, lastPingRequestTxId);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            lastPingRequestTxId = -1;
        } 
        
        return lastPingRequestTxId;
    }
    
	@Override
	protected void onPing(WtcStack stack, WtcpControlHeader controlHeader, short pingId)
	{
        WtcLog.debug(TAG, "onPing(stack, " + controlHeader + ", " + pingId + ")");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                // Forwards the ping id along with the header's op type and transaction id.
                listener.onPing(this, controlHeader.getOpType(), controlHeader.transactionId, pingId);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
	}
	
	public Integer phoneLinesSetActive(String[] numbers) 
	{
		WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
		// Phone line requests go through the manager that onSetCredentials creates; null means
		// credentials have not been accepted yet or the connection was cleared.
		return (phoneLineManager == null) ? null : phoneLineManager.activate(numbers);
	}

	public Integer phoneLinesSetActive(WtcpStringList numbers)
	{
		WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
		return (phoneLineManager == null) ? null : phoneLineManager.activate(numbers);
	}
	
	@Override
	protected void onPhoneLinesSetActive(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode)
	{
		WtcLog.debug(TAG, "onPhoneLinesSetActive(stack, " + controlHeader + ", errorCode=" + errorCode + ")");
		
		if (stack == this.stack)
		{			
			WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
			// Replies from the current stack are dropped without a log line while no phone line
			// manager exists.
			if (phoneLineManager != null)
			{
				phoneLineManager.onPhoneLinesSetActive(controlHeader, errorCode);  
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	@Override
	protected void onPhoneLineStatus(WtcStack stack, WtcpControlHeader controlHeader, String number, WtcpErrorCode errorCode)
	{
		WtcLog.debug(TAG, "onPhoneLineStatus(stack, " + controlHeader + ", " + WtcString.quote(number) + ", " + errorCode + ")");
		if (stack == this.stack)
		{			
			WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
			// Line status events are handed to the manager unchanged and, like the reply above,
			// are dropped while no manager exists.
			if (phoneLineManager != null)
			{
				phoneLineManager.onPhoneLineStatus(controlHeader, number, errorCode);  
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}	
	
	/**
	 * Gated on the call manager, read once, which is created and cleared together with the phone
	 * line manager in onSetCredentials and clear(). The call, answer, hangup, DTMF and push-to-talk
	 * methods below use the same gate.
	 */
	public Integer callMake(byte callMode, String source, String destination, String destinationName)
	{
		WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
		return (phoneCallManager == null) ? null : phoneCallManager.call(callMode, source, destination, destinationName);
	}

	@Override
	protected void onCallMake(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallInfo callInfo)
	{
		WtcLog.debug(TAG, "onCallMake(stack, " + controlHeader + ", " + callInfo + ")");
		if (stack == this.stack)
		{			
			// Call replies and events go to the call manager and are dropped without a log line
			// while it is null.
			WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
			if (phoneCallManager != null)
			{
				phoneCallManager.onCallMake(controlHeader, callInfo);  
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}	

	@Override
	protected void onCallProgress(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallProgress callProgress)
	{
		WtcLog.debug(TAG, "onCallProgress(stack, " + controlHeader + ", " + callProgress + ")");
		if (stack == this.stack)
		{			
			WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
			if (phoneCallManager != null)
			{
				phoneCallManager.onCallProgress(controlHeader, callProgress);  
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}	

	@Override
	protected void onCallOffer(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallOffer callOffer)
	{
		WtcLog.debug(TAG, "onCallOffer(stack, " + controlHeader + ", " + callOffer + ")");
		if (stack == this.stack)
		{			
			WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
			// An offer that arrives before onSetCredentials has created the call manager is
			// dropped the same way.
			if (phoneCallManager != null)
			{
				phoneCallManager.onCallOffer(controlHeader, callOffer);  
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}	
	
    public Integer callAnswer(int callId) 
    {
        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        return (phoneCallManager == null) ? null : phoneCallManager.answer(callId);
    }
    
    @Override
    protected void onCallAnswer(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallAnswer callAnswer)
    {
        WtcLog.debug(TAG, "onCallAnswer(stack, " + controlHeader + ", " + callAnswer + ")");
        if (stack == this.stack)
        {           
            WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
            if (phoneCallManager != null)
            {
                // Answer replies are passed whole to the call manager, which reads the call
                // details from WtcpCallAnswer.
                phoneCallManager.onCallAnswer(controlHeader, callAnswer);  
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        }
    }   
    
    
    public Integer callHangup(int callId) 
    {
        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        return (phoneCallManager == null) ? null : phoneCallManager.hangup(callId);
    }

    @Override
    protected void onCallHangup(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallHangup callHangup)
    {
        WtcLog.debug(TAG, "onCallHangup(stack, " + controlHeader + ", " + callHangup + ")");
        if (stack == this.stack)
        {           
            WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
            if (phoneCallManager != null)
            {
                // Hangup events are passed whole to the call manager, which reads the call details
                // from WtcpCallHangup.
                phoneCallManager.onCallHangup(controlHeader, callHangup);  
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        }
    } 
	
	public Integer callDtmf(int callId, String digits)
	{
		WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
		return (phoneCallManager == null) ? null : phoneCallManager.dtmf(callId, digits);
	}
	
	@Override
	protected void onCallDtmf(WtcStack stack, WtcpControlHeader controlHeader)
	{
		WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + ")");
		if (stack == this.stack)
		{			
			WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
			if (phoneCallManager != null)
			{
				// The cast picks the manager's WtcpErrorCode overload, since a bare null would be
				// ambiguous between it and the WtcpCallDtmf overload; a null error code is what
				// marks this success reply.
				phoneCallManager.onCallDtmf(controlHeader, (WtcpErrorCode)null);  
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}	

	@Override
	protected void onCallDtmf(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{
		WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + ", " + errorCode + ")");
		if (stack == this.stack)
		{			
			WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
			if (phoneCallManager != null)
			{
				phoneCallManager.onCallDtmf(controlHeader, errorCode);
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}
	
	@Override
	protected void onCallDtmf(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallDtmf callDtmf)
	{
		WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + ", " + callDtmf + ")");
		if (stack == this.stack)
		{			
			WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
			if (phoneCallManager != null)
			{
				// The variant carrying a WtcpCallDtmf goes to the manager's matching overload.
				phoneCallManager.onCallDtmf(controlHeader, callDtmf);  
			}
		}
		else
		{
			WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
		}
	}	

	    
    public Integer callPushToTalk(int callId, boolean on) 
    {
        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        // One request method covers both directions, chosen by on; the replies come back split
        // into onCallPushToTalkOn and onCallPushToTalkOff.
        return (phoneCallManager == null) ? null : phoneCallManager.pushToTalk(callId, on);
    }

    @Override
    protected void onCallPushToTalkOn(WtcStack stack, WtcpControlHeader controlHeader, WtcInt32 callId, WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onCallPushToTalkOn(stack, " + controlHeader + ", " + callId + ", " + errorCode + ")");
        if (stack == this.stack)
        {           
            WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
            if (phoneCallManager != null)
            {
                phoneCallManager.onCallPushToTalkOn(controlHeader, callId, errorCode);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        }
    }
  
    @Override
    protected void onCallPushToTalkOff(WtcStack stack, WtcpControlHeader controlHeader, WtcInt32 callId, WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onCallPushToTalkOff(stack, " + controlHeader + ", " + callId + ", " + errorCode + ")");
        if (stack == this.stack)
        {           
            WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
            if (phoneCallManager != null)
            {
                phoneCallManager.onCallPushToTalkOff(controlHeader, callId, errorCode);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        }
    }

    public Integer getAddressBook(short version, String taskFilter)
    {
        WtcStack stack = this.stack;
        // version and taskFilter go to the stack unchanged, and the reply arrives in
        // onAddressBook.
        return (stack == null) ? null : stack.sendAddressBookRequest(version, taskFilter);
    }
    
    @Override
    protected void onAddressBook(WtcStack stack, WtcpControlHeader controlHeader, WtcInt16 version, WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList)
    {
        WtcLog.debug(TAG, "onAddressBook(stack, " + controlHeader + ", " + version + ", " + errorCode + ", addressBookInfoList(" + addressBookInfoList.size() + ")=...)");
        if (stack == this.stack)
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                // The listener gets RESPONSE as the op type and -1 as the transaction id instead
                // of the values in controlHeader.
                listener.onAddressBook(this, WtcpConstants.WtcpOpType.RESPONSE, -1, version, errorCode, addressBookInfoList);
            }
        }
        else
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } 
    }
}
