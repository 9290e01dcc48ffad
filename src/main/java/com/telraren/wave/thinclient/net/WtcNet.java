package com.telraren.wave.thinclient.net;

import com.telraren.wave.thinclient.WtcLocatorException;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcXml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

import org.w3c.dom.Element;

public class WtcNet
{
	//------------------ Constants ------------------
	
	private static final String TAG = WtcLog.TAG(WtcNet.class);

	
	
	//------------------ Methods ------------------
	
	
	public static class WtcHttpResponseText
	{
		//------------------ Fields ------------------
	
		private final int responseCode;
		private final String response;
		
		
	
		//------------------ Constructors ------------------

		protected WtcHttpResponseText(
			final int responseCode,
			final String response )
		{
			this.responseCode = responseCode;
			this.response = response;
		}


		
		//------------------ Methods ------------------

		public int getResponseCode() { return responseCode; }
		public String getResponse() { return response; }
	}


	
	/**
	 * Make a request and return the response as an XML DOM;
	 * null if the response code is not 200.
	 */
	public static Element makeRequestXml( final WtcUri uri ) throws IOException, WtcLocatorException.WtcLocatorResponseInvalidException
	{
		try
		{
			WtcLog.info(TAG, "+makeRequestXml(" +uri+")");
			final WtcNet.WtcHttpResponseText response = WtcNet.makeRequestText(uri);
			
			// Parse to DOM.
			
			Element xmlDoc;
			
			try
			{
				 // A non-200 response is not parsed and yields null even when it has a body. A
				 // parse failure keeps the raw text in the thrown exception.
				 xmlDoc = HttpURLConnection.HTTP_OK == response.getResponseCode() ? WtcXml.toXmlDoc(response.response) : null;
			}
			catch ( WtcXml.WtcXmlException e )
			{
				throw new WtcLocatorException.WtcLocatorResponseInvalidException(e, response.response);
			}
			
			return xmlDoc;
		}
		finally
		{
			WtcLog.info(TAG, "-makeRequestXml(" +uri+")");			
		}
	}


	
	/**
	 * Follows 301, 302 and 307 redirects until some other code arrives. That response is returned
	 * with its body, error codes included.
	 */
	public static WtcHttpResponseText makeRequestText( final WtcUri uri ) throws IOException
	{
		// Declared outside the try so the exit log names the last URI requested, which differs
		// from uri after a redirect.
		WtcUri nextUri = uri;
		
		try
		{
			WtcLog.info(TAG, "+makeRequestText(" +uri+")");			
		
			// Request and possibly (various response codes) redirect to make a request.
			// Loop until a non-redirect response, or an exception is thrown.
			
			while ( true )
			{
				WtcLog.info(TAG, "Request: " +nextUri);

				// Open a HTTP connection to the URI. If it fails, throw an exception.
	
				final WtcHttpConnectionPlatform conn;
				
				try
				{
					WtcLog.info(TAG, "+WtcConnection.open(uri)");
					conn = WtcConnection.open(nextUri);
					WtcLog.info(TAG, "-WtcConnection.open(uri)");
				}
				catch ( final IOException e )
				{
					WtcLog.error(TAG, "EXCEPTION: makeRequestText conn=WtcConnection.open("+nextUri+")", e);
					throw e;
				}
				
				
				// Open for reading a InputStream which will eventually contain the HTTP's response.
					
				final InputStream inputStream;
				try
				{
					WtcLog.info(TAG, "+conn.openInputStream()");
					inputStream = conn.openInputStream();
					WtcLog.info(TAG, "-conn.openInputStream()");
				}
				catch ( final IOException e )
				{
					WtcLog.error(TAG, "EXCEPTION: makeRequestText inputStream=conn.openInputStream()", e);
					conn.close();
	
					// Known cases being translated to sub-classes
					
					IOException ioException = e;
					
					// Only these three cases are wrapped, keeping the original as the inner
					// exception and adding the request URI. Any other IOException is rethrown as
					// it came.
					if ( WtcNetworkExceptionPlatform.isUnreachable(ioException) )
						ioException = new WtcNetworkExceptionPlatform.WtcNetworkUnreachableException(nextUri, ioException);
					else if ( WtcNetworkExceptionPlatform.isUnknownHostException(ioException) )
						ioException = new WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException(nextUri, ioException);
					else if ( WtcNetworkExceptionPlatform.isHostnameNotVerified(ioException) )
						ioException = new WtcNetworkExceptionPlatform.WtcNetworkHostnameNotVerifiedException(nextUri, ioException);
					
					throw ioException;
				}
				
				// Get HTTP response code.
					
				final int responseCode;
				try
				{
					responseCode = conn.getResponseCode();
				}
				catch ( final IOException e )
				{
					// Nothing has been read yet; the stream and the connection are released as
					// after a read.
					inputStream.close();
					conn.close();
					throw e;
				}
				
				WtcLog.info(TAG, "responseCode=" +responseCode);
				
				// Read response data from the input stream.
				// If it fails, throw an exception.
	
				final Reader reader = new InputStreamReader(inputStream);
				final StringBuffer sb = new StringBuffer();
				final char[] buffer = new char[1024];
				int count;
				
				try
				{
					// read() returns -1 at end of stream; a read of 0 chars also ends the loop.
					while ( (count = reader.read(buffer)) > 0 )
						sb.append( new String(buffer, 0, count) );
				}
				catch ( final IOException e )
				{
					WtcLog.error(TAG, "EXCEPTION: makeRequestText reader.read(...)", e);
					throw e;
				}
				finally
				{
					reader.close();		// reader closes inputStream. see  javadoc for InputStreamReader.
					// Both are closed in the finally, so the connection is released even when
					// reading fails.
					conn.close();
				}
				
				final String response = sb.toString();
				
				WtcLog.info(TAG, "Response: " +response);
				
				
				// Return the reply or follow the redirect. 
			
				switch ( responseCode )
				{
					case HttpURLConnection.HTTP_MOVED_PERM :	// Moved Permanently
					case HttpURLConnection.HTTP_MOVED_TEMP :	// Found (Moved Temporarily)
					case 307 :	// Temporary Redirect
						final String newLocation = conn.getHeaderField("location");
						if ( null == newLocation ) throw new IOException("Missing \"location\" redirect header");
						nextUri = WtcUriPlatform.parse(newLocation);
						// Implicit continue;
						break;
					default :
						// Every code other than the three redirects ends the loop; only 200 avoids
						// the warning.
						if ( HttpURLConnection.HTTP_OK != responseCode )
							WtcLog.warn(TAG,
								"Unknown HTTP response."
								+" responseCode=" +responseCode
								+"; returning response anyway." 
							);
						// Return and exit the loop and this method.
						return new WtcHttpResponseText(responseCode, response);
				}
			}
		}
		finally
		{
			WtcLog.info(TAG, "-makeRequestText(" +nextUri+")");			
		}
	}
}
