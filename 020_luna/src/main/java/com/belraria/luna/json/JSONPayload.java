/*
 * Declares an object that hands out its content as a JSONObject and can be set from a JSONString,
 * another JSONSerializable or a JSONObject.
 */
package com.belraria.luna.json;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;
import org.json.JSONString;

/**
 * Wraps a JSONObject.
 *
 */
public interface JSONPayload extends JSONSerializable {

  public JSONObject getJSONPayload() throws JSONException;

  public JSONPayload setJSONPayload(JSONString jsonString);

  public JSONPayload setJSONPayload(JSONSerializable jsonSerializableObject);

  public JSONPayload setJSONPayload(JSONObject jsonObject);

}
