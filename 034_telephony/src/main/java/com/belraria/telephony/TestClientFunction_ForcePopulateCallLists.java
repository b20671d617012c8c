package com.belraria.telephony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestClientFunction_ForcePopulateCallLists extends AbstractClientFunction {

  public static final String cmdName = "testclient_forcepopulate_calllist";
  public static final String cmdName_andNotify = "testclient_forcepopulate_calllist_and_notify";
  
  private static final String ARG_IN_INCOMING_CALL = "incoming";
  private static final String ARG_IN_DIALING_CALL = "dialing";
  private static final String ARG_IN_ONHOLD = "on_hold";
  private static final String ARG_IN_ACTIVE = "active";
 
  public TestClientFunction_ForcePopulateCallLists(){}
  public TestClientFunction_ForcePopulateCallLists(TelephonyServer _root) {
    super(_root);
  }

  
  /* (non-Javadoc)
   * @see com.belraria.telephony.AbstractClientFunction#execute(com.belraria.telephony.LunaBusMessage, java.lang.String[])
   */
  @Override
  public int execute(LunaBusMessage lbusMsg, String... optArgs) {

    // The first message argument chooses the subcommand, and only "notify" changes the behavior.
    String[] fnargs = lbusMsg.getArgs();
    String subcmd = "";
    if ((fnargs != null) && (fnargs.length >= 1)){
      subcmd = fnargs[0];
    }
    
    JSONObject jsonin;
    try {
      jsonin = lbusMsg.getSvcMsg().getJSONPayload();
    } catch (Exception e) {
      // A payload that cannot be read returns an error without sending a reply.
      return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    }
    
    // Actions which clear all our current state...
    root.clearAllCalls();
    root.setActiveLine( -1 );
    
    JSONArray active_calls = jsonin.optJSONArray(  ARG_IN_ACTIVE );
    JSONArray onhold_calls = jsonin.optJSONArray(  ARG_IN_ONHOLD );
    String incoming_call = jsonin.optString( ARG_IN_INCOMING_CALL, null );
    String dialing_call = jsonin.optString( ARG_IN_DIALING_CALL, null );
    
    // This rejection sends no reply to the caller.
    if ((incoming_call != null) && (dialing_call != null)) {
      //can't be both incoming and dialing
      return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    }
    
    PhoneCallList[] lines = root.getPhoneLines();
    JSONObject callJsonObject = null; 
    PhoneCall callObject = null;
    PhoneCall.CallStates cstate = null;
    int confId =  0;
    
    // One active call gets state active with conference id 0. Two or more get conference_active
    // with id -1, so for three entries each becomes conference_active, -1. An empty array leaves
    // cstate unchanged, but its loop never runs.
    if (active_calls != null) {
      if (active_calls.length() == 1) {
        cstate = PhoneCall.CallStates.active;
        confId =  0;
      } else if (active_calls.length() > 1) {
        cstate = PhoneCall.CallStates.conference_active;
        confId = -1;
      }
      for (int i=0; i<active_calls.length(); i++) {        
        try {
          callJsonObject = active_calls.getJSONObject( i );
          // Overwrites any callState or conferenceId given in the entry. An entry that is not a
          // JSON object is skipped, and the remaining entries still go in.
          callJsonObject.put("callState", cstate.toString());
          callJsonObject.put("conferenceId", confId);
          callObject = PhoneCall.fromJSON( callJsonObject );
          if (callObject != null) {
            lines[0].addCall( callObject );
          }
        } catch (JSONException jex) {
          // skip
          // TODO: bad json object, better error signalling?
        }
      }
    }
    if (lines[0].size() > 1) {
      lines[0].setConferenceActive();
    }
    if (lines[0].size() > 0) {
      root.setActiveLine( 0 );
    }
    
    if (onhold_calls != null) {
      if (onhold_calls.length() == 1) {
        cstate = PhoneCall.CallStates.hold;
        confId =  0;
      } else if (onhold_calls.length() > 1) {
        cstate = PhoneCall.CallStates.conference_hold;
        confId = -1;
      }
      for (int i=0; i<onhold_calls.length(); i++) {  
        try {
          callJsonObject = onhold_calls.getJSONObject( i );
          callJsonObject.put("callState", cstate.toString());
          callJsonObject.put("conferenceId", confId);
          callObject = PhoneCall.fromJSON( callJsonObject );
          if (callObject != null) {
            lines[1].addCall( callObject );
          }
        } catch (JSONException jex) {
          // skip
          // TODO: bad json object, better error signalling?
        }
      }
    }
    if (lines[1].size() > 1) {
      lines[1].clearConferenceActive();
    }
    // When only held calls were given, swapLines is called and no line is left marked active.
    if ((lines[1].size() > 0) && (lines[0].size() == 0)) {
      // Only held calls were given: swap lines...
      root.swapLines();
     root.setActiveLine( -1 );
    }
    
    JSONObject Response = null;
    // When both lines hold calls, the reply goes out here and any dialing or incoming entry is
    // ignored.
    if (! (lines[0].isEmpty() ||
        lines[1].isEmpty() ) ) {
      // no reason to count the "dialing" or "incoming" call, if we already have two other calls active
      Response = LbusResponder.getStandardTrueResponse();
      root.getLbusResponder().sendResponse( lbusMsg, Response.toString() );
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
 
    // Only one of these two can be set, because the earlier check rejects both. Its value is
    // itself a JSON string and is parsed before the state is forced.
    if (dialing_call != null) {
     
      try {
        callJsonObject = new JSONObject( dialing_call );
        callJsonObject.put("callState", PhoneCall.CallStates.dialing.toString());
        callJsonObject.put("conferenceId", 0);
        callObject = PhoneCall.fromJSON( callJsonObject );
        if (callObject != null) {
          root.getPendingCallList().addCall( callObject );
        }
      } catch (JSONException jex) {
        // skip
        // TODO: bad json object, bettter error signalling?
      }
      
    } else {
      if (incoming_call != null) {
       
        try {
          callJsonObject = new JSONObject( incoming_call );
          callJsonObject.put("callState", PhoneCall.CallStates.incoming.toString());
          callJsonObject.put("conferenceId", 0);
          callObject = PhoneCall.fromJSON( callJsonObject );
          if (callObject != null) {
            root.getPendingCallList().addCall( callObject );
          }
        } catch (JSONException jex) {
          // skip
          // TODO: bad json object, bettter error signalling?
        }
      }
    }

    // The true response is sent even if some entries were skipped as bad JSON.
    Response = LbusResponder.getStandardTrueResponse();
    root.getLbusResponder().sendResponse( lbusMsg, Response.toString() );
   

    // In notify mode a second response, the macro event, goes to the same message after the true
    // response.
    if (subcmd.equals("notify")) {
      
      PhoneCallList pending = root.getPendingCallList();
      String eventCallsString = null;
      
      // A single pending call is reported with "disconnected" and its own current state. Otherwise
      // the event string stays null.
      if (pending.isSingleCall()) {
        PhoneCall pendingCall = pending.getSingle();
        if (pendingCall != null) {
          eventCallsString = CommonJSON.eventCalls(pendingCall, "disconnected", pendingCall.getCallState().toString());
        }
      }
      
      String response = CommonJSON.macroEventCalls(eventCallsString, lines[0],lines[1] ,root.getActiveLine(), "zQuery");
    
      root.getLbusResponder().sendResponse( lbusMsg, response );
      root.getLbusNotifier().sendNotificationToSubscribers( "macrocalls", response );
      
    }
    
    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
  }
}
