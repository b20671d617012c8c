/*
 * Builds an error reply payload: a JSON object holding returnValue false plus the error code and
 * text.
 */
package com.belraria.luna.message;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * The payload of an ErrorMessage: {"returnValue":false,"errorCode":...,"errorText":...}.
 */
public class ErrorResponse implements JSONString {

  protected String errorCode;
  protected String errorText;

  public ErrorResponse(String errorCode, String errorText) {
    this.errorCode = errorCode;
    this.errorText = errorText;
  }

  public String getErrorCode() {
    return errorCode;
  }

  /**
   * Builds a new object on each call. org.json leaves out a key whose value is null, so a null
   * errorText produces no errorText field.
   */
  public String toJSONString() {
    JSONObject json = new JSONObject();
    try {
      json.put("returnValue", false);
      json.put("errorCode", errorCode);
      json.put("errorText", errorText);
    } catch (JSONException e) {
      // put only fails on a null key
    }
    return json.toString();
  }
}
