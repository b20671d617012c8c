package com.belraria.luna.message;

import org.json.JSONString;

/** 
 * The luna version of a Message.
 * If the Message is sent to the service, it must contain callback 
 * information so the service knows how to respond.
 * 
 *
 * @param <T> The concrete message subclasses need to provide a payload, which is the content of the message with respect to whatever T is.
 */

public interface Message<T> extends JSONString {
  /** All system services have a base "/" category available. */
  public static final String CATEGORY_ROOT = "/";

  /**
   * The id, method and category route a message to a registered category object and its handler
   * method.
   */
  public void setId(String id);
  public String getId();
  public void setMethod(String method);
  public String getMethod();
  public void setCategory(String category);
  public String getCategory();
  public T getPayload();
  public void setPayload(T payload);
  /**
   * Sends the given message back to whoever sent this one; implementations may throw
   * UnsupportedOperationException when no reply is possible.
   */
  public boolean respond(Message<?> message) throws Exception;
}
