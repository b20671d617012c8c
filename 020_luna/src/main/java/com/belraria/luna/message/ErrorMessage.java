/*
 * Builds messages whose payload is an ErrorResponse holding a code and a text, and keeps one ready
 * instance for each common failure. MessageThread replies with unknownMethod when no handler
 * matches, and builds a new message with the method-exception code when a handler throws.
 */
package com.belraria.luna.message;

/**
 *
 * This error message class maps to the typical error structure returned by most service calls:
 * json"Returns": {
 *    "errorCode": String,
 *    "errorText": String
 *} 
 * The following are all builtin errors exposed by the service itself.
 */

public class ErrorMessage extends SimpleMessage<ErrorResponse> {

  /**
   * These codes are the strings sent back to callers; the method-exception code has no shared
   * instance because its text carries the thrown cause.
   */
  public static final String ERROR_CODE_METHOD_EXCEPTION        = "ErrorGenericMethodException";
  public static final String ERROR_CODE_UNKNOWN_METHOD          = "ErrorGenericUnknownMethod"; 
  public static final String ERROR_CODE_INVALID_PARAMETER       = "ErrorGenericInvalidParameter"; 
  public static final String ERROR_CODE_SERVICE_NOT_FOUND       = "ErrorGenericServiceNotFound";
  public static final String ERROR_CODE_MESSAGE_FORMAT_ERROR    = "ErrorGenericMessageFormatError";
  public static final String ERROR_CODE_OPERATION_NOT_PERMITTED = "ErrorGenericOperationNotPermitted";
  
  /**
   * Each of these is a single shared object, so every sender of unknownMethod passes the same
   * instance.
   */
  public static ErrorMessage unknownMethod = new ErrorMessage(ERROR_CODE_UNKNOWN_METHOD, 
                                                              "Unknown Method");

  public static ErrorMessage invalidParameter = new ErrorMessage(ERROR_CODE_INVALID_PARAMETER, 
                                                                 "Invalid Parameter");

  public static ErrorMessage serviceNotFound = new ErrorMessage(ERROR_CODE_SERVICE_NOT_FOUND,  
                                                                "Service Not Found");

  public static ErrorMessage messageFormatError = new ErrorMessage(ERROR_CODE_MESSAGE_FORMAT_ERROR, 
                                                                   "Message Format Error");

  public static ErrorMessage permissionDenied = new ErrorMessage(ERROR_CODE_OPERATION_NOT_PERMITTED, 
                                                                 "Permission Denied");

  /**
   * Code and text are wrapped in one ErrorResponse that becomes this message's payload.
   */
  public ErrorMessage(String errorCode, String errorText) {
    setPayload(new ErrorResponse(errorCode, errorText));
  }

}
