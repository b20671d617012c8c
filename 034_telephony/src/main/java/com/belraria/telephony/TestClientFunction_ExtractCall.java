package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test command that fakes extracting one call from the active conference. It queues an "active"
 * TIL notification for that call and "hold" notifications for the rest.
 */
public class TestClientFunction_ExtractCall extends AbstractClientFunction {

  public static final String cmdName = "testclient_extract";
  public static final String ARG_IN_ID =   "id";

  public TestClientFunction_ExtractCall(){}
  public TestClientFunction_ExtractCall(TelephonyServer _root) {
    super(_root);
  }


  /* (non-Javadoc)
   * @see com.belraria.telephony.AbstractClientFunction#execute(com.belraria.telephony.LunaBusMessage, java.lang.String[])
   */
  @Override
  public int execute(LunaBusMessage lbusMsg, String... optArgs) {

    JSONObject Response = null;

    // set this once for below checking
    PhoneCallList[] lines = root.getPhoneLines();

    PhoneCallList activeConference = null;
    PhoneCallList otherLine = null;
    // Line 0 is checked first, so it wins if both lines report a conference. otherLine stays null
    // only when activeConference does too, and that path returns before otherLine is used.
    if (lines[0].isConferenceActive()) {
      activeConference = lines[0];
      otherLine = lines[1];
    } else {
      if (lines[1].isConferenceActive()) {
        activeConference = lines[1];
        otherLine = lines[0];
      }
    }

    QNDLogger log = TelephonyServer.getLog();
    JSONObject jsonin = null;
    JSONObject response = null;
    int rc = 0;
    int callId = -1;

    try {
      jsonin = lbusMsg.getSvcMsg().getJSONPayload();
      if (jsonin != null) {
        // A missing or non-integer id throws and becomes -1. A null payload or an explicit id of
        // -1 is also rejected as invalid.
        callId = jsonin.getInt( ARG_IN_ID );
      }
    }
    catch(JSONException jex) {
      if (jsonin != null) {
        log.logMessage("TestClientFunction_ExtractCall::execute(): exception " +
            jex.toString() + " , json string = " + jsonin.toString());
      }
      else {
        log.logMessage("TestClientFunction_ExtractCall::execute(): exception " + jex.toString() );
      }
      callId = -1;
    }

    if (callId == -1) {
      response = LbusResponder.getNewStandardResponse(
          false,
          100,
          "One of more parameters are invalid");
      root.getLbusResponder().sendResponse(lbusMsg, response.toString());
      // Every rejection returns 11. Success returns rc, which is 0.
      return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    }


    if (activeConference == null) {
      Response = LbusResponder.getNewStandardResponse(
          false,
          2,
          "No conferenced call with specified id");


    } else {
      if (activeConference.get(callId) == null) {
        Response = LbusResponder.getNewStandardResponse(
            false,
            2,
            "No conferenced call with specified id");
      } else if (! otherLine.isEmpty()) {
        Response = LbusResponder.getNewStandardResponse(
            false,
            3,
            "Cannot extract more than 1 call");
      } else {
        // success, one conference, one specified call
      }
    }

    if (Response != null) {
      root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
      return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    }

    injectExtract(activeConference.get(callId), activeConference);

    Response = LbusResponder.getStandardTrueResponse();
    root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
    return rc;

  }


  /**
   * Injects an event which indicates that the previous conferenced "active" set of calls have been extracted from
   * the conference.
   *
   * @param call
   *          The call that was extracted from the call conference and is presently in "active" state.
   * @param conference
   *          The conference that contains the extracted call; its other calls are set to "hold" state.
   */
  public void injectExtract(PhoneCall call, PhoneCallList conference) {

    if ((call == null) || (conference == null)) {
      // failure
      return;
    }

    // Emulate the "active" call...
    TILMessage activemsg = new TILMessage("tel.callstatusnotification", "" + call.getTilCallId(), "active",
                                              call.getPhoneNumber(), "a", call.getContactName(), "line1", "" , "" + call.getConferenceId());
    root.enqueueTilMessage(activemsg, false);

    // Now go on through and fake the "hold" for all in the list.
    if (conference == null) {
      //no conferenced call list specified, just return
      return;
    }

    PhoneCall[] list = conference.getAllCalls();
    for (PhoneCall hcall : list) {
      // This is a reference comparison, so call must be the same object held in the conference.
      // The caller gets it from conference.get.
      if (hcall != call) {
        // send "hold" for all calls except the call previously indicated as "active"
        TILMessage holdmsg = new TILMessage("tel.callstatusnotification", "" + hcall.getTilCallId(), "hold", hcall.getPhoneNumber(),
                                             "a", hcall.getContactName(), "line1", "" , "" + hcall.getConferenceId());
        root.enqueueTilMessage(holdmsg, false);
      }
    }

  }

}
