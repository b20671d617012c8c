package com.belraria.luna.service;

/**
 * Returned for every call a service sends: the token that its replies carry
 * (ServiceMessage.getResponseToken()), and cancel() to end the call or subscription.
 */
public class MessageReceipt {

  private final LunaServiceThread owner;
  private final long token;

  MessageReceipt(LunaServiceThread owner, long token) {
    this.owner = owner;
    this.token = token;
  }

  public long getToken() {
    return token;
  }

  /** Stops the replies; the called service gets its cancelMessage. */
  public void cancel() {
    // Drops pending replies at once, then sends the hub a cancel. If there is no link, nothing is
    // sent.
    owner.cancelCall(token);
  }
}
