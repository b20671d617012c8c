package com.belraria.luna.message;

import org.json.JSONString;

/**
 * A message passed between MessageThreads of this VM.
 * The sender and the response category/method tell respond() where the reply goes.
 *
 * @param <T> the payload type
 */
public class SimpleMessage<T> implements Message<T>, Cloneable {

  protected String id;
  protected String category;
  protected String method;
  protected T payload;

  /** Reply route: the thread that sent this message and the handler the reply goes to. */
  protected MessageThread sender;
  protected String responseCategory;
  protected String responseMethod;

  public SimpleMessage() {
  }

  public SimpleMessage(MessageThread sender) {
    // Only a message built with a sender can be answered with respond().
    this.sender = sender;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getMethod() {
    return method;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  public T getPayload() {
    return payload;
  }

  public void setPayload(T payload) {
    this.payload = payload;
  }

  /**
   * Posts a copy of m to the sender's queue at responseCategory/responseMethod (a copy, so shared
   * messages such as ErrorMessage.unknownMethod are never changed).
   * Throws UnsupportedOperationException when this message has no sender.
   */
  public boolean respond(Message<?> m) {
    if (sender == null) {
      throw new UnsupportedOperationException("message has no sender to respond to");
    }
    Message<?> reply = m;
    if (m instanceof SimpleMessage) {
      try {
        // The clone is shallow, so its payload object is shared with m.
        reply = ((SimpleMessage<?>) m).clone();
      } catch (CloneNotSupportedException e) {
        // SimpleMessage is Cloneable; keep the original
      }
    }
    // With no response category set, the reply goes to the root category.
    reply.setCategory(responseCategory == null ? CATEGORY_ROOT : responseCategory);
    reply.setMethod(responseMethod);
    sender.postMessage(reply);
    // Always true; a missing sender shows only as the exception above.
    return true;
  }

  /** The payload as JSON text: a JSONString gives its own text, a String is taken as JSON text. */
  public String toJSONString() {
    // No payload gives null, not the text "null".
    if (payload == null) {
      return null;
    }
    if (payload instanceof JSONString) {
      return ((JSONString) payload).toJSONString();
    }
    // Any other payload gives its toString(), which must already be JSON text for the receiver to
    // parse.
    return payload.toString();
  }

  @SuppressWarnings("unchecked")
  @Override
  public SimpleMessage<T> clone() throws CloneNotSupportedException {
    return (SimpleMessage<T>) super.clone();
  }
}
