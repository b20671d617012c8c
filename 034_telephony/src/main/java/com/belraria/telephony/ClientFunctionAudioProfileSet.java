/*
 * Sets the audio profile from a bus request carrying a superclass and subclass number, and defines
 * named values for those numbers. The payload is parsed first, then the radio is checked, then the
 * pair goes to the audio layer and its return code becomes the reply: SUCCESS is a plain success
 * and anything else is code 102. A null payload or JSON error returns the error code without a
 * reply. The radio-off reply also returns the error code, and after the audio layer is called the
 * method returns OK.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionAudioProfileSet extends AbstractClientFunction
{	
	public final static String cmdName = "audioProfileSet";
	public final static String ARG_IN_SUPERCLASS =   		"superclass";
	public final static String ARG_IN_SUBCLASS = 		"subclass";
	
	// Superclasses:
	public final static int SUPERCLASS_HANDSET = 0;
	//  Subclasses of SUPERCLASS_HANDSET:
	public final static int SUBCLASS_HANDSET_SLIDER_CLOSED = 0;
	public final static int SUBCLASS_HANDSET_SLIDER_OPEN = 1;
	
	public final static int SUPERCLASS_HEADSET = 1;
	//  Subclasses of SUPERCLASS_HEADSET:
	public final static int SUBCLASS_HEADSET_MUSE = 7;
	
	public final static int SUPERCLASS_BTHEADSET = 2;
	//  Subclasses of SUPERCLASS_BTHEADSET:	
	public final static int SUBCLASS_BTHEADSET_ECHOCANCEL_INHANDSET = 0;
	public final static int SUBCLASS_BTHEADSET_ECHOCANCEL_INHEADSET = 1;
	
	public final static int SUPERCLASS_SPEAKER = 3;
	//  Subclasses of SUPERCLASS_SPEAKER:	
	public final static int SUBCLASS_SPEAKER_SLIDER_CLOSED = 0;
	public final static int SUBCLASS_SPEAKER_SLIDER_OPEN = 1;
	/**
	 * Speaker volume subclasses run downward: MIN is 6 and MAX is 0, so a larger number names a
	 * lower volume step.
	 */
	public final static int SUBCLASS_SPEAKER_VOL_MIN = 6;
	public final static int SUBCLASS_SPEAKER_VOL_1 = 4;
	public final static int SUBCLASS_SPEAKER_VOL_2 = 2;
	public final static int SUBCLASS_SPEAKER_VOL_MAX = 0;
	
	/**
	 * Superclasses 4 through 12 have no subclass constants of their own here.
	 */
	public final static int SUPERCLASS_HEADSETWITHOUTMIC = 4;
	
	public final static int SUPERCLASS_WIREDSPEAKER = 5;
	
	public final static int SUPERCLASS_BTCARKIT = 6;
	
	public final static int SUPERCLASS_BTSPEAKER = 7;
	
	public final static int SUPERCLASS_WIREDSTEREO = 8;
	
	public final static int SUPERCLASS_TTYFULL = 9;
	
	public final static int SUPERCLASS_TTYVCO = 10;
	
	public final static int SUPERCLASS_TTYHCO = 11;
	
	public final static int SUPERCLASS_HAC = 12;
	
	/**
	 * Equal to SUBCLASS_HANDSET_SLIDER_CLOSED, SUBCLASS_SPEAKER_SLIDER_CLOSED and
	 * SUBCLASS_SPEAKER_VOL_MAX, so a subclass of 0 cannot tell these names apart.
	 */
	public final static int SUBCLASS_DEFAULT = 0;

	public ClientFunctionAudioProfileSet()
	{
		super();
	}
	
	public ClientFunctionAudioProfileSet(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
	    JSONObject jsonin = null;
        int superclass = 0;
        int subclass = 0;
		
        try
        {
                jsonin = lbusMsg.getSvcMsg().getJSONPayload();
                if( jsonin == null )
                {
                        log.logMessage("ClientFunctionAudioProfileSet::execute(): NULL payload!");
                        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
                }
                // optInt gives 0 for a missing key, so an empty payload object sets superclass 0
                // with subclass 0, the handset slider-closed pair; neither value is range-checked
                // here.
                superclass = jsonin.optInt( ARG_IN_SUPERCLASS );
                subclass = jsonin.optInt( ARG_IN_SUBCLASS );
        }
        catch (JSONException jex)
        {
                if( jsonin == null )
                {
                        log.logMessage("ClientFunctionAudioProfileSet::execute(): NULL payload!");
                }
                else
                {
                        log.logMessage("ClientFunctionAudioProfileSet::execute(): exception " + jex.toString() +
                                                        ", json string = " + jsonin.toString() );
                }
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
		
		//Check to see if the radio is on
		JSONObject haveRadio = root.getJSONResponseForRadioOn();
		if(haveRadio != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, haveRadio.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		log.logMessage("ClientFunctionAudioProfileSet::execute(): setting SUPERCLASS = " + superclass +
				 " , SUBCLASS =" + subclass );
		//Ok...
		LowLevelReturnCode rc = LowLevelTILAudio.setAudioProfile(superclass, subclass);
		JSONObject Response;
		
		//Introspect on success
		switch(rc)
		{
			
			case SUCCESS:
				Response = LbusResponder.getStandardResponse(true, 0, "");
				log.logMessage("ClientFunctionAudioProfileSet::execute(): FINISHED setting SUPERCLASS = " +
				superclass + " , SUBCLASS =" + subclass + " ==> SUCCESS!");
			break;
			
			// Every non-success code, whatever its kind, becomes 102 and is logged as FAILURE.
			default:
				Response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
				log.logMessage("ClientFunctionAudioProfileSet::execute(): FINISHED setting SUPERCLASS = " +
				superclass + " , SUBCLASS =" + subclass +" ==> FAILURE!");
			break;		
		}
		
		//Send response
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
		
		//Don't change state
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
