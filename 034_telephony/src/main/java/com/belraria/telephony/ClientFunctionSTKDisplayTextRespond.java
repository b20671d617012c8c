/*
 * Handles the user's answer to a SIM toolkit display-text prompt by reading a decision and a
 * message id from the payload. For the pending message, it forwards the decision to the toolkit
 * layer as a terminal response. The caller gets a true reply whenever at least one message is
 * outstanding; with none, it returns an error and sends no reply.
 */
package com.belraria.telephony;

import org.json.JSONObject;

public class ClientFunctionSTKDisplayTextRespond extends AbstractClientFunction {

	public static final String cmdName = "stkDisplayTextResponse";
	private static final String ARG_IN_RESPONSE = "stkResponse";
	private static final String ARG_IN_ID = "messageId";
	
	public ClientFunctionSTKDisplayTextRespond()
	{
	}

	public ClientFunctionSTKDisplayTextRespond(TelephonyServer root) 
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject json = null;
		String userResp = null;
		int messageId = 0;
		// This stays timeout when the payload is missing or its stkResponse is not an exact
		// constant name, since any exception in the parsing block only logs.
		LowLevelTILSTK.TerminalResponseArgDecision stkResponse = LowLevelTILSTK.TerminalResponseArgDecision.timeout;

		if (root.numSTKMessagesOutstanding() == 0)
		{
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Retrieve payload
		try
		{
			json        = lbusMsg.getSvcMsg().getJSONPayload();
			userResp    = json.optString(ARG_IN_RESPONSE);
			messageId   = json.optInt(ARG_IN_ID);
			stkResponse = LowLevelTILSTK.TerminalResponseArgDecision.valueOf(userResp);
		}
		catch (Exception e)
		{
			log.logMessage("ClientFunctionSTKDisplayTextRespond::execute(): invalid payload - sending default response to TIL");
		}

		STKDisplayTextMessage stkMsg = root.getNextPendingSTKMessage();
		
		// The terminal response goes out only for a pending message not yet marked as answered,
		// and only when messageId is 0, which is also what optInt gives for an absent key.
		if ((stkMsg != null) && (messageId == 0) && !stkMsg.isResponseSent())
		{
			LowLevelTILSTK.terminalResponseDT(stkResponse, null);
		}
		
		String jsonString = LbusResponder.getStandardTrueResponseAsString();
		root.getLbusResponder().sendResponse(lbusMsg, jsonString);
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
