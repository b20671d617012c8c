/*
 * Answers service requests about the active mobile carrier. One shared ActiveCarrierNetworkPrefs
 * record stores the phone number, mcc/mnc/short name, gps flags and PRI data, and most answers
 * come from the CarrierNetworkSettings record it resolves from the carrier database. Every handler
 * except setPhoneNumber, modifyCarrierNetworkSettingsRecord, testSubscriber and getSubscribers
 * first calls checkActiveCarrierNetworkPrefs, which loads that record on demand. Handlers then
 * reply through respond, respondTrue or respondError. Lookup failures set lastMccMncFailed, so the
 * next radioSettingsChanged re-posts every subscribed message even if the carrier did not change.
 * Edit handlers open a Scope on the carrier database file, find a record by mcc/mnc (adding the
 * short name when mnc is 0), save it and leave the scope; override handlers then requery and
 * notify subscribers when the edited carrier is the active one.
 */
package com.belraria.data.carriernetworksettings;

import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs.ApnType;
import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.activerecord.Scope;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logger, registerCategory, getSubscribedMessages and postMessage come from LunaServiceThread;
 * getSubscribedMessages and postMessage are the only way this class reaches subscribers.
 */
public class CarNetSetsService extends LunaServiceThread
{
	/**
	 * Set to true by the lookup handlers when reading carrier settings throws
	 * ActiveRecordException or IOException. radioSettingsChanged reads it and clears it, so one
	 * failed lookup forces one notification of subscribers even when the new radio settings match
	 * the old ones.
	 */
	boolean lastMccMncFailed = false;
	/**
	 * Error code for bad input and for missing or unknown carrier data. Callers often append the
	 * exception or method name, so an IOException in radioSettingsChanged reports
	 * "CarrierNetworkSettingsError:IOException".
	 */
	static final String errorCarrierDbPrefix = "CarrierNetworkSettingsError:";
	/**
	 * Error code the getters use for ActiveRecordException and IOException. Each use is paired
	 * with setting lastMccMncFailed.
	 */
	static final String failureCarrierDbPrefix = "CarrierNetworkSettingsFailure:";

    /**
     * Stays null until checkActiveCarrierNetworkPrefs succeeds. Once set, this class never clears
     * or replaces it, so every handler shares the same record instance.
     */
    ActiveCarrierNetworkPrefs activeCarNetPrefs;

    /**
     * Returns true when the prefs record is already loaded or loads now. It returns false only
     * when PrefsRecord.get throws, and the field stays null so the next call tries again. The
     * logger is attached only on a fresh load.
     */
    private boolean checkActiveCarrierNetworkPrefs(){
        if (activeCarNetPrefs== null)
        {
            try
            {
                activeCarNetPrefs = PrefsRecord.get(ActiveCarrierNetworkPrefs.class);
                activeCarNetPrefs.setLogger(logger);
            }
            catch (ActiveRecordException e)
            {
                logger.warning("init:: unable to get carrier network prefs");
                return false;
            }
        }
        return true;

    }

    @Override
    protected void init()
    {
        super.init();

        // The result is ignored here. If the load fails, each handler repeats the attempt through
        // its own check before it touches the prefs.
        checkActiveCarrierNetworkPrefs();
        registerCategory("/logging", logger);
    }

    /**
     * Builds the message only when finer logging is enabled, so callers pay no concatenation cost
     * otherwise. Each param's toString is appended with no separator, so every param must be
     * non-null. For example ("x ", 310, 4) logs "x 3104".
     */
    private void quickTrace(String msg, Object... params)
    {
        if(logger.isFinerLoggable)
        {
            for(Object param : params)
                msg += param.toString();

            logger.finer(msg );
        }
    }

    /**
     * Stores the phone number reported by the telephony service
     *
     * Public API method
     */
    public void setPhoneNumber(ServiceMessage msg) throws JSONException, ActiveRecordException
    {


        // No path of this method sends a reply, this early return included.
        if( ! checkActiveCarrierNetworkPrefs()) return;

        quickTrace("setPhoneNumber ", msg.getPayload());

        final JSONObject requestParams = msg.getJSONPayload();
        // The number must sit inside an "extended" object. A payload without one is ignored and
        // leaves the stored number unchanged.
        JSONObject extended = requestParams.optJSONObject("extended");
        if (extended == null)
            return;

        // A missing "number" stores the empty string and overwrites any earlier number.
        String phoneNumber = extended.optString("number","");
        quickTrace("phoneNumber from TelephonyService is: " + phoneNumber);

        quickTrace("set phoneNumber ", phoneNumber);
        activeCarNetPrefs.setPhoneNumber(phoneNumber);
        // Saving here persists the number at once; radioSettingsChanged instead delays its save
        // until after the carrier lookup.
        activeCarNetPrefs.save();
    }


    /**
     * Updates carrier identification, gps settings and phone number from the radio
     * and notifies subscribers when the carrier changed
     *
     * Public API method
     */
    public void radioSettingsChanged(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
    {

        // Replies with an error rather than returning silently, because callers of this method
        // expect a response.
        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        final JSONObject requestParams = msg.getJSONPayload();
        logger.info("radioSettingsChanged:: " + requestParams.toString(), null);

        // getInt throws JSONException when mcc or mnc is missing or not numeric. The exception
        // leaves this method before any prefs field is changed.
        final int mcc = requestParams.getInt("mcc");
        final int mnc = requestParams.getInt("mnc");
        final String shortName = requestParams.optString("shortName","");
        boolean carrierIdChanged = false;
        // Defaults to false, so a payload without "isCdma" takes the non-CDMA branch and clears
        // the gps flags.
        final Boolean isCdma = requestParams.optBoolean("isCdma",false);

        activeCarNetPrefs.setIsCdma(isCdma);
        // CDMA radios supply the gps flags in the payload; optString yields "" for absent keys.
        // Non-CDMA clears them because getGpsSettings reads those flags from the carrier record in
        // that case.
        if(isCdma)
        {
            String gpsAllowed = requestParams.optString("gpsAllowed");
            String msAssistedAllowed = requestParams.optString("msAssistedAllowed");
            activeCarNetPrefs.setGpsSettings(gpsAllowed, msAssistedAllowed);
        }
        else 
        	activeCarNetPrefs.setGpsSettings("","");
        
        
        // optString gives "" when the key is absent, so an update without a phone number clears
        // the stored one.
        String phoneNumber = requestParams.optString("phoneNumber");
        quickTrace("radioSettingsChanged:: set phoneNumber ", phoneNumber);
        activeCarNetPrefs.setPhoneNumber(phoneNumber);

        quickTrace("radioSettingsChanged:: mcc, mnc, shortname - ", mcc, mnc, shortName);

        try
        {
            // Returns whether the identification differs from the stored one. If it throws, the
            // catch blocks below reply with the error and return before save. isCdma, the gps
            // flags and the phone number then stay changed in memory but are not persisted by this
            // call.
            carrierIdChanged = activeCarNetPrefs.setCarrierIdentification(mcc, mnc, shortName);

            activeCarNetPrefs.save();
            }
        catch (IllegalMccMncException e1)
        {
            msg.respondError(errorCarrierDbPrefix + "IllegalMccMncException", e1.getMessage());
            return;
        }
        catch (UnknownMccMncException e1)
        {
            msg.respondError(errorCarrierDbPrefix + "UnknownMccMncException", e1.getMessage());
            return;
        }
        catch (IOException e)
        {
            msg.respondError(errorCarrierDbPrefix + "IOException", e.getMessage());
            return;
        }

        // Notification happens on a real carrier change or after an earlier lookup failure.
        // Otherwise only the trace below runs, and the caller still gets respondTrue.
        if (carrierIdChanged || lastMccMncFailed)
        {
            // Cleared before posting, so one recorded failure forces exactly one extra round of
            // notifications.
            lastMccMncFailed = false;
            final List<ServiceMessage>  messages = super.getSubscribedMessages();
            for (ServiceMessage serviceMessage : messages)
            {
                // Re-posts each stored subscription message so subscribers receive fresh replies
                // for the new carrier.
                postMessage( serviceMessage );
                quickTrace("radioSettingsChanged:: sending subscribe message ", serviceMessage.getMethod());
            }
        }
        else
        {
            quickTrace("radioSettingsChanged:: new radio settings are the same as old ones");
        }

        msg.respondTrue();


    }

    /**
     * Takes the same payload as radioSettingsChanged and runs the same update, save and
     * notification steps.
     */
    public void simCardChanged(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
    {
        radioSettingsChanged(msg);
    }


    public void getPhoneNumber(ServiceMessage msg) throws JSONException, LSException
    {
         if( ! checkActiveCarrierNetworkPrefs())
         {
             msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
             return;
         }

        // Reads only the stored prefs value and never touches the carrier database, so no lookup
        // exception can occur.
        JSONObject returnValue = new JSONObject();
        String phoneNumber = activeCarNetPrefs.getPhoneNumber();
        returnValue.put("phoneNumber", phoneNumber);
        msg.respond(returnValue.toString());
    }


    private String cleanUrl(String in) {
    	if(in == null)
    		return null;
        String out = in;
        if(out.startsWith("http://"))
            out = out.substring(7);
        int colonChar = out.indexOf(':');
        if(colonChar != -1)
            out = out.substring(0, colonChar);
        return out;
    }

    /**
     * Produces a JSON Object with the secondary Apn settings if they exist, an empty one otherwise,
     * and null for a null record or an apn type other than internet or mms
     *
     *      apnType - same as primary type passed in
     *      apnLabel - the url apn string
     *      cshnUserName - username str
     *      cshnPassword - password str
     *      regionName - region name str
     */
    protected JSONObject getSecondaryApn(DataConnectionSettings dcs,
			ActiveCarrierNetworkPrefs.ApnType apnType) throws ActiveRecordException,
			JSONException, IllegalMccMncException, UnknownMccMncException, IOException {

		// A null record yields null, and getApnJson then omits the "secondary" key.
		if (dcs == null)
			return null;
		
		JSONObject returnJsonObject = new JSONObject();
		
		// Only internet and mms can carry a secondary APN. Any other type, such as tethered,
		// yields null.
		if (apnType != ActiveCarrierNetworkPrefs.ApnType.internet &&
				apnType != ActiveCarrierNetworkPrefs.ApnType.mms)
			return null;
		
		quickTrace("+++++getSecondaryApn");
		
		// The secondary data comes from static state on ActiveCarrierNetworkPrefs, not from dcs.
		// When none exists, the empty object is returned and getApnJson still attaches it as
		// "secondary".
		if (ActiveCarrierNetworkPrefs.secExists) {
			returnJsonObject.put("apnType", apnType);
			returnJsonObject.put("apnLabel", ActiveCarrierNetworkPrefs.secApnData.getApn());
			returnJsonObject.put("cshnUserName", ActiveCarrierNetworkPrefs.secApnData.getCshnUserName());
			returnJsonObject.put("cshnPassword", ActiveCarrierNetworkPrefs.secApnData.getCshnPassword());
			returnJsonObject.put("regionName", ActiveCarrierNetworkPrefs.secApnData.getRegionName());
			quickTrace("getSecondaryApn: JSON obj=" + returnJsonObject);
		}
		
		quickTrace("-----getSecondaryApn");
		return returnJsonObject;
	}

    /**
     * Requires activeCarNetPrefs to be loaded; every caller runs checkActiveCarrierNetworkPrefs
     * first. Returns null when either the APN record or the carrier record is missing. getApn
     * turns that into an empty success; getAllApns stores it as the value for that type.
     */
    protected JSONObject getApnJson(ApnType apnType) throws ActiveRecordException, JSONException, IllegalMccMncException, UnknownMccMncException, IOException
    {
    	quickTrace("+++++getApnJson");
    	DataConnectionSettings dataConnectionSettings = activeCarNetPrefs.getApnRecord(apnType);
    	CarrierNetworkSettings carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();
    	
    	if ( null == carNetSets  ||
    			null == dataConnectionSettings ) {
    		return null;
    	}

        JSONObject returnJsonObject = new JSONObject();
        returnJsonObject.put("apnType", apnType);
        returnJsonObject.put("apnLabel", dataConnectionSettings.getApn());
        returnJsonObject.put("cshnUserName", dataConnectionSettings.getCshnUserName());
        returnJsonObject.put("cshnPassword", dataConnectionSettings.getCshnPassword());
        returnJsonObject.put("regionName", dataConnectionSettings.getRegionName());
        
        // The secondary object is attached for internet and mms, even when it is empty.
        JSONObject secApnJsonObj = getSecondaryApn(dataConnectionSettings, apnType);
        if (secApnJsonObj != null) {
        	returnJsonObject.put("secondary", secApnJsonObj);
        }
        
        // Only mms gets "domains": the cleaned hosts of the MMSC URL and the MMS proxy, in that
        // order. A null entry is skipped, so the array may hold zero, one or two hosts.
        if(apnType == ApnType.mms)
        {
            JSONArray domainsArray = new JSONArray();
            String mmscUrlStr = cleanUrl(carNetSets.getMmscUrl());
            if(mmscUrlStr != null)
                domainsArray.put(mmscUrlStr);
            String mmsProxyStr = cleanUrl(carNetSets.getMmsProxy());
            if(mmsProxyStr != null)
            	domainsArray.put(mmsProxyStr);
            returnJsonObject.put("domains", domainsArray);
        }

        quickTrace("-----getApnJson");
        return returnJsonObject;
    }

    public void getApn(ServiceMessage msg) throws JSONException, LSException
    {
        // A null message cannot be answered, so the method returns without a reply.
        if(msg == null)
            return;
        
        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        final JSONObject requestParams = msg.getJSONPayload();

        quickTrace("getApn:: requestParams ", requestParams);
        quickTrace("getApn:: sender ", msg.getSender());

        // A missing "apnType" throws JSONException here, outside the try, so it propagates to the
        // caller instead of producing an error reply.
        final String apnTypeName = requestParams.getString("apnType");
        String jsonString = null;

        try
        {
            // valueOf throws IllegalArgumentException for names that are not ApnType constants;
            // the catch below reports that with the error prefix.
            final ApnType apnType = ApnType.valueOf(apnTypeName);
            JSONObject jsonObject = getApnJson(apnType);
            // When no APN or carrier record exists, the reply is still a success carrying only
            // returnValue: true.
            if(jsonObject == null) {
            	quickTrace("+++++getApn: getting NULL on APN: " + apnTypeName);
            	jsonObject = new JSONObject();
            }
            jsonObject.put("returnValue",true);
            jsonString = jsonObject.toString();

            if(null == jsonString)
                msg.respondError(errorCarrierDbPrefix, "failed to get APN");
            else{
                quickTrace("getApn:: returning ", jsonString);
                msg.respond(jsonString);
            }
        }
        catch (IllegalMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
        }
        catch (UnknownMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
        }
        catch (ActiveRecordException e)
        {
            // Database and file failures use the failure prefix and set the flag, so the next
            // radioSettingsChanged notifies subscribers again.
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
        }
        catch (IOException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
        }



    }

    public void getAllApns(ServiceMessage msg) throws JSONException, LSException
    {
        if(msg == null)
            return;

        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }
        
        try
        {
            // All three types are looked up in order inside one try. An exception from any of them
            // replaces the whole reply with a single error. A type whose lookup returns null is
            // stored as null.
            JSONObject internetJsonString = getApnJson(ApnType.internet);
            JSONObject mmsJsonString = getApnJson(ApnType.mms);
            JSONObject tetheredJsonString = getApnJson(ApnType.tethered);

            JSONObject returnVal = new JSONObject();
            returnVal.put("tethered", tetheredJsonString);
            returnVal.put("internet", internetJsonString);
            returnVal.put("mms", mmsJsonString);
            returnVal.put("returnValue",true);
            msg.respond(returnVal.toString());
        }
        catch (IllegalMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
        }
        catch (UnknownMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
        }
        catch (ActiveRecordException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
        }
        catch (IOException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
        }

    }

    /**
     * Returns the serialized settings, or null when no carrier record is resolved. The handler
     * turns null into a "no carrier set" error. Lookup exceptions pass up to the handler
     * unchanged.
     */
    protected String getPhoneConnectionSettingsJson() throws JSONException, IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException
    {
    	quickTrace("+++++getPhoneConnectionSettingsJson");
        CarrierNetworkSettings carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();
    	if (null == carNetSets )
    	{
    		return null;
    	}

    	JSONObject returnJsonObject = new JSONObject();
    	returnJsonObject.put("mtu", carNetSets.getMaxTransmissionUnit());
    	returnJsonObject.put("mss", carNetSets.getMaxSegmentSize());
    	returnJsonObject.put("msit", carNetSets.getMaxSocketIdleTime());
    	returnJsonObject.put("gsmNumSimPdp", carNetSets.getGsmNumSimPDP());
    	returnJsonObject.put("umtsNumSimPdp", carNetSets.getUmtsNumSimPDP());
    	returnJsonObject.put("qOperatorLongName", carNetSets.getQOperatorLongName());
    	returnJsonObject.put("returnValue",true);
    	quickTrace(returnJsonObject.toString());
    	quickTrace("-----getPhoneConnectionSettingsJson");

    	return returnJsonObject.toString();
    }

    /**
     * Follows the shared handler pattern: check the prefs, call the JSON builder, reply with its
     * string or "no carrier set". Lookup and input exceptions become errors tagged with the method
     * name, and database or IO failures also set lastMccMncFailed.
     */
    public void getPhoneConnectionSettings(ServiceMessage msg) throws JSONException, LSException
    {
        if(msg == null)
            return;

        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        quickTrace("getPhoneConnectionSettings:: requestParams ", msg.getPayload());
        quickTrace("getPhoneConnectionSettings:: sender ", msg.getSender());

        String jsonString = null;

        try
        {
        	jsonString = getPhoneConnectionSettingsJson();
            if(null != jsonString)
                msg.respond(jsonString);
            else
                msg.respondError(errorCarrierDbPrefix, "no carrier set");
        }
        catch (IllegalMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getPhoneConnectionSettings", e.getMessage());
        }
        catch (UnknownMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getPhoneConnectionSettings", e.getMessage());
        }
        catch (ActiveRecordException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
        }
        catch (IOException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
        }


    }


    /**
     * Same contract as getPhoneConnectionSettingsJson, but it reports only the carrier's short and
     * long operator names.
     */
    protected String getCarrierNameJson() throws JSONException, IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException
    {
    	quickTrace("+++++getCarrierNameJson");
        CarrierNetworkSettings carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();
    	if (null == carNetSets )
    	{
    		return null;
    	}

    	JSONObject returnJsonObject = new JSONObject();
    	returnJsonObject.put("returnValue",true);
    	returnJsonObject.put("shortName", carNetSets.getQOperatorShortName());
    	returnJsonObject.put("longName", carNetSets.getQOperatorLongName());


    	quickTrace(returnJsonObject.toString());
        quickTrace("-----getCarrierNameJson");
    	return returnJsonObject.toString();
    }

    /**
     * Follows the same handler pattern as getPhoneConnectionSettings; error codes carry
     * "getCarrierName".
     */
    public void getCarrierName(ServiceMessage msg) throws JSONException, LSException
    {
        if(msg == null)
            return;


        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        quickTrace("getPhoneConnectionSettings:: requestParams ", msg.getPayload());
        quickTrace("getPhoneConnectionSettings:: sender ", msg.getSender());

        String jsonString = null;

        try
        {
        	jsonString = getCarrierNameJson();
            if(null != jsonString)
                msg.respond(jsonString);
            else
                msg.respondError(errorCarrierDbPrefix, "no carrier set");
        }
        catch (IllegalMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getCarrierName", e.getMessage());
        }
        catch (UnknownMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getCarrierName", e.getMessage());
        }
        catch (ActiveRecordException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
        }
        catch (IOException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
        }


    }


    /**
     * Once the prefs load, this always replies true: the three lookup exceptions from
     * resetCarrierDb are only traced. An IOException is not caught here and propagates to the
     * caller as declared.
     */
    public void resetCarrierDb(ServiceMessage msg) throws LSException, IOException
    {
        quickTrace("+++++resetCarrierDb");

        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        try
        {

            activeCarNetPrefs.resetCarrierDb();
        }
        catch (IllegalMccMncException e)
        {
            quickTrace("mcc, mnc not valid");
        }
        catch (UnknownMccMncException e)
        {
            quickTrace("mcc, mnc not found in new carrier db");
        }
        catch (ActiveRecordException e)
        {
            quickTrace("AR Exeption");
        }


        quickTrace("-----resetCarrierDb");
        msg.respondTrue();


    }



	/**
	 * Logs one line at each of several levels. With finer logging enabled, the quickTrace call
	 * writes "quickTrace1 2,3" because params are joined with no separator.
	 */
	public void test(ServiceMessage msg)  throws LSException
	{
        logger.warning("warning11");
        logger.info("info",null);
        logger.fine("fine");
        quickTrace("quickTrace", 1, " ", 2, "," ,3);

        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        // Runs only after the prefs load, since testZoneLogger is called on the shared record.
        activeCarNetPrefs.testZoneLogger();



        msg.respondTrue();
	}

	/**
	 * Replies true and touches no state.
	 */
	public void testSubscriber(ServiceMessage msg)  throws LSException
	{
		msg.respondTrue();
	}

	/**
	 * Lists subscriptions as "method-payload," entries concatenated, with a trailing comma after
	 * the last. With no subscriptions the reply is an empty string.
	 */
	public void getSubscribers(ServiceMessage msg)  throws LSException
	{
        String returnString = "";
		final List<ServiceMessage>  messages = super.getSubscribedMessages();
		for (ServiceMessage serviceMessage : messages)
		{
            returnString += serviceMessage.getMethod();
            returnString += "-";
            returnString += serviceMessage.getPayload();
            returnString += ",";
		}
		msg.respond(returnString);
	}

	public void getGpsSettings(ServiceMessage msg)  throws LSException, JSONException
	{
		quickTrace("+++++getGpsSettings");
		// Stays null when the lookup succeeds but finds no carrier record. The CDMA branch below
		// still works in that case.
		CarrierNetworkSettings carNetSets = null;
		
		if( ! checkActiveCarrierNetworkPrefs())
		{
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
		}
		
		JSONObject json = new JSONObject();
		
		// The carrier record is fetched before the CDMA check, so a lookup exception ends the
		// request with an error even for CDMA radios that would not need the record.
		try
		{
			carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();

		}
		catch (IllegalMccMncException e)
		{
			msg.respondError(errorCarrierDbPrefix + "getGpsSettings", e.getMessage());
			return;

		}
		catch (UnknownMccMncException e)
		{
			msg.respondError(errorCarrierDbPrefix + "getGpsSettings", e.getMessage());
			return;


		}
		catch (ActiveRecordException e)
		{
			lastMccMncFailed = true;
			msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
			return;
		}
		catch (IOException e)
		{
			lastMccMncFailed = true;
			msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
			return;
		}
		
		// For CDMA the flags come from the prefs that radioSettingsChanged stored from the radio
		// payload. The non-CDMA branch needs the carrier record and adds msBasedAllowed and
		// agpsServerAddress.
		if(true == activeCarNetPrefs.getIsCdma())
		{
			json.put("isCdma",true);
			json.put("gpsAllowed", activeCarNetPrefs.getGpsAllowedCdma());
			json.put("msAssistedAllowed", activeCarNetPrefs.getMsAssistedAllowedCdma());
		}
		else
		{
			json.put("isCdma",false);
			//gps parms
			if (null == carNetSets)
			{
				msg.respondError(errorCarrierDbPrefix, "unable to retrieve carrier networks settings record");
				return;
			}
			json.put("gpsAllowed",carNetSets.getGpsAllowed());
	    	json.put("msAssistedAllowed",carNetSets.getMsAssistedAllowed());
	    	json.put("msBasedAllowed",carNetSets.getMsBasedAllowed());
	    	json.put("agpsServerAddress",carNetSets.getAGpsServerAddr());
		}
    	// Added in both branches whenever a carrier record exists. A CDMA radio with no resolved
    	// record gets a reply without msAllowedApps.
    	if (null != carNetSets)
    		json.put("msAllowedApps",carNetSets.getMsAllowedApps());



    	msg.respond(json.toString());

	}

	/**
	 * Same lookup and error handling as getGpsSettings. It replies with the record's messaging
	 * settings serialized by toString.
	 */
	public void getMessagingSettings(ServiceMessage msg)  throws LSException, JSONException
	{
		quickTrace("+++++getMessagingSettings");
		CarrierNetworkSettings carNetSets = null;

		if( ! checkActiveCarrierNetworkPrefs())
		{
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
		}
		try
		{
			carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();
		}
		catch (IllegalMccMncException e)
		{
			msg.respondError(errorCarrierDbPrefix + "getMessagingSettings", e.getMessage());
			return;

		}
		catch (UnknownMccMncException e)
		{
			msg.respondError(errorCarrierDbPrefix + "getMessagingSettings", e.getMessage());
			return;


		}
		catch (ActiveRecordException e)
		{
			lastMccMncFailed = true;
			msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
			return;
		}
		catch (IOException e)
		{
			lastMccMncFailed = true;
			msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
			return;
		}

		if (null == carNetSets)
		{
			msg.respondError(errorCarrierDbPrefix, "unable to retrieve carrier networks settings record");
			return;
		}

		msg.respond(carNetSets.getMessagingSettings().toString());
	}


	/**
	 * Same lookup and error handling as getMessagingSettings, but replies with the record's EAS
	 * settings.
	 */
	public void getEasSettings(ServiceMessage msg) throws LSException, JSONException
	{
		quickTrace("+++++getEasSettings");
		CarrierNetworkSettings carNetSets = null;
		if( ! checkActiveCarrierNetworkPrefs())
		{
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
		}
		try
		{
			carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();

		}
		catch (IllegalMccMncException e)
		{
			msg.respondError(errorCarrierDbPrefix + "getEasSettings", e.getMessage());
			return;

		}
		catch (UnknownMccMncException e)
		{
			msg.respondError(errorCarrierDbPrefix + "getEasSettings", e.getMessage());
			return;


		}
		catch (ActiveRecordException e)
		{
			lastMccMncFailed = true;
			msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
			return;
		}
		catch (IOException e)
		{
			lastMccMncFailed = true;
			msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
			return;
		}

		if (null == carNetSets)
		{
			msg.respondError(errorCarrierDbPrefix, "unable to retrieve carrier networks settings record");
			return;
		}

		msg.respond(carNetSets.getEasSettings().toString());

	}

	public void setPriData(ServiceMessage msg) throws LSException, JSONException
	{
		quickTrace("+++++setPriData");
		final JSONObject payload = msg.getJSONPayload();
		// The payload is read before the prefs check. optString yields "" when "priData" is
		// absent, so a request without it stores an empty string.
		final String priData = payload.optString("priData");

		if( ! checkActiveCarrierNetworkPrefs())
		{
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
		}

        try
        {
			activeCarNetPrefs.setPriData(priData);
			activeCarNetPrefs.save();
        }
		catch (ActiveRecordException e)
		{
			// A save failure uses the error prefix, not the failure prefix, and does not set
			// lastMccMncFailed.
			msg.respondError(errorCarrierDbPrefix, e.getMessage());
			return;
		}

		msg.respondTrue();

	}

	public void getPriData(ServiceMessage msg) throws LSException, JSONException
	{
		quickTrace("+++++getPriData");

		if( ! checkActiveCarrierNetworkPrefs())
		{
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
		}

		// The stored text is sent as the reply payload as it is, with no JSON wrapper or
		// returnValue key.
		String priData = activeCarNetPrefs.getPriData();

        if (priData != null)
        {
    		msg.respond(priData);
        }
		else //null
		{
			msg.respondError(errorCarrierDbPrefix, "no pri data set");
		}

	}

    public void getCurrentCarrierIdentification(ServiceMessage msg) throws JSONException, LSException
    {
        quickTrace("+++++getCurrentCarrierIdentification");

		if( ! checkActiveCarrierNetworkPrefs())
		{
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
		}

        // Reports the identification held in the prefs, as last set by radioSettingsChanged,
        // without querying the carrier database.
        JSONObject returnValue = new JSONObject();
        returnValue.put("mcc",activeCarNetPrefs.getMcc() );
        returnValue.put("mnc",activeCarNetPrefs.getMnc());
        returnValue.put("shortName",activeCarNetPrefs.getShortName());
        msg.respond(returnValue.toString());
    }

    public void getCarrierDbVersionString(ServiceMessage msg) throws JSONException, LSException
    {
        quickTrace("+++++getCarrierDbVersionString");

		if( ! checkActiveCarrierNetworkPrefs())
		{
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
		}

        JSONObject returnValue = new JSONObject();
        // The reply key is "dbSubmissionVersion", but its value is the prefs' carrier database
        // build number.
        returnValue.put("dbSubmissionVersion", activeCarNetPrefs.getCarrierDbBuildNumber() );
        msg.respond(returnValue.toString());
    }

    /**
     * Same contract as getPhoneConnectionSettingsJson; reports only disableAutotext.
     */
    protected String getDisableAutotextJson() throws JSONException, IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException
    {
    	quickTrace("+++++getDisableAutotextJson");
        CarrierNetworkSettings carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();
    	if (null == carNetSets )
    	{
    		return null;
    	}

    	JSONObject returnJsonObject = new JSONObject();
    	returnJsonObject.put("returnValue",true);
    	returnJsonObject.put("disableAutotext", carNetSets.getDisableAutotext());


    	quickTrace(returnJsonObject.toString());
        quickTrace("-----getDisableAutotextJson");
    	return returnJsonObject.toString();
    }

    /**
     * Same handler pattern as getPhoneConnectionSettings; error codes carry "getDisableAutotext".
     */
    public void getDisableAutotextSetting(ServiceMessage msg) throws JSONException, LSException
    {
        if(msg == null)
            return;


        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        quickTrace("getDisableAutotextSetting:: requestParams ", msg.getPayload());
        quickTrace("getDisableAutotextSetting:: sender ", msg.getSender());

        String jsonString = null;

        try
        {
              jsonString = getDisableAutotextJson();
            if(null != jsonString)
                msg.respond(jsonString);
            else
                msg.respondError(errorCarrierDbPrefix, "no carrier set");
        }
        catch (IllegalMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getDisableAutotext", e.getMessage());
        }
        catch (UnknownMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getDisableAutotext", e.getMessage());
        }
        catch (ActiveRecordException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
        }
        catch (IOException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
        }

    }

    /**
     * Same contract as getPhoneConnectionSettingsJson; reports only mmsSendLowResVideo.
     */
    protected String getMmsSendLowResVideoJson() throws JSONException, IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException
    {
    	quickTrace("+++++getMmsSendLowResVideoJson");
        CarrierNetworkSettings carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();
    	if (null == carNetSets )
    	{
    		return null;
    	}

    	JSONObject returnJsonObject = new JSONObject();
    	returnJsonObject.put("returnValue",true);
    	returnJsonObject.put("mmsSendLowResVideo", carNetSets.getMmsSendLowResVideo());


    	quickTrace(returnJsonObject.toString());
        quickTrace("-----getMmsSendLowResVideoJson");
    	return returnJsonObject.toString();
    }

    /**
     * Same handler pattern as getPhoneConnectionSettings; error codes carry
     * "getMmsSendLowResVideo".
     */
    public void getMmsSendLowResVideo(ServiceMessage msg) throws JSONException, LSException
    {
        if(msg == null)
            return;


        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        quickTrace("getMmsSendLowResVideo:: requestParams ", msg.getPayload());
        quickTrace("getMmsSendLowResVideo:: sender ", msg.getSender());

        String jsonString = null;

        try
        {
        	jsonString = getMmsSendLowResVideoJson();
            if(null != jsonString)
                msg.respond(jsonString);
            else
                msg.respondError(errorCarrierDbPrefix, "no carrier set");
        }
        catch (IllegalMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getMmsSendLowResVideo", e.getMessage());
        }
        catch (UnknownMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix + "getMmsSendLowResVideo", e.getMessage());
        }
        catch (ActiveRecordException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
        }
        catch (IOException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
        }

    }

    /**
     * Returns a JSON object keyed by each requested setting name, or null when no carrier record
     * is resolved. Unlike the other builders it adds no returnValue key. An empty array yields
     * "{}", and a repeated name writes the same key again. getString throws JSONException for an
     * element that is not a string.
     */
    protected String getCurrentSettingsJson(JSONArray settingsToGet) throws JSONException, IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException
    {
    	quickTrace("+++++getCurrentSettingsJsonJson");
        CarrierNetworkSettings carNetSets = activeCarNetPrefs.getCarrierNetworkSettingsInternal();
    	if (null == carNetSets )
    	{
    		return null;
    	}

    	JSONObject returnJsonObject = new JSONObject();
    	
    	for (int i = 0; i < settingsToGet.length() ; i++)
    	{
    		String setting = settingsToGet.getString(i);
    		
    		// voicemailNumber is read through its own getter. Every other name goes through
    		// getProperty, so any property name the record supports can be requested.
    		if(setting.equals("voicemailNumber") )
    		{
        		returnJsonObject.put("voicemailNumber", carNetSets.getVoicemailNumber());
    		}
    		else
    		{
    			Object value = carNetSets.getProperty(setting);
    			returnJsonObject.put(setting, value);
    		}
    			
    	}
    	

    	quickTrace(returnJsonObject.toString());
        quickTrace("-----getCurrentSettingsJsonJson");
    	return returnJsonObject.toString();
    }

    public void getCurrentSettings(ServiceMessage msg) throws JSONException, LSException
    {
        if(msg == null)
            return;

        quickTrace("getCurrentSettings:: requestParams ", msg.getPayload());

        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        // A missing "settings" array throws JSONException outside the try, so it reaches the
        // caller instead of an error reply.
        JSONArray settingstoGet = msg.getJSONPayload().getJSONArray("settings");
        String jsonString = null;

        try
        {
        	jsonString = getCurrentSettingsJson(settingstoGet);
            if (jsonString == null)
            {
                msg.respondError(errorCarrierDbPrefix, "unable to retrieve settings");
            }
            else
            	msg.respond(jsonString);
        }
        catch (IllegalMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
            return;
        }
        catch (UnknownMccMncException e)
        {
            msg.respondError(errorCarrierDbPrefix, e.getMessage());
            return;
        }
        catch (ActiveRecordException e)
        {
            lastMccMncFailed = true;

            msg.respondError(failureCarrierDbPrefix + "ActiveRecordException", e.getMessage());
        }
        catch (IOException e)
        {
            lastMccMncFailed = true;
            msg.respondError(failureCarrierDbPrefix + "IOException", e.getMessage());
        }
    }

    
    /**
     * Looks up a carrier record without changing the active carrier and returns all its fields as
     * strings plus its APNs. mcc and mnc must both be present in the payload; otherwise all three
     * identifiers are taken from the active prefs.
     */
    public void getCarrierNetworkSettingsRecord(ServiceMessage msg) throws JSONException, LSException
    {
        quickTrace("+++++getCarrierNetworkSettingsRecord");
        
        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        final JSONObject requestParams = msg.getJSONPayload();

        int mcc = 0;
        int mnc = 0;
        String shortName = "";

        
        try
        {
        	// If mcc parses but mnc does not, the catch below replaces all three values, including
        	// the parsed mcc, with the active prefs values.
        	mcc = requestParams.getInt("mcc");
        	mnc = requestParams.getInt("mnc");
        	shortName = requestParams.optString("shortName","");
        
        }
        catch (JSONException e)
        {

            mcc = activeCarNetPrefs.getMcc();
            mnc = activeCarNetPrefs.getMnc();
            shortName = activeCarNetPrefs.getShortName();
        }
        
        // Controls the lookup. "skip" bypasses the first query. "force" uses only the first query
        // and never opens the carrier database. Any other value, "search" by default, runs the
        // first query and falls back to the carrier database when nothing is found or the found
        // record's useThisOverrideRecord is false.
        String searchOverride = requestParams.optString("searchOverride", "search");
        CarrierNetworkSettings carrierNetworkSettings =null;
        if ( ! searchOverride.equals("skip"))
        {
        	try
        	{
        		// This query runs before any scope is opened here. Its ActiveRecordException and
        		// UnknownMccMncException are swallowed, which leaves the record null and lets the
        		// fallback below run.
        		carrierNetworkSettings = activeCarNetPrefs.queryForMatchingRecord(mcc, mnc, shortName);

        	}
        	catch (ActiveRecordException e)
        	{

        	}
        	catch (UnknownMccMncException e)
        	{
        	}
        }
        Scope scope = null;
        if (!searchOverride.equals("force")  && (carrierNetworkSettings == null || ! carrierNetworkSettings.getUseThisOverrideRecord()))
        {
            scope = null;
            String carrierDbFilePath = activeCarNetPrefs.getCarrierDbFilePath() ;

            Database carrierDb = Database.getDatabase(carrierDbFilePath);


            if (carrierDb == null)
            {
                msg.respondError("CarrierNetworkSettingsError:","could notlocate carrier db");
            }
            // Queries made between Scope.use and leave run against the carrier database file named
            // in the prefs, so the same queryForMatchingRecord call returns a carrier database row
            // here.
            scope = Scope.use(carrierDb);
            
            try
            {
            	carrierNetworkSettings = activeCarNetPrefs.queryForMatchingRecord(mcc, mnc, shortName);
            }
             catch (UnknownMccMncException e)
            {
            	 logger.finest("unknown mcc/mnc");
             }
            catch (ActiveRecordException e)
            {
            	e.printStackTrace();
            }

            if(scope != null)
                scope.leave();

        }
        if (null == carrierNetworkSettings)
        {
            quickTrace("carrier db record found ", mcc, mnc);
            msg.respondError(errorCarrierDbPrefix, "no matching record found");
            return;
        }
        // Every field is rendered as a string. The APN rows are added afterwards under "apns".
        JSONObject carNetSetsRecordJson = carrierNetworkSettings.toJSONObjectAllStrings();
                
        try
        {
        	JSONArray apnArray = new JSONArray();
        	// APNs are copied by index. If reading them throws ActiveRecordException, the reply
        	// carries the record without an "apns" key, even if some rows were read.
        	int numApns = carrierNetworkSettings.dataConnectSetting.countAll();
        	for (int i = 0; i < numApns; i ++)
        	{
        		apnArray.put(i, carrierNetworkSettings.dataConnectSetting.get(i));
            }

        	carNetSetsRecordJson.put("apns", apnArray);
        }
        catch (ActiveRecordException e)
        {
        }
        
        msg.respond(carNetSetsRecordJson.toString());
    }

    
    
    /**
     * Creates or updates a carrier database row from the payload. mcc and mnc are required; every
     * other payload key is copied onto the row by reflection.
     */
    public void modifyCarrierNetworkSettingsRecord(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
    {
        quickTrace("+++++modifyCarrierDb");
        final JSONObject requestParams = msg.getJSONPayload();
        quickTrace(requestParams.toString());

        int mcc = 0;
        int mnc = 0;
        String shortName = "";


        try
        {
        	mcc = requestParams.getInt("mcc");
        	mnc = requestParams.getInt("mnc");
        	shortName = requestParams.optString("shortName","");   
        	// The identifying keys are removed so the reflection copy below cannot change them.
        	// They are removed only after all three were read, so a parse failure leaves the
        	// payload unchanged.
        	requestParams.remove("mcc");
        	requestParams.remove("mnc");
        	requestParams.remove("shortName");
        }
        catch (JSONException e)
        {
        	quickTrace("required mcc/mnc");
            msg.respondError(errorCarrierDbPrefix, "require mcc, mnc");
            return;
        }
        
        
        
        
        String carrierDbFilePath = activeCarNetPrefs.getCarrierDbFilePath() ;

        Database carrierDb = Database.getDatabase(carrierDbFilePath);


        if (carrierDb == null)
        {
            msg.respondError("CarrierNetworkSettingsError:","could notlocate carrier db");
        }
        Scope scope = Scope.use(carrierDb);

        CarrierNetworkSettings carrierNetworkSettings = null;
        
        // When mnc is 0 and a short name is given, the short name is part of the match. So mcc
        // 310, mnc 0, "ABC" matches on three columns, while mcc 310, mnc 260 ignores any short
        // name. Only the first matching row is used.
        if (mnc == 0  && shortName != null && shortName.length() > 0)
        {
            final SqlFind<CarrierNetworkSettings> options = Sql.all(CarrierNetworkSettings.class).where("mcc=? AND mnc=? AND qOperatorShortName=?",mcc, mnc, shortName);

        	try
        	{
        		carrierNetworkSettings = ActiveRecord.findFirst(options);
        	}
        	catch (ActiveRecordException e)
        	{
                quickTrace("AR Exception getting CarNetSets record");
            }
        }
        else
        {
            final SqlFind<CarrierNetworkSettings> options = Sql.all(CarrierNetworkSettings.class).where("mcc=? AND mnc=?",mcc, mnc);

        	try
        	{
        		carrierNetworkSettings = ActiveRecord.findFirst(options);
        	}
        	catch (ActiveRecordException e)
        	{
                quickTrace("AR Exception getting CarNetSets record");
            }
        }
       
        // A lookup that throws ActiveRecordException is only traced and is treated like no match,
        // so a new row gets created.
        if (null != carrierNetworkSettings)
        {
            quickTrace("carrier db record found ", mcc, mnc);
        }
        else
        {
        	quickTrace("new mcc/mnc pair ", mcc, mnc);
       	
        	// A new row gets its identity from the request. Its other fields are filled only from
        	// the remaining payload keys.
        	carrierNetworkSettings = new CarrierNetworkSettings();
    		carrierNetworkSettings.mcc = mcc;
    		carrierNetworkSettings.mnc = mnc;
    		carrierNetworkSettings.qOperatorShortName = shortName;
        }
        
        // Copies the remaining request keys onto the row; the save that follows runs inside the
        // carrier database scope.
        ActiveRecord.setFromJSONObjectUsingReflection(carrierNetworkSettings, requestParams);
        carrierNetworkSettings.save();


        scope.leave();
        msg.respondTrue();

    }


    /**
     * Creates or updates one APN row under a carrier database record. The payload needs an "apn"
     * object. mcc/mnc fall back to the active carrier, and "isMms" makes the APN the record's MMS
     * APN.
     */
    public void modifyApn(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
    {
        quickTrace("+++++modifyApn");

        if( ! checkActiveCarrierNetworkPrefs())
        {
            msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
            return;
        }

        final JSONObject requestParams = msg.getJSONPayload();
        Boolean isMms = null;
        JSONObject apnJson = null;
        // 999 is the apnid used for the lookup when the request's apn carries none. An existing
        // row with that id is then updated; otherwise a new APN is created.
        int apnid = 999;
        
        
        try
        {
        	// getJSONObject throws when "apn" is missing or not an object, and that is reported as
        	// an error before any database work.
        	isMms = requestParams.optBoolean("isMms", false);
        	apnJson = requestParams.getJSONObject("apn");
        	apnid = apnJson.optInt("apnid", 999);
        	
          }
        catch (JSONException e)
        {
        	msg.respondError(errorCarrierDbPrefix, "apn and apnType fileds required");
        	return;
        }
        

        int mcc = 0;
        int mnc = 0;
        String shortName = "";

        
        try
        {
        	mcc = requestParams.getInt("mcc");
        	mnc = requestParams.getInt("mnc");
        	shortName = requestParams.optString("shortName","");
        
        }
        catch (JSONException e)
        {

            mcc = activeCarNetPrefs.getMcc();
            mnc = activeCarNetPrefs.getMnc();
            shortName = activeCarNetPrefs.getShortName();
        }
       
        String carrierDbFilePath = activeCarNetPrefs.getCarrierDbFilePath() ;

        Database carrierDb = Database.getDatabase(carrierDbFilePath);


        if (carrierDb == null)
        {
            msg.respondError("CarrierNetworkSettingsError:","could notlocate carrier db");
        }
        Scope scope = Scope.use(carrierDb);

        CarrierNetworkSettings carrierNetworkSettings = null;

        
       
        // Same record matching as modifyCarrierNetworkSettingsRecord: the short name counts only
        // when mnc is 0. Here no match is an error rather than a new record.
        if (mnc == 0  && shortName != null && shortName.length() > 0)
        {
            final SqlFind<CarrierNetworkSettings> options = Sql.all(CarrierNetworkSettings.class).where("mcc=? AND mnc=? AND qOperatorShortName=?",mcc, mnc, shortName);

        	try
        	{
        		carrierNetworkSettings = ActiveRecord.findFirst(options);
        	}
        	catch (ActiveRecordException e)
        	{
                quickTrace("AR Exception getting CarNetSets record");
            }
        }
        else
        {
            final SqlFind<CarrierNetworkSettings> options = Sql.all(CarrierNetworkSettings.class).where("mcc=? AND mnc=?",mcc, mnc);
        	try
        	{
        		carrierNetworkSettings = ActiveRecord.findFirst(options);
        	}
        	catch (ActiveRecordException e)
        	{
                quickTrace("AR Exception getting CarNetSets record");
            }
        }

        if (null == carrierNetworkSettings)
        {
            // The carrier database scope is left before the error reply, because this path returns
            // early.
            scope.leave();
            quickTrace("carrier db record found ", mcc, mnc);
            msg.respondError(errorCarrierDbPrefix, "no matching record found");
            return;
        }
        
        // The search is limited to APNs linked to this carrier record, so the same apnid under
        // another carrier is not matched.
        final SqlFind<DataConnectionSettings> sqlFind = carrierNetworkSettings.dataConnectSetting.sqlAll().where("apnid=?",apnid);
       
        DataConnectionSettings apn = ActiveRecord.findFirst(sqlFind);
       
        boolean newApn = false;
        if (null ==  apn)
        {
        	newApn = true;
        	apn = new DataConnectionSettings();
        }
        
        ActiveRecord.setFromJSONObjectUsingReflection(apn, apnJson);
        // The APN is saved before a new one is pushed onto the record's list, and the record
        // itself is saved after that.
        apn.save();

        if (newApn)
        {
        	carrierNetworkSettings.dataConnectSetting.push(apn);
        }
        
        // getInt requires the request's apn to hold "apnid" explicitly; the 999 default used for
        // the lookup does not apply here. A missing apnid throws JSONException after the APN row
        // has already been saved.
        if(isMms)
        {
        	carrierNetworkSettings.mmsApnId = apnJson.getInt("apnid");
        }
        
        carrierNetworkSettings.save();
        
        
        scope.leave();
        msg.respondTrue();

    }
    
    /**
     * Fetches the prefs record only for the effect of that call; the result is discarded and no
     * service instance is needed.
     */
    public static void setupDefaultData() throws ActiveRecordException    
    {
        //setup defaults
    	PrefsRecord.get(ActiveCarrierNetworkPrefs.class);
    }

    
    /**
     * Acts only when the edited override belongs to the active carrier. A null short name matches
     * any stored short name. It requeries the active settings, re-posts every subscription, then
     * saves the prefs.
     */
    private void updateSubscribersOnOverrideChange(int mcc, int mnc, String shortName)
    		throws IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException

    {
    
    	if (mcc == activeCarNetPrefs.getMcc() &&
    		mnc == activeCarNetPrefs.getMnc() &&
    		(shortName == null || shortName.equals(activeCarNetPrefs.getShortName())))
    	{
    		//reinitialize active carrier network with override record
    		activeCarNetPrefs.requeryCarrierSettings();
    		final List<ServiceMessage>  messages = super.getSubscribedMessages();
            for (ServiceMessage serviceMessage : messages)
            {
                postMessage( serviceMessage );
                quickTrace("sending subscribe message ", serviceMessage.getMethod());
            }

    		activeCarNetPrefs.save();
    	}
    }

    
    /**
     * Applies override data to the override record of one carrier. An absent or zero mcc switches
     * all three identifiers to the active carrier, so a payload mnc or short name given without
     * mcc is ignored. A carrier still at mcc 0 is rejected.
     */
    private void setOverideRecordSettings(JSONObject payload) throws IllegalMccMncException, FileNotFoundException,IOException, ActiveRecordException, UnknownMccMncException, JSONException
    {
        int mcc = payload.optInt("mcc", 0);
        int mnc = payload.optInt("mnc");
    	String shortName = payload.optString("shortName");
    	
    	if (mcc == 0)
    	{
    		mcc = activeCarNetPrefs.getMcc();
    		mnc = activeCarNetPrefs.getMnc();
    		shortName = activeCarNetPrefs.getShortName();
    	}
    	
    	if (mcc == 0)
    		throw new IllegalMccMncException("can not set record with mcc of 0");

    	CarrierNetworkSettings override = activeCarNetPrefs.getOverrideRecord(mcc, mnc, shortName);


    	final JSONArray apns =  payload.optJSONArray("apns");
    	final JSONObject mmsSettings =  payload.optJSONObject("mmsSettings");
    	JSONObject newSettings =  payload.optJSONObject("otherSettings");
    
    	if (apns != null)
    	{
    		for (int i = 0; i < apns.length(); i++)
    		{
    			// Each APN entry must have an "apn" string; getString throws JSONException
    			// otherwise. A missing username or password becomes "hs_null", and a missing
    			// apnType becomes 1.
    			JSONObject overrideApn = apns.getJSONObject(i);
    			String apn = overrideApn.getString("apn");
    			String username = overrideApn.optString("username","hs_null");
    			String password = overrideApn.optString("password","hs_null");

    			int apnType = overrideApn.optInt("apnType", 1);

    			activeCarNetPrefs.setOverrideApn(override, apnType, apn, username, password);
    		}    		
    	}


    	if (newSettings != null)
    	{
    		// Arbitrary "otherSettings" keys are copied onto the override by reflection and saved
    		// before the MMS block runs.
    		ActiveRecord.setFromJSONObjectUsingReflection(override, newSettings);
    		override.save();
    	}
 
    	if (mmsSettings != null)
    	{
    		// optString returns "" when the key is absent, so an mmsSettings object without
    		// "mmscUrl" clears the override's MMSC URL.
    		override.mmscUrl = mmsSettings.optString("mmscUrl");
    		if (mmsSettings.optString("mmsProxy") != null)
    			override.mmsProxy = mmsSettings.optString("mmsProxy");
    		// A size limit of 0, or a missing one, leaves the existing limit unchanged.
    		if (mmsSettings.optLong("mmscMessageSizeLimit") != 0 )
    			override.mmscMessageSizeLimit =  mmsSettings.optLong("mmscMessageSizeLimit");
    		override.save();
    	}
    	
    	
    	//reinitialize active carrier network with override record
    	updateSubscribersOnOverrideChange(mcc, mnc, shortName);
    		
    }
    
    /**
     * Exceptions from the private overload are not caught, so a failure reaches the caller instead
     * of an error reply. respondTrue is sent only after the override is saved and subscribers are
     * notified.
     */
    public void setOverideRecordSettings(ServiceMessage msg) throws JSONException, LSException, FileNotFoundException,IOException, ActiveRecordException, UnknownMccMncException, IllegalMccMncException
    {
    	JSONObject payload = msg.getJSONPayload();
    	if (payload == null)
    		msg.respondError("invalid","invalid payload");
    	 if( ! checkActiveCarrierNetworkPrefs())
         {
             msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
             return;
         }
    	
    	setOverideRecordSettings(payload);
    	
    	msg.respondTrue();
    }
    
    
    public void setOverideRecordUse(ServiceMessage msg) throws JSONException, LSException, IllegalMccMncException, IOException, UnknownMccMncException, ActiveRecordException
    {
    	JSONObject payload = msg.getJSONPayload();
    	if (payload == null)
    		msg.respondError("invalid","invalid payload");
    	 if( ! checkActiveCarrierNetworkPrefs())
         {
             msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
             return;
         }

    	 // optInt returns 0 for a missing mcc, which triggers the fallback to the active carrier
    	 // below.
    	 int mcc = payload.optInt("mcc");
         int mnc = payload.optInt("mnc");
     	String shortName = payload.optString("shortName");
     	
     	if (mcc == 0)
     	{
     		mcc = activeCarNetPrefs.getMcc();
     		mnc = activeCarNetPrefs.getMnc();
     		shortName = activeCarNetPrefs.getShortName();
     	}
     	
     	if (mcc == 0)
     		throw new IllegalMccMncException("can not set record with mcc of 0");

     	// Defaults to true, so a payload without "useOverride" turns the override on.
     	boolean useOverride = payload.optBoolean("useOverride", true);
     	
    	// The flag is set first, so the requery that follows resolves the carrier's settings with
    	// the new choice.
    	activeCarNetPrefs.setUseOverrideRecord(mcc, mnc, shortName, useOverride);

    	//reinitialize active carrier network with override record
    	updateSubscribersOnOverrideChange(mcc, mnc, shortName);
    	
    	msg.respondTrue();
    }
    
    
    
    public void deleteOverideRecord(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException, UnknownMccMncException, IllegalMccMncException, IOException
    {
    	JSONObject payload = msg.getJSONPayload();
    	if (payload == null)
    		msg.respondError("invalid","invalid payload");
    	 if( ! checkActiveCarrierNetworkPrefs())
         {
             msg.respondError(errorCarrierDbPrefix,"unable to read carrier db record");
             return;
         }

    	 int mcc = payload.optInt("mcc");
         int mnc = payload.optInt("mnc");
     	String shortName = payload.optString("shortName");
     	
     	if (mcc == 0)
     	{
     		mcc = activeCarNetPrefs.getMcc();
     		mnc = activeCarNetPrefs.getMnc();
     		shortName = activeCarNetPrefs.getShortName();
     	}
     	
     	if (mcc == 0)
     		throw new IllegalMccMncException("can not set record with mcc of 0");

     	// The override is deleted before the refresh, so the active carrier's requery falls back
     	// to the carrier database data.
     	activeCarNetPrefs.deleteOverrideRecord(mcc, mnc, shortName);
     	//reinitialize active carrier network with original carrier db data
    	updateSubscribersOnOverrideChange(mcc, mnc, shortName);
     	
     	msg.respondTrue();
    }
    

}
