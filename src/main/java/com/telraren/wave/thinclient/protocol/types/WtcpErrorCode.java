/*
 * Holds a protocol error code read as one byte, plus a sub-code byte only when the code is
 * EXTENDED; the static helpers treat a null code as success, and equals compares both parts.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * Represents a error code, which has a sub error code component in specified cases.
 */
public class WtcpErrorCode implements IWtcpReceivable
{
    /**
     * This shared instance has a sub-code of zero, so equals matches any decoded OK code, because
     * decoding resets the sub-code to zero.
     */
    public static final WtcpErrorCode OK = new WtcpErrorCode(WtcpConstants.WtcpErrorCodes.OK);
	
	private int errorCode;
	private int subErrorCode;

	/**
	 * A null reference counts as OK here, and isError below treats null as no error, so the two
	 * helpers agree on null.
	 */
	public static boolean isOk(WtcpErrorCode errorCode) {
		return (errorCode == null || errorCode.isOK());
	}
	public static boolean isError(WtcpErrorCode errorCode) {
		return (errorCode != null && errorCode.isError());
	}

	public int getErrorCode() { return errorCode; }
	public int getSubErrorCode() { return subErrorCode; }
	
	public boolean isOK() {	return (errorCode == WtcpConstants.WtcpErrorCodes.OK); }
	public boolean isError() { return (errorCode != WtcpConstants.WtcpErrorCodes.OK); }

    /**
     * The sub-code is set to zero so that equals against a decoded non-extended code effectively
     * compares only the main code.
     */
    public WtcpErrorCode(int errorCode) {
        this.errorCode = errorCode;
        this.subErrorCode = 0;
    }
	
	public WtcpErrorCode(IWtcMemoryStream inputStream) {
		loadNetworkToHostOrder(inputStream);
	}

	/** @see IWtcpReceivable#loadNetworkToHostOrder */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		errorCode = inputStream.readInt8();
		// error code 32 is followed by a sub error code
		if (errorCode == WtcpConstants.WtcpErrorCodes.EXTENDED) {
			subErrorCode = inputStream.readInt8();
		} else {
			// Clearing the sub-code matters when an object is reloaded, since a stale value from
			// an earlier EXTENDED read would otherwise leak into equals.
			subErrorCode = 0;
		}
	}
	
	/** @see Object#equals(Object) */
	public boolean equals(Object o)
	{
		if (o == null) {
			return false;
		}
		if (!(o instanceof WtcpErrorCode)) {
			return false;
		}
		
		return (errorCode == ((WtcpErrorCode)o).errorCode) &&
			   (subErrorCode == ((WtcpErrorCode)o).subErrorCode);
	}
	
	/** @see Object#toString() */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{errorCode=").append(WtcpConstants.WtcpErrorCodes.toString(errorCode));
		if (errorCode == WtcpConstants.WtcpErrorCodes.EXTENDED) {
			sb.append(", subErrorCode=").append(WtcpConstants.WtcpErrorCodes.toString(subErrorCode));
		}
		sb.append('}');
		return sb.toString();
	}
}
