/*
 * Carries a bus command, its optional arguments and the ServiceMessage it came with, plus a flag
 * recording whether a status reply has already been sent. Messages created inside the service have
 * no real ServiceMessage. For those, createInternalLunaBusMessage builds an iServiceMessage from a
 * JSON string. getSvcMsg returns that iServiceMessage whenever the internal flag is set, so
 * handlers read the payload the same way for both kinds of message.
 */
package com.belraria.telephony;

import com.belraria.luna.service.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a LunaBus command with its ServiceMessage, or with a JSON payload
 * when the message is created internally.
 */
public class LunaBusMessage
{
    private final String command;
    private final ServiceMessage svcMsg;
    private final String[] args;
    private boolean reqStatusResponseSent;

    private boolean internalOnly = false;
    private String internalJsonPayload = null;

    private iServiceMessage isvcMsg = null;

    /**
     * Leaves args null. A call with just two arguments picks this constructor over the varargs
     * one, so getArgs then returns null rather than an empty array.
     */
    public LunaBusMessage(String command, ServiceMessage svcMsg)
    {
    	reqStatusResponseSent = false;
        this.command = command;
        this.svcMsg = svcMsg;
        this.args = null;
        this.internalOnly = false;
    }

    public LunaBusMessage(String command, ServiceMessage svcMsg, String... args)
    {
    	reqStatusResponseSent = false;
        this.command = command;
        this.svcMsg = svcMsg;
        this.args = args;
        this.internalOnly = false;
    }

    /*
     * This will only get instanced when this bus message comes internally.
     */
    public static class iServiceMessage extends ServiceMessage
    {
    	private String jsonPayload = null;

    	/**
    	 * getPayload and toJSONString return the stored string as given. getJSONPayload parses it
    	 * anew on each call and throws JSONException if it is not valid JSON.
    	 */
    	public iServiceMessage(String jsonPayload)
    	{
    		this.jsonPayload = jsonPayload;
    	}

		@Override
		public String getPayload()
		{
			return this.jsonPayload;
		}

		@Override
		public JSONObject getJSONPayload() throws JSONException
		{
			return new JSONObject(jsonPayload);
		}

		public String toJSONString()
		{
			return this.getPayload();
		}
    }

    public static LunaBusMessage createInternalLunaBusMessage(String command, String jsonPayload, String... args)
    {
    	// Returns null instead of a message when either command or payload is null. The args may
    	// be omitted.
    	if (jsonPayload == null || command == null)
    	{
    		return null;
    	}

    	LunaBusMessage intMsg = new LunaBusMessage(command, null, args);
    	intMsg.setInternalOnly();
    	intMsg.internalJsonPayload = jsonPayload;
    	intMsg.isvcMsg = new iServiceMessage(jsonPayload);
    	return intMsg;
    }

    /**
     * Once this flag is set, getSvcMsg returns isvcMsg, which only createInternalLunaBusMessage
     * assigns. Setting the flag on any other message makes getSvcMsg return null.
     */
    public void setInternalOnly()
    {
    	this.internalOnly = true;
    }

    public boolean isInternalOnly()
    {
    	return this.internalOnly;
    }

    public ServiceMessage getSvcMsg()
    {
    	if (internalOnly)
    	{
    		return this.isvcMsg;
    	}
    	else
    	{
    		return svcMsg;
    	}
    }

    public String getCommand()
    {
        return command;
    }

    public String[] getArgs()
    {
        return args;
    }

    public boolean isReqStatusResponseSent()
    {
        return reqStatusResponseSent;
    }

    public void setReqStatusResponseSent(boolean reqStatusResponseSent)
    {
        this.reqStatusResponseSent = reqStatusResponseSent;
    }
}
