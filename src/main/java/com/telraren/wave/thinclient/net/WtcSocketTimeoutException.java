/*
 * SocketTimeoutException subtype adding no state; only its default constructor exists.
 */
package com.telraren.wave.thinclient.net;

import java.net.SocketTimeoutException;

public class WtcSocketTimeoutException extends SocketTimeoutException
{
}
