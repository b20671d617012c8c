/*
 * Fills the cause-code lookup with GSM call-clearing causes, each with display text and an alert
 * tone index, and translates the string "noservice" to the numeric key -2. The parent's
 * getErrorByCauseCodeString tries Integer.parseInt first. It calls translateCode here only for
 * non-integer strings, then looks the resulting number up with getErrorById. initTable has to run
 * before any lookup, since the parent's constructor leaves the table empty and every code would
 * then come back as NO_ERROR.
 */
package com.belraria.telephony;

import java.util.Hashtable;

public class NetworkErrorTableGSM extends NetworkErrorTable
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
	 * This must stay equal to the literal -2 key put in initTable. If the two differ, "noservice"
	 * translates to a key with no entry and resolves to NO_ERROR.
	 */
	public static final int CAUSECODE_NOSERVICE_VALUE = -2;

	/**
	 * Static and private to this class, so it is shared by all GSM instances but kept apart from
	 * the CDMA translator.
	 */
	private static Hashtable<String, Integer> translator = new Hashtable<String, Integer>();
	
	@Override
	public void initTable()
	{
		// Code 1 is the only entry that uses TONEFILE_UNASSIGNED.
		table.put(1, new NetworkError(1, "unassigned (unallocated) number", TONEFILE_UNASSIGNED));
		table.put(3, new NetworkError(3, "no route to destination", TONEFILE_DEFAULT_425HZ));
		table.put(6, new NetworkError(6, "channel unacceptable", TONEFILE_DEFAULT_425HZ));
		table.put(8, new NetworkError(8, "operator determined barring", TONEFILE_DEFAULT_425HZ));
		// Code 16 is the only entry here with TONEFILE_NO_TONE, which matches the -1 tone index of
		// the parent's NO_ERROR. All other entries use TONEFILE_DEFAULT_425HZ.
		table.put(16, new NetworkError(16, "normal call clearing", TONEFILE_NO_TONE));
		table.put(17, new NetworkError(17, "user busy", TONEFILE_DEFAULT_425HZ));
		table.put(18, new NetworkError(18, "no user responding", TONEFILE_DEFAULT_425HZ));
		table.put(19, new NetworkError(19, "user alerting, no answer", TONEFILE_DEFAULT_425HZ));
		table.put(21, new NetworkError(21, "call rejected", TONEFILE_DEFAULT_425HZ));
		table.put(22, new NetworkError(22, "number changed", TONEFILE_DEFAULT_425HZ));
		table.put(25, new NetworkError(25, "preemption", TONEFILE_DEFAULT_425HZ));
		table.put(26, new NetworkError(26, "non-selected user clearing", TONEFILE_DEFAULT_425HZ));
		table.put(27, new NetworkError(27, "destination out of order", TONEFILE_DEFAULT_425HZ));
		table.put(28, new NetworkError(28, "invalid number format", TONEFILE_DEFAULT_425HZ));
		table.put(29, new NetworkError(29, "facility rejected", TONEFILE_DEFAULT_425HZ));
		table.put(30, new NetworkError(30, "response to STATUS ENQUIRY", TONEFILE_DEFAULT_425HZ));
		table.put(31, new NetworkError(31, "normal, unspecified", TONEFILE_DEFAULT_425HZ));
		table.put(34, new NetworkError(34, "no circuit/channel available", TONEFILE_DEFAULT_425HZ));
		table.put(38, new NetworkError(38, "network out of order", TONEFILE_DEFAULT_425HZ));
		table.put(41, new NetworkError(41, "temporary failure", TONEFILE_DEFAULT_425HZ));
		table.put(42, new NetworkError(42, "switching equipment congestion", TONEFILE_DEFAULT_425HZ));
		table.put(43, new NetworkError(43, "access information discarded", TONEFILE_DEFAULT_425HZ));
		table.put(44, new NetworkError(44, "requested circuit/channel not available", TONEFILE_DEFAULT_425HZ));
		table.put(47, new NetworkError(47, "resource unavailable, unspecified", TONEFILE_DEFAULT_425HZ));
		table.put(49, new NetworkError(49, "QoS unavailable", TONEFILE_DEFAULT_425HZ));
		table.put(50, new NetworkError(50, "requested facility not subscribed", TONEFILE_DEFAULT_425HZ));
		table.put(55, new NetworkError(55, "incoming calls barred within the CUG", TONEFILE_DEFAULT_425HZ));
		table.put(57, new NetworkError(57, "bearer capability not authorized", TONEFILE_DEFAULT_425HZ));
		table.put(58, new NetworkError(58, "bearer capability not presently available, unspecified", TONEFILE_DEFAULT_425HZ));
		table.put(63, new NetworkError(63, "service or option not available, unspecified", TONEFILE_DEFAULT_425HZ));
		table.put(65, new NetworkError(65, "bearer service not implemented", TONEFILE_DEFAULT_425HZ));
		table.put(68, new NetworkError(68, "ACM equal or greater than ACMmax", TONEFILE_DEFAULT_425HZ));
		table.put(69, new NetworkError(69, "requested facility not implemented", TONEFILE_DEFAULT_425HZ));
		table.put(70, new NetworkError(70, "only restricted digital information bearer capability is available", TONEFILE_DEFAULT_425HZ));
		table.put(79, new NetworkError(79, "service or option not implemented, unspecified", TONEFILE_DEFAULT_425HZ));
		table.put(81, new NetworkError(81, "invalidate transaction identifier value", TONEFILE_DEFAULT_425HZ));
		table.put(87, new NetworkError(87, "user not member of CUG", TONEFILE_DEFAULT_425HZ));
		table.put(88, new NetworkError(88, "incompatible destination", TONEFILE_DEFAULT_425HZ));
		table.put(91, new NetworkError(91, "invalid transit network selection", TONEFILE_DEFAULT_425HZ));
		table.put(95, new NetworkError(95, "semantically incorrect message", TONEFILE_DEFAULT_425HZ));
		table.put(96, new NetworkError(96, "invalid mandatory information", TONEFILE_DEFAULT_425HZ));
		table.put(97, new NetworkError(97, "message type non-existent or not implemented", TONEFILE_DEFAULT_425HZ));
		table.put(98, new NetworkError(98, "message type not compatible with protocol state", TONEFILE_DEFAULT_425HZ));
		table.put(99, new NetworkError(99, "information element non-existent or not implemented", TONEFILE_DEFAULT_425HZ));
		table.put(100, new NetworkError(100, "conditional IE error", TONEFILE_DEFAULT_425HZ));
		table.put(101, new NetworkError(101, "message not compatible with protocol state", TONEFILE_DEFAULT_425HZ));
		table.put(102, new NetworkError(102, "recovery on timer expiry", TONEFILE_DEFAULT_425HZ));
		table.put(111, new NetworkError(111, "protocol error, unspecified", TONEFILE_DEFAULT_425HZ));
		table.put(127, new NetworkError(127, "interworking, unspecified", TONEFILE_DEFAULT_425HZ));
		
		//added here so that it's easier to treat "noservice" like an error rather than some random string
		table.put(-2, new NetworkError(-2, "no service", TONEFILE_DEFAULT_425HZ));
		
		table.put(225, new NetworkError(225, "auth reject/call drop", TONEFILE_DEFAULT_425HZ));
		table.put(255, new NetworkError(255, "General failure not covered under annex H", TONEFILE_DEFAULT_425HZ));
		
		//Special case for a TIL failure
		table.put(6969, new NetworkError(6969, "Your TIL has been fux0r3d...it will come back soon (and oh yeah, all your calls are gone)", TONEFILE_DEFAULT_425HZ));
		
		// The translator is filled here, so before any instance has run initTable, "noservice"
		// translates to 0 like any unknown string.
		translator.put(CAUSECODE_NOSERVICE_CODE, CAUSECODE_NOSERVICE_VALUE);
	}
	
	@Override
	protected int translateCode(String causeCode)
	{
		// getErrorByCauseCodeString returns NO_ERROR for null before reaching this method, so only
		// direct callers hit this branch.
		if(causeCode == null)
			return 0;
		
		// For example, "noservice" fails parseInt in the parent, maps here to -2, and
		// getErrorById(-2) returns the "no service" entry.
		Integer c = translator.get(causeCode);
		if (c != null)
			return c.intValue();
		
		// This table has no key 0, so an unrecognized string such as "busy" or " 17" ends as the
		// parent's NO_ERROR. The CDMA table does hold key 0 and gives a different result.
		return 0;
	}
}
