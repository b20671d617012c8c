package com.belraria.luna.service;

import com.belraria.luna.LSException;
import com.belraria.luna.json.JSONPayload;
import com.belraria.luna.message.ErrorResponse;
import com.belraria.luna.message.Message;
import com.belraria.luna.message.SimpleMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;
import org.json.JSONString;

/**
 * A bus message: a call that reached a service (respond* send replies back through the hub), or a
 * reply that reached a caller's callback (getResponseToken() matches the MessageReceipt's token).
 * A message without a reply route (built inside the VM) drops its replies.
 * Equality is identity.
 */
public class ServiceMessage extends SimpleMessage<String> implements JSONPayload {

  /** Bus name (or anonymous id) of the caller, or of the replying service for a reply. */
  String senderName;
  String applicationID;
  long responseToken;
  /** The call came from the public side of the bus. */
  boolean publicCall;
  /**
   * Set from the payload's "subscribe" when the hub delivers the call. A subscription stays live
   * after its replies.
   */
  boolean subscription;

  /** Reply route: the service that received the call and the hub's id for the call. */
  LunaServiceThread route;
  /**
   * Also the message id, in text form.
   */
  long callId;

  public ServiceMessage() {
  }

  public JSONObject getJSONPayload() throws JSONException {
    String p = getPayload();
    // A null payload gives an empty object. Text that is not valid JSON throws.
    return (p == null) ? new JSONObject() : new JSONObject(p);
  }

  public JSONPayload setJSONPayload(JSONString jsonString) {
    setPayload(jsonString.toJSONString());
    return this;
  }

  public JSONPayload setJSONPayload(JSONSerializable jsonSerializableObject) {
    setPayload(jsonSerializableObject.toJSONString());
    return this;
  }

  public JSONPayload setJSONPayload(JSONObject jsonObject) {
    setPayload(jsonObject.toString());
    return this;
  }

  public JSONObject toJSONObject() {
    try {
      return getJSONPayload();
    } catch (JSONException e) {
      // Returns null when the payload is not valid JSON.
      return null;
    }
  }

  public String getApplicationID() {
    return applicationID;
  }

  public String getSender() {
    return senderName;
  }

  public long getResponseToken() {
    return responseToken;
  }

  /** Sends json to the caller; false when there is no reply route or the call is over. */
  public boolean respond(String json) throws LSException {
    // Messages built inside the VM have no route, so their replies are dropped.
    if (route == null) {
      return false;
    }
    // Throws LSException when the hub link is down and cannot be opened again.
    return route.reply(this, json);
  }

  /**
   * Sends the message's JSON (an ErrorMessage gives {"returnValue":false,"errorCode","errorText"}).
   * Declares no LSException because SimpleMessage.respond declares none; a failed write is
   * reported as false.
   */
  @Override
  public boolean respond(Message<?> message) {
    if (message == null) {
      return false;
    }
    try {
      return respond(message.toJSONString());
    } catch (LSException e) {
      // A lost hub link becomes false, because this override cannot throw.
      return false;
    }
  }

  public boolean respondError(String errorCode, String errorText) throws LSException {
    return respond(new ErrorResponse(errorCode, errorText).toJSONString());
  }

  public boolean respondErrorCode(String errorCode) throws LSException {
    JSONObject json = new JSONObject();
    try {
      json.put("returnValue", false);
      json.put("errorCode", errorCode);
    } catch (JSONException e) {
      // put only fails on a null key
    }
    return respond(json.toString());
  }

  public boolean respondTrue() throws LSException {
    return respond("{\"returnValue\":true}");
  }
}
