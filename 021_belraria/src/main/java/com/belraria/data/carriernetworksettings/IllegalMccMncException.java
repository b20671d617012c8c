package com.belraria.data.carriernetworksettings;

/**
 * This exception is thrown to indicate that mcc and/or mnc are not in a legal format.
 */
public class IllegalMccMncException extends Exception {
	/**
	 * The serialization version is fixed at 1, so a serialized instance can be read back only
	 * while this class stays compatible with that form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a <code>IllegalMccMncException</code> with a "Invalid mnc or mcc." detail message.
	 */
	public IllegalMccMncException() {
		super("Invalid mnc or mcc.");
	}

	/**
  	 * Constructs a <code>IllegalMccMncException</code> with the specified detail message, which can later be retrieved
  	 * by the <code>getMessage()</code> method.
  	 * 
   	 * @param message
   	 *            The <code>String</code> containing the detail message.
   	 */
	public IllegalMccMncException(String message) {
		super(message);
	}

	/**
  	 * Constructs a <code>IllegalMccMncException</code> with the specified cause.
 	*/
	public IllegalMccMncException(Throwable cause) {
		super(cause);
	}

	/**
 	* Constructs a <code>IllegalMccMncException</code> with the specified detail message and root cause, which can later
  	* be retrieved by the <code>getMessage()</code> and <code>getCause()</code> methods respectively.
  	* 
   	* @param message
  	*            The <code>String</code> containing the detail message.
 	* @param cause
  	*            the root cause of this failure.
 	*/
	public IllegalMccMncException(String message, Throwable cause) {
		super(message, cause);
	}

}
