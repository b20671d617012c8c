/*
 * A SocketTimeoutException subtype that carries only a message, so handlers catching socket
 * timeouts also catch it.
 */
package com.belraria.mail.exceptions;

import java.net.SocketTimeoutException;

public class RequestTimeoutException extends SocketTimeoutException
{
	private static final long serialVersionUID = 1L;
	
	 public RequestTimeoutException (String msg)
	 {
	        super (msg);
	 }

}
