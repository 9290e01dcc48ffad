package com.telraren.wave.thinclient.net;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

/**
 * The actual socket used just prior to the exception being thrown will not be accessible; instead this will have the address.
 * 
 * Use for exceptions due to network issues only.
 * Do not use for other exceptions.
 */
public class WtcNetworkExceptionPlatform extends IOException
{
	//------------------ Constants ------------------

	private static final String TAG = WtcLog.TAG(WtcNetworkExceptionPlatform.class);

	
	
	/** Serialized version control. */
	private static final long serialVersionUID = 786021788411188364L;

	
	
	//------------------ Fields ------------------
	
	public final WtcInetSocketAddressPlatform address;
	
	public final Exception innerException;
	
	
	
	//------------------ Methods ------------------

	/**
	 * Does the error warrant trying a different server?
	 */
	public static boolean mayTryNextServer( final Exception e )
	{
		// Only an unknown host or a socket timeout counts. Unreachable and hostname-not-verified
		// errors do not lead to trying another server.
		boolean result = false;
		
		// Can any issues be solved with the next server?
		
		result |= e instanceof WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException;
		result |= e instanceof SocketTimeoutException;
		
		return result;
	}
	
	
	
	protected static boolean isIOException( final Throwable e )
	{
		return e != null && e instanceof IOException;
	}

	
	
	protected static boolean isSocketException( final Throwable e )
	{
		// Java.net.SocketException
		
		return e != null && e instanceof SocketException;
	}

	
	
	public static boolean isUnknownHostException( final Exception e )
	{
		if ( !isIOException(e) ) return false;
	
		// Matched by lowercased class name, so a platform-specific DNS exception class never has
		// to be loaded here.
		final String exceptionClassName = e.getClass().getName().toLowerCase();
		
		final boolean result =
			false
			
			// Android, Desktop Java.
			
			|| exceptionClassName.equals("java.net.unknownhostexception")
			
			
			// Blackberry.
			
			|| exceptionClassName.equals("net.rim.device.cldc.io.dns.dnsexception")
		;
		
		return result;
	}

	
	
	public static boolean isHostnameNotVerified( final Exception e )
	{
		if ( !isIOException(e) ) return false;
		
		// Pattern.matches needs the whole lowercased message to match. "hostname <x> was not
		// verified" matches; the same text with anything after it does not.
		final boolean result =
			false
			
			|| ( null != e.getMessage() &&
				Pattern.matches(
					"hostname <.*?> was not verified",
					e.getMessage().toLowerCase()
				) )
		;
		
		return result;
	}

	
	
	/**
	 * Is the network or host unreachable?
	 */
	public static boolean isUnreachable( final Exception e )
	{
		// Only SocketException and its subclasses qualify. A ConnectException counts whatever its
		// message says.
		if ( !isSocketException(e) ) return false;
		
		// ConnectException is a subclass of SocketException.
		
		if ( e instanceof ConnectException ) return true;

		
		// Detect the distinctive words of the message.

		final String msg = null != e.getMessage() ? e.getMessage().toLowerCase() : null;
		
		return false
			|| null != msg &&
				( msg.contains("no route to host")
				|| msg.contains("network unreachable")
				|| msg.contains("network is unreachable")
			)
		;
	}

	
	
	public static boolean isApnError( final Throwable t )
	{
		if ( !isIOException(t) ) return false;
		
		final String msg = null != t.getMessage() ? t.getMessage().toLowerCase() : null;
		
		return false
			|| null != msg
			&& msg.contains("apn is not specified")
		;
	}

	
	
	/**
	 * Remote server closed the connection.
	 */
	public static boolean isRemoteConnectionClosed( final java.net.SocketException e )
	{
		WtcLog.warn(TAG, "isRemoteConnectionClosed(...)");

    	// Both this and isLocalConnectionClosed log on every call, and e must not be null.
    	if ( e.getCause() != null ) WtcLog.info(TAG, "isRemoteConnectionClosed: cause="+e.getCause(), e.getCause());

    	
		// Detect the distinctive words of the message.

		final String msg = null != e.getMessage() ? e.getMessage().toLowerCase() : null;
		
		return false
			|| null != msg && msg.contains("connection reset by peer")
		;
	}

	
	
	/**
	 * Local side closed the connection.
	 */
	public static boolean isLocalConnectionClosed( final java.net.SocketException e )
	{
		WtcLog.warn(TAG, "isLocalConnectionClosed(...)");

    	if ( e.getCause() != null ) WtcLog.info(TAG, "isLocalConnectionClosed: cause="+e.getCause(), e.getCause());

    	
		// Detect the distinctive words of the message.

		final String msg = null != e.getMessage() ? e.getMessage().toLowerCase() : null;
		
		// "network is unreachable" also satisfies isUnreachable, so one exception can answer true
		// to both.
		return false
			|| null != msg && ( 
				msg.contains("connection timed out") 
				|| msg.contains("network is unreachable") 
			)
		;
	}

	
	
	/**
	 * The inner exception lives only in this field. IOException is built with no message or cause,
	 * so getMessage() and getCause() return null.
	 */
	protected WtcNetworkExceptionPlatform( final WtcInetSocketAddressPlatform address, Exception innerException )
	{
		this.address = address;
		this.innerException = innerException;
	}

	
	
	public WtcNetworkExceptionPlatform( final WtcUri uri, Exception innerException )
	{
		this(toWtcInetSocketAddress(uri), innerException);
	}

	

	@Override
	public String toString()
	{
		final StringBuffer result = new StringBuffer();

		result
			.append('{')
			.append("address=")				.append(address)
			.append(", innerException=")	.append(innerException)
			.append('}');

		return result.toString();
	}

	
	
	protected static WtcInetSocketAddressPlatform toWtcInetSocketAddress( final WtcUri uri )
	{
		// -1 means the URI gave no port. It defaults to 80 for http and 443 for https, else 0. For
		// example, https with no port gives host:443.
		int port = uri.getPort();
		
		if ( port == -1 )
			if ( "http".equals(uri.getScheme()) )
				port = 80;
			else if ( "https".equals(uri.getScheme()) )
				port = 443;
			else 
				port = 0;
		
		return new WtcInetSocketAddressPlatform(uri.getHost(), port);
	}

	
	
	
	/**
	 * Indicates the host name could not be resolved.
	 */
	public static class WtcNetworkUnknownHostException extends WtcNetworkExceptionPlatform
	{
		//------------------ Fields ------------------
	
		private static final long serialVersionUID = -4791427279849143246L;

		
		
		//------------------ Methods ------------------
	
		public WtcNetworkUnknownHostException(
				final WtcInetSocketAddressPlatform address, 
				final Exception innerException )
			{ super(address, innerException); }

		

		public WtcNetworkUnknownHostException(
				final WtcUri uri, 
				final Exception innerException)
			{ super(uri, innerException); }
	}

	
	/**
	 * Indicates the network or host is unreachable.
	 */
	public static class WtcNetworkUnreachableException extends WtcNetworkExceptionPlatform
	{
		//------------------ Fields ------------------
	
		private static final long serialVersionUID = -5749677690136934889L;

		
		
		//------------------ Methods ------------------
	
		public WtcNetworkUnreachableException(
				final WtcInetSocketAddressPlatform address, 
				final Exception innerException )
			{ super(address, innerException); }

		

		/**
		 * translate() is applied only through this constructor, not the one taking an address.
		 */
		public WtcNetworkUnreachableException(
				final WtcUri uri, 
				final Exception innerException)
			{ super(uri, translate(innerException)); }

		

		/**
		 * Hook to translate to a better exception class; currently returns the exception unchanged.
		 */
		public static Exception translate( final Exception e )
		{
			Exception result = e;

			if ( e instanceof ConnectException )
			{
				/* Java.net.SocketException: No route to host */
				
			}
			
			return result;
		}
	}

	
	public static class WtcNetworkHostnameNotVerifiedException extends WtcNetworkExceptionPlatform
	{
		//------------------ Fields ------------------
	
		private static final long serialVersionUID = -7278000041207334636L;

		
		
		//------------------ Methods ------------------

		public WtcNetworkHostnameNotVerifiedException(
			final WtcUri uri, 
			final Exception innerException)
			{ super(uri, innerException); }
	}
}
