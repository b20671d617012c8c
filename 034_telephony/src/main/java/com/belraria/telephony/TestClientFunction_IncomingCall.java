/*
 * Injects a fake incoming call into the telephony message queue for testing, optionally followed
 * by an answered state. execute reads the first argument as a sub-command and the JSON payload for
 * the call id, number, contact name and CNAP name, filling in made-up values for any that are
 * missing. It then queues the call-status messages on root and replies with the standard true
 * response.
 */
package com.belraria.telephony;

import org.json.JSONObject;

public class TestClientFunction_IncomingCall extends AbstractClientFunction {
	public static final String cmdName = "testclient_incoming";
	public static final String cmdName_andAnswer = "testclient_incoming_and_answer";
	public static final String ARG_IN_ID = "id";
	public static final String ARG_IN_NUMBER = "number";
	public static final String ARG_IN_NAME = "contactname";
	public static final String ARG_IN_CNAME = "cnapname";

	/**
	 * Shared by every instance and bumped once per generated id, so generated ids run 16, 17, 18
	 * and so on.
	 */
	private static int autoId = 16;
	
	private static int getNewId() {
		return autoId++;
	}

	public TestClientFunction_IncomingCall()
	{
        super();
	}
	public TestClientFunction_IncomingCall( TelephonyServer root )
	{
        super( root );
	}

	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		String[] fnargs = lbusMsg.getArgs();
		String subcmd = "";
		
		int id = -1;
		String number = "";
		String contact = "";
		String cnapname = "";
		
		// With no arguments the sub-command stays empty, which later selects a plain incoming
		// injection.
		if ((fnargs == null) || (fnargs.length < 1)) {
			//First Arg is the sub-command. If it is 'answer' then we'll inject and answer. 
		} else {
			subcmd = fnargs[0]; 
		}
		
		// Any failure while reading the payload is swallowed, so the defaults stand and get filled
		// in below.
		try {
			JSONObject jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin != null) {
				// optInt yields 0 when "id" is absent, and 0 falls into the id <= 0 branch that
				// assigns a generated id.
				id = jsonin.optInt(ARG_IN_ID); 
				number = jsonin.optString(ARG_IN_NUMBER);
				contact = jsonin.optString(ARG_IN_NAME);
				cnapname = jsonin.optString(ARG_IN_CNAME);
			}
		} catch (Exception e) {
		}
		
		//If no parts were specified, create some
		if (id <= 0) {
			id = getNewId();
		}
		if ((number == null) || (number.equals("")) ) {
			// The id is repeated four times, so id 16 gives "(555)555-16161616".
			number = "(555)555-" + id + "" + id + "" + id + "" + id;
		}
		if ((contact == null) || (contact.equals("")) ) {
			contact = "INJECTEDCALLER_" + id;
		}
		if ((cnapname == null) || (cnapname.equals("")) ) {
			cnapname = "INJECTEDCNAPCALLER_" + id;
		}
		
		if (subcmd.equals("answer")) {
			injectIncomingAndAnswer(id, number, contact, cnapname);
		} else {
			injectIncoming(id, number, contact, cnapname);
		}
		
		JSONObject Response = LbusResponder.getStandardTrueResponse();
	    root.getLbusResponder().sendResponse(lbusMsg,  Response.toString());
		
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
	public void injectIncomingAndAnswer(int id, String number, String contact, String cnapname) {
	    injectIncoming(id, number, contact, cnapname);
	    
        // Queued right after the incoming message with the same id, so listeners see the call go
        // from incoming to active.
        TILMessage answeredmsg = new TILMessage("tel.callstatusnotification", ""+id, "active", number, "a", contact, "line1", "", "0");
        root.enqueueTilMessage(answeredmsg, false);
	}
	
    public void injectIncoming(int id, String number, String contact, String cnapname) {
        TILMessage incomingmsg = new TILMessage("tel.callstatusnotification", ""+id, "incoming", number, "a", contact, "line1", "", "0");
        root.enqueueTilMessage(incomingmsg, false);
    }
	
	
}
