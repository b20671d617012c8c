/*
 * Fills the cause-code lookup with CDMA call-end reasons, each with display text and an alert tone
 * index, and maps the one non-numeric cause string it knows to a numeric key. The parent's
 * getErrorByCauseCodeString first tries Integer.parseInt. Only a non-integer string reaches
 * translateCode here, and the number it returns is then looked up with getErrorById. initTable
 * must run before any lookup, because the parent's constructor only creates an empty table, and an
 * empty table makes every lookup fall back to NO_ERROR.
 */
package com.belraria.telephony;

import java.util.Hashtable;

public class NetworkErrorTableCDMA extends NetworkErrorTable
{
	/////////////////////////////////////////////
	//Alert tone files

	public static final int TONEFILE_UNASSIGNED         = 30;
	public static final int TONEFILE_OTASPDONE          = 31;
	public static final int TONEFILE_DEFAULT_425HZ      = 29;
	public static final int TONEFILE_NO_TONE            = -1;
	
	/////////////////////////////////////////////
	
	public static final String CAUSECODE_NOSERVICE_CODE = "noservice";
	/**
	 * This is the value "noservice" translates to; the CDMA table has its own entry for it.
	 */
	public static final int CAUSECODE_NOSERVICE_VALUE = -2;
	
	/**
	 * Static, so one map serves every CDMA instance and is filled by whichever instance runs
	 * initTable. It is separate from the GSM class's private map of the same name.
	 */
	private static Hashtable<String, Integer> translator = new Hashtable<String, Integer>();

	@Override
	public void initTable()
	{
		// Keys are autoboxed to Integer. A later put with the same key replaces the entry, so
		// calling initTable again only rewrites the same values.
		table.put(0, new NetworkError(0, "phone is offline", TONEFILE_DEFAULT_425HZ));
		table.put(1, new NetworkError(1, "phone is CDMA locked until power cycle.", TONEFILE_DEFAULT_425HZ));
		table.put(21, new NetworkError(21, "phone has no service", TONEFILE_DEFAULT_425HZ));
		// Key -2 is where the "noservice" string is translated to. It has the same text as code
		// 21, so the string form and the numeric form report alike.
		table.put(CAUSECODE_NOSERVICE_VALUE, new NetworkError(CAUSECODE_NOSERVICE_VALUE, "phone has no service", TONEFILE_DEFAULT_425HZ));
		table.put(22, new NetworkError(22, "call fade : call ended abnormally", TONEFILE_DEFAULT_425HZ));
		table.put(23, new NetworkError(23, "received intercept from BS - orig only", TONEFILE_DEFAULT_425HZ));
		table.put(24, new NetworkError(24, "Call failed: network busy", TONEFILE_DEFAULT_425HZ));
		// Codes 25 and 29 use TONEFILE_NO_TONE, whose value -1 matches the tone index of the
		// parent's NO_ERROR. Every other entry here uses TONEFILE_DEFAULT_425HZ.
		table.put(25, new NetworkError(25, "received release from BS - no reason given.", TONEFILE_NO_TONE));
		table.put(26, new NetworkError(26, "received release from BS - SO reject.", TONEFILE_DEFAULT_425HZ));
		table.put(27, new NetworkError(27, "received incoming call from BS", TONEFILE_DEFAULT_425HZ));
		table.put(28, new NetworkError(28, "received alert stop from BS - incom only", TONEFILE_DEFAULT_425HZ));
		table.put(29, new NetworkError(29, "client ended the call", TONEFILE_NO_TONE));
		table.put(30, new NetworkError(30, "received end activation - OTASP call only", TONEFILE_DEFAULT_425HZ));
		table.put(31, new NetworkError(31, "MC aborts the original origination/conversation", TONEFILE_DEFAULT_425HZ));
		table.put(32, new NetworkError(32, "Max access probes transmitted", TONEFILE_DEFAULT_425HZ));
		table.put(33, new NetworkError(33, "Persistent test failure", TONEFILE_DEFAULT_425HZ));
		table.put(34, new NetworkError(34, "RUIM is not present", TONEFILE_DEFAULT_425HZ));
		table.put(35, new NetworkError(35, "Access attempt already in progress", TONEFILE_DEFAULT_425HZ));
		table.put(36, new NetworkError(36, "Access failure for other reason", TONEFILE_DEFAULT_425HZ));
		table.put(37, new NetworkError(37, "Received retry order - orig only", TONEFILE_DEFAULT_425HZ));
		table.put(38, new NetworkError(38, "Concurrent serve is not supported by base station", TONEFILE_DEFAULT_425HZ));
		table.put(39, new NetworkError(39, "no response received from base station", TONEFILE_DEFAULT_425HZ));
		table.put(40, new NetworkError(40, "Call rejected by base station", TONEFILE_DEFAULT_425HZ));
		table.put(41, new NetworkError(41, "Concurrent services requested were not compatible", TONEFILE_DEFAULT_425HZ));
		table.put(42, new NetworkError(42, "Access is blocked by base station", TONEFILE_DEFAULT_425HZ));
		table.put(43, new NetworkError(43, "Already in TC", TONEFILE_DEFAULT_425HZ));
		table.put(44, new NetworkError(44, "Call ended due to emergency call flashed over this call", TONEFILE_DEFAULT_425HZ));
		table.put(45, new NetworkError(45, "Used if CM is ending a GPS call in favor of user call", TONEFILE_DEFAULT_425HZ));
		table.put(46, new NetworkError(46, "Used if CM is ending an SMS call in favor of a user call", TONEFILE_DEFAULT_425HZ));
		table.put(47, new NetworkError(47, "Used if CM is ending a DATA call in favor of an emergency call", TONEFILE_DEFAULT_425HZ));
		table.put(48, new NetworkError(48, "Call rejected because of redirection or handoff", TONEFILE_DEFAULT_425HZ));
		table.put(49, new NetworkError(49, "Access is blocked by base station for all mobiles", TONEFILE_DEFAULT_425HZ));
		table.put(67, new NetworkError(67, "Bad password", TONEFILE_DEFAULT_425HZ));

		table.put(100, new NetworkError(100, "Received a reason from lower layer, look in cc_cause", TONEFILE_DEFAULT_425HZ));
		table.put(101, new NetworkError(101, "Call orig request failed. WCDMA/GSM only", TONEFILE_DEFAULT_425HZ));
		table.put(102, new NetworkError(102, "Client rejected the incoming call. WCDMA/GSM only", TONEFILE_DEFAULT_425HZ));
		table.put(103, new NetworkError(103, "Client rejected the setup_ind. WCDMA/GSM only", TONEFILE_DEFAULT_425HZ));
		table.put(104, new NetworkError(104, "Network ended the call, look in cc_cause. WCMDA/GSM only", TONEFILE_DEFAULT_425HZ));
		table.put(105, new NetworkError(105, "Call ended no funds", TONEFILE_DEFAULT_425HZ));
		table.put(106, new NetworkError(106, "Phone has no service. WCDMA/GSM only", TONEFILE_DEFAULT_425HZ));
		table.put(107, new NetworkError(107, "Phone has no service. 1x only", TONEFILE_DEFAULT_425HZ));
		
		table.put(150, new NetworkError(150, "Call setup failed: general or network busy", TONEFILE_DEFAULT_425HZ));
		table.put(151, new NetworkError(151, "abort connection setup deny code = billing or authentication failure", TONEFILE_DEFAULT_425HZ));
		table.put(152, new NetworkError(152, "Change HDR system due to redirection or PRL not preferred", TONEFILE_DEFAULT_425HZ));
		table.put(153, new NetworkError(153, "Exit HR due to redirection or PRL not preferred", TONEFILE_DEFAULT_425HZ));
		table.put(154, new NetworkError(154, "No HDR session", TONEFILE_DEFAULT_425HZ));
		table.put(155, new NetworkError(155, "Failed to acquire colocated HDR for origination", TONEFILE_DEFAULT_425HZ));
		table.put(156, new NetworkError(156, "CM is ending a HDR call orig in favor of GPS fix", TONEFILE_DEFAULT_425HZ));
		table.put(157, new NetworkError(157, "connection setup timeout", TONEFILE_DEFAULT_425HZ));
		table.put(158, new NetworkError(158, "CM released HDR call so 1x call can continue", TONEFILE_DEFAULT_425HZ));
		table.put(159, new NetworkError(159, "CM will hold the HDR origination to allow 1x SMS to send", TONEFILE_DEFAULT_425HZ));
		table.put(160, new NetworkError(160, "OTASP commit in progress", TONEFILE_DEFAULT_425HZ));
		table.put(161, new NetworkError(161, "Mobile has no hybrid HDR service", TONEFILE_DEFAULT_425HZ));
		table.put(162, new NetworkError(162, "Call ended because HDR didnt get the RF lock", TONEFILE_DEFAULT_425HZ));
		table.put(163, new NetworkError(163, "CM will hold the current call to allow other call to end", TONEFILE_DEFAULT_425HZ));
		table.put(164, new NetworkError(164, "CM Internal error 164", TONEFILE_DEFAULT_425HZ));
		
		//Special case for a TIL failure
		table.put(6969, new NetworkError(6969, "Your TIL has been fux0r3d...it will come back soon (and oh yeah, all your calls are gone)", TONEFILE_DEFAULT_425HZ));
		
		// The translator is filled here rather than in a static initializer. Until some instance
		// has run initTable, "noservice" is not in the map and translates to 0 like any other
		// unknown string.
		translator.put(CAUSECODE_NOSERVICE_CODE, CAUSECODE_NOSERVICE_VALUE);
	}
	
	@Override
	protected int translateCode(String causeCode)
	{
		// The parent's getErrorByCauseCodeString already returns NO_ERROR for null, so this branch
		// matters only to direct callers of translateCode.
		if(causeCode == null)
			return 0;
		
		// For example, "noservice" fails Integer.parseInt in the parent, maps here to -2, and
		// getErrorById(-2) returns the "phone has no service" entry.
		Integer c = translator.get(causeCode);
		if (c != null)
			return c.intValue();
		
		// Any other string, such as " 21" with a space or the overflowing "2147483648", fails
		// parseInt and yields 0 here. The parent then resolves 0 to this table's "phone is
		// offline" entry, not to NO_ERROR.
		return 0;
	}
	
}
