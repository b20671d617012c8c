package com.belraria.luna;

/**
 * Thrown when a message cannot be sent over the bus (the hub link is down or the write failed).
 */
public class LSException extends Exception {

  private static final long serialVersionUID = 1L;

  public LSException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public LSException(String message, Throwable cause) {
    super(message, cause);
  }
}
