package com.belraria.service.login;

import com.belraria.accounts.AccountErrorCodes;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;

/**
 * Represents the result of a login to a given service. If a login call is successful, it returns a null errorMessage. Otherwise,
 * the error message is set to an error code that identifies the issue. Additionally, there is an optional response field
 * that can carry a response from the service.
 */
public class LoginResult implements JSONSerializable, AccountErrorCodes {
	private boolean success;
	private String errorMessage;
    private String response;
    
	public boolean isSuccess() {
		return success;
	}
	public LoginResult setSuccess(boolean success) {
		this.success = success;
		// Success clears the error and failure sets the generic code, so call setErrorMessage
		// after this to keep a specific code.
		if (success) {
			errorMessage = null;
		} else {
			errorMessage = "AcctMgr_Generic_Error";
		}
		return this;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public LoginResult setErrorMessage(String errorMsg) {
		errorMessage = errorMsg;
		return this;
	}
	
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			o.put("success", success);
			// Null fields are left out of the JSON, so a successful result carries only "success"
			// unless a response was set.
			if (errorMessage != null) {
				o.put("errorMessage", errorMessage);
			}
            if (response != null) {
                o.put("response", response);
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	public String toJSONString() {
		return toJSONObject().toString();
	}

	/**
	 * Throws on null; only network and generic errors count as retryable.
	 */
	public static boolean isErrorRetryable(final String errorMessage) {
		return ((errorMessage.equals("AcctMgr_Network_Error")) || (errorMessage.equals("AcctMgr_Generic_Error")));
	}
	
	/**
	 * Null is accepted and is not an authentication error.
	 */
	public static boolean isAuthenticationError(final String errorCode) {
		return ((errorCode != null) && (errorCode.equals("AcctMgr_Bad_Username") || errorCode.equals("AcctMgr_Bad_Password") || errorCode.equals("AcctMgr_Bad_Authentication")));
	}

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
