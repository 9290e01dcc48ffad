/*
 * Defines the checked exceptions the protocol stack raises, grouped by where the failure happened:
 * security setup, proxy locating and connecting, stack threads, message timeouts and receiving,
 * empty user profiles, session close and remote disconnect. The base class stores an optional
 * inner throwable, set once by its constructors. Each subclass adds public final fields that
 * describe its failure and are likewise set only in constructors. Most subclasses override
 * toString to print the short class name followed by those fields. Several intermediate types have
 * only protected constructors, so they can be caught as groups but are raised through their public
 * subclasses.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcThrowablePlatform;

public class WtcStackException extends Exception
{
	private static final long serialVersionUID = -5817927286364811188L;

	/**
	 * Kept in a public field instead of being handed to the Exception superclass, so handlers and
	 * the toString overrides read the cause from here; null when the failure had no underlying
	 * cause.
	 */
	public final Throwable innerThrowable; // may be null
	
	protected WtcStackException()
	{
		// Delegates with a null inner throwable; subclasses whose failure is fully described by
		// their own fields reach this through super().
		this(null);
	}
	
	protected WtcStackException(Throwable innerThrowable)
	{
		this.innerThrowable = innerThrowable;
	}
	
	//
	// security exceptions for proxy connect
	//
	public static class WtcStackSecurityException extends WtcStackException
	{
		private static final long serialVersionUID = -7598473310715972155L;
		
		/**
		 * The kexSize the security step was working with when it failed; it is printed by toString
		 * for both subclasses.
		 */
		public final int kexSize;
		
		protected WtcStackSecurityException(int kexSize, Throwable innerThrowable)
		{
			super(innerThrowable);
			this.kexSize = kexSize;
		}
		
		@Override
		public String toString()
		{
			// Prints kexSize, the inner throwable and its stack trace text on one line; the
			// initialization and agreement subclasses inherit this, so their output differs only
			// in the class name.
			return WtcString.getShortClassName(this) + 
					" [kexSize=" + kexSize + 
					", innerThrowable=" + innerThrowable + 
					", stackTrace=" + WtcThrowablePlatform.toStackTraceString(innerThrowable) + 
					"]";
		}
	}
	
	// a security exception occurred while initializing the security module
	public static class WtcStackSecurityInitializationException extends WtcStackSecurityException
	{
		private static final long serialVersionUID = 5103920114279898806L;

		public WtcStackSecurityInitializationException(int kexSize, Throwable innerThrowable)
		{
			super(kexSize, innerThrowable);
		}
	}
	
	// a security exception occurred during the key exchange/agreement
	public static class WtcStackSecurityAgreementException extends WtcStackSecurityException
	{
		private static final long serialVersionUID = -3110075628675143764L;
		
		public WtcStackSecurityAgreementException(int kexSize, Throwable innerThrowable)
		{
			super(kexSize, innerThrowable);
		}
	}
	
	//
	// proxy exceptions
	//
	public static class WtcStackProxyLocateException extends WtcStackException
	{
		private static final long serialVersionUID = -8726861258264729352L;
		
		/**
		 * Both constructors exist so a locate failure can be raised with or without an underlying
		 * cause; the no-argument form leaves innerThrowable null.
		 */
		protected WtcStackProxyLocateException()
		{
			super();
		}
		
		protected WtcStackProxyLocateException(Throwable innerThrowable)
		{
			super(innerThrowable);
		}
	}
	
	// a locator exception occurred while trying to lookup the proxy through the locator uri
	public static class WtcStackProxyLocateLocatorException extends WtcStackProxyLocateException
	{
		private static final long serialVersionUID = -6208816106633309795L;
		
		/**
		 * The locator URI that was being queried when the lookup failed; it is printed first in
		 * toString.
		 */
		public final WtcUri locator;
		
		public WtcStackProxyLocateLocatorException(WtcUri locator, Throwable innerThrowable)
		{
			super(innerThrowable);
			this.locator = locator;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) + 
					" [locator=" + locator +
					", innerThrowable=" + innerThrowable + 
					", stackTrace=" + WtcThrowablePlatform.toStackTraceString(innerThrowable) + 
					"]";
		}
	}
	
	// a proxy connection exception occurred while trying to connect to the proxy
	public static class WtcStackProxyConnectException extends WtcStackException
	{
		private static final long serialVersionUID = 7666409524855840032L;
		
		/**
		 * The proxy address the connection attempt targeted, so logs show which of several located
		 * proxies failed.
		 */
		public final WtcInetSocketAddressPlatform proxy;
		
		public WtcStackProxyConnectException(WtcInetSocketAddressPlatform proxy, Throwable innerThrowable)
		{
			super(innerThrowable);
			this.proxy = proxy;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) + 
					" [proxy=" + proxy +
					", innerThrowable=" + innerThrowable + 
					", stackTrace=" + WtcThrowablePlatform.toStackTraceString(innerThrowable) + 
					"]";
		}
	}
	
	//
	// thread exceptions
	//
	
	/*
	 * A runtime exception occurred in one of the stack threads while handling a message.
	 * Carries the method source, the message and the inner throwable.
	 */
	public static class WtcStackThreadException extends WtcStackException
	{
		private static final long serialVersionUID = 4892213481531605691L;

		/**
		 * Names the stack method that was handling the message; printed as-is in toString.
		 */
		public final String source;
		/**
		 * The message being handled when the runtime exception escaped; toString reads its type,
		 * so it is expected to be non-null.
		 */
		public final WtcpMessage message;
		
		protected WtcStackThreadException(String source, WtcpMessage message, Throwable innerThrowable)
		{
			super(innerThrowable);
			this.source = source;
			this.message = message;
		}
		
		@Override
		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append(WtcString.getShortClassName(this));
			sb.append(" [");
			sb.append("source=");
			sb.append(source);
			sb.append(", message=");
			// The format passed to message.toString depends on the message type: CONTROL messages
			// use 'a' and every other type uses 'x'.
			switch (message.getMessageType()) {
			case WtcpConstants.WtcpMessageType.CONTROL:
				sb.append(message.toString('a'));
				break;
			default:
				sb.append(message.toString('x'));
				break;
			}
			sb.append(", innerThrowable=");
			sb.append(innerThrowable);
			sb.append(", stackTrace=");
			sb.append(WtcThrowablePlatform.toStackTraceString(innerThrowable));
			sb.append(']');
			return sb.toString();
		}
	}
	
	/*
	 * A runtime exception occurred while sending outbound messages.
	 */
	public static class WtcStackThreadSendException extends WtcStackThreadException
	{
		private static final long serialVersionUID = 7260979662066040144L;
		
		public WtcStackThreadSendException(String source, WtcpMessage message, Throwable innerThrowable)
		{
			super(source, message, innerThrowable);
		}
	}
	
	/*
	 * A runtime exception occurred while processing inbound messages.
	 */
	public static class WtcStackThreadProcessReceivedMessagesException extends WtcStackThreadException
	{
		private static final long serialVersionUID = -3452870499323479648L;
		
		public WtcStackThreadProcessReceivedMessagesException(String source, WtcpMessage message, Throwable innerThrowable)
		{
			super(source, message, innerThrowable);
		}
	}
	
	//
	// message exceptions
	//
	public static class WtcStackMessageRequestResponseTimeoutException extends WtcStackException
	{
		private static final long serialVersionUID = -2055063305631083722L;
		
		/**
		 * The response wait that was allowed and the time that actually passed, both in
		 * milliseconds; for example, expectedMs 5000 with actualMs 5230 shows the response was 230
		 * ms late.
		 */
		public final long expectedMs;
		public final long actualMs;
		
		/**
		 * These three values identify the request that got no timely response; toString prints the
		 * type and op code as names from WtcpConstants instead of raw numbers.
		 */
		public final byte messageType;
		public final int opCode;
		public final int transactionId;
		
		/**
		 * No inner throwable is taken, so innerThrowable stays null for timeouts.
		 */
		public WtcStackMessageRequestResponseTimeoutException(long expectedMs, long actualMs, byte messageType, int opCode, int transactionId)
		{
			this.expectedMs = expectedMs;
			this.actualMs = actualMs;
			
			this.messageType = messageType;
			this.opCode = opCode;
			this.transactionId = transactionId;
		}
		
		@Override
		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append(WtcString.getShortClassName(this));
			sb.append(" [");
			sb.append("expectedMs=").append(expectedMs);
			sb.append(", actualMs=").append(actualMs);
			sb.append(", messageType=").append(WtcpConstants.WtcpMessageType.toString(messageType));
			sb.append(", opCode=").append(WtcpConstants.WtcpOpCode.toString(opCode));
			sb.append(", transactionId=").append(transactionId);
			sb.append(']');
			return sb.toString();
		}
	}
	
	public static class WtcStackMessageReceiveException extends WtcStackException
	{
		private static final long serialVersionUID = -6610253798267797196L;
		
		/**
		 * Receive failures are described by subclass fields alone, so the base for this group
		 * never carries an inner throwable.
		 */
		protected WtcStackMessageReceiveException()
		{
			super();
		}
	}
	
	/*
	 * Buffer overflow
	 * 
	 * When a buffer overflows from receiving more data that the length specified
	 * by the header/message.
	 * 
	 */
	public static class WtcStackMessageReceiveOverflowException extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -4196740541075378088L;
		
		/**
		 * The length allowed by the header or message and the length actually received; for
		 * example, maximumLength 64 with actualLength 80 means 16 bytes arrived beyond the limit.
		 */
		public final int maximumLength;
		public final int actualLength;
		
		public WtcStackMessageReceiveOverflowException(int maximumLength, int actualLength)
		{
			this.maximumLength = maximumLength;
			this.actualLength = actualLength;
		}
		
		@Override
		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append(WtcString.getShortClassName(this));
			sb.append(" [");
			sb.append("maximumLength=").append(maximumLength);
			sb.append(", actualLength=").append(actualLength);
			sb.append(']');
			return sb.toString();
		}
	}
	
	/*
	 * Buffer underflow
	 * 
	 * When a buffer underflows when attempting to process the header/message, because not all of the data
	 * was available.
	 * 
	 */
	public static class WtcStackMessageReceiveUnderflowException extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -6582578480348308616L;
		
		/**
		 * The length needed to process the header or message and the length available; for
		 * example, minimumLength 12 with actualLength 8 means 4 bytes were still missing.
		 */
		public final int minimumLength;
		public final int actualLength;
		
		public WtcStackMessageReceiveUnderflowException(int minimumLength, int actualLength)
		{
			this.minimumLength = minimumLength;
			this.actualLength = actualLength;
		}
		
		@Override
		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append(WtcString.getShortClassName(this));
			sb.append(" [");
			sb.append("minimumLength=").append(minimumLength);
			sb.append(", actualLength=").append(actualLength);
			sb.append(']');
			return sb.toString();
		}
	}
	
	/*
	 * Message type unknown
	 * 
	 */
	public static class WtcStackMessageReceiveTypeUnknownException extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -7268841278103344103L;
		
		/**
		 * The raw type byte that matched no known message type; toString passes it through
		 * WtcpConstants to render it.
		 */
		public final byte messageType;
		
		public WtcStackMessageReceiveTypeUnknownException(byte messageType)
		{
			this.messageType = messageType;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) + " [messageType=" + WtcpConstants.WtcpMessageType.toString(messageType) + "]";
		}
	}
	
	public static class WtcStackMessageReceiveHeaderInvalidException extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -7949453646823246973L;
		
		/**
		 * The header that failed validation, kept whole so toString can print all of its fields.
		 */
		public final WtcpHeader header;
		
		public WtcStackMessageReceiveHeaderInvalidException(WtcpHeader header)
		{
			this.header = header;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) + " [header=" + header + "]";
		}
	}
	
	public static class WtcStackMessageReceiveResponseUnexpectedException extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = 360662926229738916L;
		
		/**
		 * Identify the response that arrived without being expected; the op code is rendered by
		 * name in toString.
		 */
		public final int opCode;
		public final int transactionId;
		
		public WtcStackMessageReceiveResponseUnexpectedException(int opCode, int transactionId)
		{
			this.opCode = opCode;
			this.transactionId = transactionId;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) + 
					" [opCode=" + WtcpConstants.WtcpOpCode.toString(opCode) + 
					", transactionId=" + transactionId + 
					"]";
		}
	}
	
	/*
	 * The computed user profiles resulted in an empty list, therefore no user can start a
	 * session without it.
	 * 
	 */
	public static class WtcStackUserProfilesEmptyException extends WtcStackException
	{
		private static final long serialVersionUID = -7950612428704358476L;
		
		/**
		 * No fields beyond the base, so only the short class name is printed.
		 */
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this);
		}
	}
	
	//
	// session exceptions
	//
	public static class WtcStackSessionCloseException extends WtcStackException
	{
		private static final long serialVersionUID = 9018546009310564639L;
		
		/**
		 * Whether the close was unsolicited, kept next to the error code it was reported with.
		 */
		public final boolean unsolicited;
		public final WtcpErrorCode errorCode;
		
		public WtcStackSessionCloseException(boolean unsolicited, WtcpErrorCode errorCode)
		{
			this.unsolicited = unsolicited;
			// A null error code is replaced with OK, so the field is never null and toString
			// always prints a code.
			if (errorCode == null) {
				errorCode = WtcpErrorCode.OK;
			}
			this.errorCode = errorCode;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) + 
					" [unsolicited=" + unsolicited + 
					", errorCode=" + errorCode +
					"]";
		}
	}

	// remote host is unreachable; this can be from dropped packets or physical disconnection
	public static class WtcStackRemoteDisconnectException extends WtcStackException
	{
		private static final long serialVersionUID = -116123158739893286L;
		
		/**
		 * Carries no details, so toString prints only the short class name.
		 */
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this);
		}
	}
	
}
