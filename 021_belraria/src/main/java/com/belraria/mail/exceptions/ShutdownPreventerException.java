package com.belraria.mail.exceptions;

/**
 * An exception to be thrown by jobs that are being prevented from shutting down.
 *
 */
public class ShutdownPreventerException extends Exception {
	
	  /**
	   * A checked exception that is not a SyncFailedException, so callers must declare or catch it
	   * separately.
	   */
	  private static final long serialVersionUID = 1L;
	  /** Construct an exception with string parameter **/
	  public ShutdownPreventerException(String errorMessage) {
	     super(errorMessage); 
	  }
}
