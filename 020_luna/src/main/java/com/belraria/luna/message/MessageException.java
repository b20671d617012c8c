package com.belraria.luna.message;

/**
 * A common base class for exceptions concerning creating Messages or dealing with them incorrectly.
 */
public class MessageException extends Exception {

  private static final long serialVersionUID = 1L;
  protected Exception e = null;

  /**
   * Keeps the wrapped exception in a field rather than passing it to the superclass, so getCause()
   * does not return it.
   */
  public MessageException(Exception e) {
    this.e = e;
  }

  
}
