/*
 * Checks a proxy for client software updates and turns the server's answer into update flags.
 * checkForUpdate takes the proxy's version check URL, adds pc and ver query parameters, signs the
 * URI with a random nonce through WtcLocator.verifyQuery and requests XML. It then requires a
 * ServerResponse root with a numeric Error attribute equal to OK and exactly one
 * SoftwareVersionInfo element. The constructor reads that element's attributes into final fields
 * that the getters expose. Any failure is thrown as WtcUpdateException, or as
 * WtcUpdateErrorException when the server reports a non-OK code.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.kexcrypto.WtcCryptoUtilPlatform;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.net.WtcNet;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcVersionString;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WtcUpdate 
{
	private final static String TAG = WtcLog.TAG(WtcUpdate.class);
	
	public static class WtcUpdateException extends Exception
	{
		public final WtcUri uri;
		/**
		 * Null whenever a constructor without an inner exception was used.
		 */
		public final Exception innerException; // may be null
		
		/**
		 * Sets no message; WtcUpdateErrorException uses it and describes itself through its own
		 * toString instead.
		 */
		protected WtcUpdateException(WtcUri uri)
		{
			this.uri = uri;
			innerException = null;
		}
		
		public WtcUpdateException(String message)
		{
			this(null, message, null);
		}
		
		public WtcUpdateException(WtcUri uri, String message)
		{
			this(uri, message, null);
		}
		
		public WtcUpdateException(WtcUri uri, String message, Exception innerException)
		{
			super(message);
			this.uri = uri;
			this.innerException = innerException;
		}
	}
	
	public static class WtcUpdateErrorException extends WtcUpdateException
	{
		public final String clientPackageCode;
		public final int errorCode;
		
		public WtcUpdateErrorException(WtcUri uri, String clientPackageCode, int errorCode)
		{
			super(uri);
			this.clientPackageCode = clientPackageCode;
			this.errorCode = errorCode;
		}
		
		@Override
		public String toString()
		{
			// The error code is rendered through WtcLocatorErrorCodes, so update errors print with
			// the same names as locator errors.
			return "WtcUpdateErrorException " +
					"[clientPackageCode=\"" + clientPackageCode + "\", " +
					"errorCode=" + WtcLocatorErrorCodes.toString(errorCode) + "]";
		}
	}
	
	protected final WtcVersionString updateVersion;
	protected final WtcUri updateUri;
	protected final boolean updateRequired; // MUST be updated
	protected final boolean updateAvailable; // CAN be updated
	
	// parse the sviNode
	protected WtcUpdate(
			Node softwareVersionInfoNode, 
			WtcVersionString clientVersion)
					throws WtcUpdateException
	{
		String attrCurrVersion,
				attrInstallLocationURI,
				attrForceSoftwareUpdate;
		
		// CurrVersion, InstallLocationURI and ForceSoftwareUpdate are read by exact name from the
		// single SoftwareVersionInfo node passed by checkForUpdate.
		final NamedNodeMap attributes = softwareVersionInfoNode.getAttributes();
		if (attributes == null) {
			throw new WtcUpdateException("SoftwareVersionInfo node has no attributes");
		} else {
			attrCurrVersion = attributes.getNamedItem("CurrVersion").getNodeValue();
			attrInstallLocationURI = attributes.getNamedItem("InstallLocationURI").getNodeValue();
			attrForceSoftwareUpdate = attributes.getNamedItem("ForceSoftwareUpdate").getNodeValue();
		}
		
		updateVersion = new WtcVersionString(attrCurrVersion);
		updateUri = WtcUriPlatform.parse(attrInstallLocationURI);
		// Only an exact "Y" forces an update, and only when the versions differ; for example,
		// server 2.0 with client 1.5 and "Y" gives true, while client 2.0 gives false even with
		// "Y".
		updateRequired = attrForceSoftwareUpdate.equals("Y") && !updateVersion.equals(clientVersion);
		// A forced version counts as available even when it is older; for example, server 1.0 with
		// client 1.5 and "Y" gives updateRequired true, so updateAvailable is true although
		// greaterThan is false.
		updateAvailable = updateVersion.greaterThan(clientVersion) || updateRequired;
	}
	
	/*
	 * Returns the latest software version available.
	 * This value holds valid state even if updating is not available.
	 */
	public WtcVersionString getVersion() {
		return updateVersion;
	}
	
	/*
	 * Returns the URI of the latest client update. 
	 * This value holds valid state even if updating is not available. 
	 */
	public WtcUri getUri() {
		return updateUri;
	}

	/*
	 * Returns whether the client software is required to be updated. 
	 */
	public boolean isRequired() {
		return updateRequired;
	}
	
	/*
	 * Returns whether the client software is available to be updated. 
	 */
	public boolean isAvailable() {
		return updateAvailable;
	}
	
	@Override
	public String toString() 
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("updateAvailable=").append(updateAvailable);
		sb.append(",");
		sb.append("updateRequired=").append(updateRequired);
		sb.append(",");
		sb.append("updateVersion=").append(updateVersion);
		sb.append(",");
		sb.append("updateUri=\"").append(updateUri).append("\"");
		sb.append("}");
		return sb.toString();
	}
	
	/*
	 * Queries the proxy's software version check URL for the specified clientPackageCode
	 * and returns the parsed update information.
	 */
	public static WtcUpdate checkForUpdate(WtcProxyInfo proxy, String clientPackageCode, WtcVersionString clientVersion)
			throws IOException, WtcUpdateException
	{
		try {
			WtcLog.info(TAG, "+checkForUpdate(proxy=" + proxy + ", clientPackageCode=\"" + clientPackageCode + "\", clientVersion=" + clientVersion + ")");
			
			String dataUrl = proxy.getSoftwareVersionCheckURL();
			
			/* 
			 * Query parameters:
			 * pc=<packageCode>
			 * &ver=<packageVer>
			 * &nonce=<nonce>
			 */ 
			WtcUri uriUpdate = WtcUriPlatform.parse(dataUrl);
			final WtcUri.Builder builder = uriUpdate.buildUpon();
			builder.appendQueryParameter("pc", clientPackageCode);
			builder.appendQueryParameter("ver", clientVersion.toString());
			// The built URI replaces the parsed one, so the nonce signing below covers the pc and
			// ver parameters.
			uriUpdate = builder.build();

			// sign URI with a random nonce
			uriUpdate = WtcLocator.verifyQuery(uriUpdate, "nonce", WtcCryptoUtilPlatform.getRandomInt64());
			
			// waits for a valid XML response
			Element xmlDoc;
			try {
				xmlDoc = WtcNet.makeRequestXml(uriUpdate);
			} catch (WtcLocatorException.WtcLocatorResponseInvalidException e) {
				// Wraps the locator's invalid-response exception so the caller gets the request
				// URI along with the cause.
				throw new WtcUpdate.WtcUpdateException(uriUpdate, "makeRequestXml", e);
			}
			// A null result from makeRequestXml is treated as an invalid response and reported
			// with the request URI.
			if (xmlDoc == null)
				throw new WtcUpdate.WtcUpdateException(uriUpdate, "XML response not valid");
			
			final String tagName = xmlDoc.getTagName();
			if (!tagName.equals("ServerResponse"))
				throw new WtcUpdate.WtcUpdateException(uriUpdate, "XML root node name is not \"ServerResponse\"");
			
			final String error = xmlDoc.getAttribute("Error");
			if (WtcString.isNullOrEmpty(error))
				throw new WtcUpdate.WtcUpdateException(uriUpdate, "ServerResponse node has no \"Error\" attribute");
			
			// A non-numeric Error value makes Integer.parseInt throw NumberFormatException out of
			// this method; a numeric value other than OK becomes WtcUpdateErrorException.
			final int errorCode = Integer.parseInt(error);
			if (errorCode != WtcLocatorErrorCodes.OK) {
				throw new WtcUpdate.WtcUpdateErrorException(uriUpdate, clientPackageCode, errorCode);
			}
			
			NodeList sviNodes = xmlDoc.getElementsByTagName("SoftwareVersionInfo");
			if (sviNodes == null)
				throw new WtcUpdate.WtcUpdateException(uriUpdate, "ServerResponse node has no \"SoftwareVersionInfo\" child node(s)");

			final int sviCount = sviNodes.getLength();
			// Exactly one SoftwareVersionInfo element is accepted; zero or several both end in the
			// same exception.
			if (sviCount != 1)
				throw new WtcUpdate.WtcUpdateException(uriUpdate, "ServerResponse node \"SoftwareVersionInfo\" must only have one child node");
			
			final Node sviNode = sviNodes.item(0);
			return new WtcUpdate(sviNode, clientVersion);
		} finally {
			// Runs on both return and throw, so every entry log line has a matching exit line.
			WtcLog.info(TAG, "-checkForUpdate(proxy=" + proxy + ", clientPackageCode=\"" + clientPackageCode + "\", clientVersion=" + clientVersion + ")");
		}
	}
}
