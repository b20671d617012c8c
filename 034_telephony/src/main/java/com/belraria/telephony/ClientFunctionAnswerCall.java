/*
 * Answers an incoming call on a bus request and, in a debug state, fakes the answer against the
 * cached pending call list. The live path gates on the server's init state, reads the call id from
 * the payload, asks the call-handling layer to answer, and replies. It then updates shared server
 * state: the audio notification and the flag that suppresses the next last-call-ended message both
 * depend on how many calls are current after the answer. A private helper builds call status
 * messages that mark one call active and the rest of a conference on hold.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionAnswerCall extends AbstractClientFunction
{	
	public final static String cmdName = "answer";
	public final static String ARG_IN_ID =   		"id";
	
	
	public ClientFunctionAnswerCall()
	{
		super();
	}
	
	public ClientFunctionAnswerCall(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
		//Query if Telephony's online
		JSONObject Response = null;
		
		// Offline or TIL-off states get code -1 and a radio-off state gets code 1; in any other
		// state Response stays null and handling goes on.
		if( (root.getInitState() == TelephonyServer.InitState.LSOFFLINE) ||
			(root.getInitState() == TelephonyServer.InitState.TIL_OFF) )
		{
			Response = LbusResponder.getNewStandardResponse
				(
					false, 
					-1,
					"Telephony layer not ready"
				);
		}
		else if(root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_OFF)
		{
			Response = LbusResponder.getNewStandardResponse(false,
					1,
					"Phone modem is off"
					);
		}
		
		if(Response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//Parse the arguments
		JSONObject jsonin = null;
		int rc = 0;
		// -1 is the missing-id marker: it stays when the payload is null and is restored when
		// getInt throws on an absent or non-numeric id, so an id of -1 sent by a client is treated
		// as missing too.
		int callId = -1;
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if(jsonin != null)
			{
				callId = jsonin.getInt(ARG_IN_ID);
			}
		}
		catch (JSONException jex)
		{
			if(jsonin != null)
			{
				log.logMessage("ClientFunctionAnswerCall::execute(): exception " + jex.toString() +
						" , json string = " + jsonin.toString() );
			}
			else
			{
				log.logMessage("ClientFunctionAnswerCall::execute(): exception " + jex.toString());
			}
			callId = -1;
		}
		
		if(callId == -1)
		{
			//If this is still -1, we'll assume a missing parameter.
			Response = LbusResponder.getNewStandardResponse
			(
				false,
				100,
				"One of more parameters are invalid"
			);
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//Ok. Answer this call
		rc = LowLevelTILCallHandling.answer(callId);
		
		// The call-handling layer signals an unknown call id with -1, which is answered with code
		// 2; any other value is taken as success.
		if(rc == -1)
		{
			Response = LbusResponder.getNewStandardResponse
			(
					false,
					2,
					"No such call (id) in progress"
			);
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//We're on a roll... assume success
		Response = LbusResponder.getStandardResponse(true, 0, "");
		
		//Send response
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
		
		// The call count after answering picks the follow-up. A count of 1 sends an audio path
		// event to "audio" subscribers and clears suppression, 2 sets suppression of the next
		// last-call-ended message, and any other count clears it.
		int callCount = root.howManyCurrentCalls();
		if( callCount == 1 ) // Not necessarily a good assumption, but ok
		{
			// We just accepted the first call. Send out an audio macro event.
			String jsonString = CommonJSON.macroEventAudioPath(true);
			root.getLbusNotifier().sendNotificationToSubscribers("audio", jsonString);
			root.setNextLastCallEndedSuppressed( false );
		}
		else if( callCount == 2 ) // Not necessarily a good assumption, but ok
		{
			// We have two calls in progress; suppress the next last call ended message.
			root.setNextLastCallEndedSuppressed( true );
		}
		else
		{
			root.setNextLastCallEndedSuppressed( false );
		}
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	/**
	 * Debug counterpart of execute: it parses the id the same way but only checks that it exists
	 * in the pending call list. It replies code 100 if not and success otherwise, without calling
	 * the call-handling layer or touching the suppression flag.
	 */
	@Override
	public int debug_execute(LunaBusMessage lbusMsg, TelephonyServer.DebugState debugState,	String... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
		System.out.println("I am a DEBUG answer function!");
		log.logMessage("&&&&&&&&& I am a DEBUG answer function! &&&&&&&&&");
		
		//Parse the arguments
		JSONObject jsonin = null;
		int callId = -1;
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if(jsonin != null)
			{
				callId = jsonin.getInt(ARG_IN_ID);
			}
		}
		catch (JSONException jex)
		{
			if(jsonin != null)
			{
				log.logMessage("ClientFunctionAnswerCall::debug_execute(): exception " + jex.toString() +
						" , json string = " + jsonin.toString() );
			}
			else
			{
				log.logMessage("ClientFunctionAnswerCall::debug_execute(): exception " + jex.toString());
			}
			callId = -1;
		}
		
		if(callId == -1)
		{
			//If this is still -1, we'll assume a missing parameter.
			JSONObject Response = LbusResponder.getNewStandardResponse
			(
				false,
				100,
				"One of more parameters are invalid"
			);
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//Ok. Retrieve cached version
		PhoneCall phoneCall = root.getPendingCallList().get(callId);
		
		if(phoneCall == null)
		{
			JSONObject Response = LbusResponder.getNewStandardResponse
			(
					false,
					100,
					"One of more parameters are invalid"
			);
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		JSONObject Response = null;
		
		//We're on a roll... assume success
		Response = LbusResponder.getStandardResponse(true, 0, "");
		
		//Send response
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	/**
	 * Enqueues a callstatusnotification marking call active, then one marking every other call of
	 * the conference on hold. Other calls are matched by reference, and a null call or conference
	 * does nothing.
	 */
	private void injectAnswer(PhoneCall call, PhoneCallList conference)
	{
		if((call == null) || (conference == null))
		{
			return;
		}
		//Mark the event...
		TILMessage activemsg = new TILMessage("tel.callstatusnotification",""+call.getTilCallId(),"active",call.getPhoneNumber(),"a",call.getContactName(),"line1","",""+call.getConferenceId());
		root.enqueueTilMessage(activemsg,false);
		//Hold everything else
		PhoneCall[] list = conference.getAllCalls();
		for(PhoneCall hcall:list)
		{
			if (hcall != call) {
				TILMessage holdmsg = new TILMessage("tel.callstatusnotification",""+hcall.getTilCallId(),"hold",hcall.getPhoneNumber(),"a",hcall.getContactName(),"line1","",""+hcall.getConferenceId());
				root.enqueueTilMessage(holdmsg,false);
			}
		}
	}
}
