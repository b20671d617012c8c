/*
 * Message whose payload is always stored as a JSONObjectString wrapping a JSONObject.
 */
package com.belraria.mail.transports;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public class MailTransportMessage extends SimpleMessage<JSONString> {

	public MailTransportMessage()
	{
		// With no sender, the response category and method are both null.
		this(null, null, null);
	}
	
	public MailTransportMessage(MessageThread sender, String responseMethod)
	{
		this(sender, "/", responseMethod);
	}

    public MailTransportMessage(MessageThread sender, String responseCategory, String responseMethod)
	{
		super(sender);

		this.responseCategory = responseCategory;
		this.responseMethod = responseMethod;
		
		// The request category is fixed at "/", whatever the response category.
		this.category = "/";
	}
	
	@Override
	public void setPayload(JSONString payload)
	{
		try {
			// Any JSONString is reparsed from its text; malformed text surfaces as
			// IllegalArgumentException.
			setPayload(new JSONObject(payload.toJSONString()));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public void setPayload(JSONObject payload)
	{
		super.setPayload(new JSONObjectString(payload));
	}
	
	public JSONObject getJSONObject()
	{
		// Without a payload, a new empty object is returned, so edits to it are not stored.
		if(payload == null) return new JSONObject();
		return ((JSONObjectString) payload).getObject();
	}
}
