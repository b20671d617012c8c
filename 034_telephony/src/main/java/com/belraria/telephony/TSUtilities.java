package com.belraria.telephony;

/**
 * This file contains all globally accessible methods that are shared by different classes and objects throughout the
 * TS (Telephony Service).
 * 
 * CLASS NAME: TSUtilities
 */
public class TSUtilities
{

	/**
	 * Returns a signed 32-bit integer from a string.<br>
	 * If the string is null or not a valid integer format, then zero 0 is returned. If the value is greater than
	 * MAX_SIGNED_INT=2147483647, then -1 is returned.
	 * 
	 * @param str
	 * @return
	 */
	public static int intFromString(String str)
	{
		if (str == null)
		{
			return 0;
		}
		try
		{
			// The first parse is only the overflow check. "2147483648" gives -1. "-2147483649"
			// passes this check, then fails Integer.parseInt and gives 0. Digits beyond the long
			// range fail both parses and give 0.
			long v = Long.parseLong(str);
			if (v > 2147483647L)
			{
				return -1;
			}
		}
		catch (Exception ignore)
		{
			//ignore
		}
		try
		{
			return Integer.parseInt(str);
		}
		catch (Exception exc)
		{
			// not a valid integer
			return 0;
		}
	}

	/**
	 * Updates the call object with caller information that can be extracted from the call information array.
	 * 
	 * @param call The call object for information to be set in
	 * @param callInfo The call information array
	 * @param bMaskInfo If TRUE, then contact and CNAP information is not updated, otherwise it is.
	 */
	public static void updateCallInfo(PhoneCall call, String[] callInfo, boolean bMaskInfo)
	{
		// Masking skips only the name and number. The conference id is always updated.
		if (!bMaskInfo)
		{
			//		callInfo[3]: 		name
			//		callInfo[4]: 		name encoding
			updateCallerNameInfo(call, callInfo);

			//		callInfo[2]: 		number
			updateCallerNumberInfo(call, callInfo);
		}

		// callInfo[7]: 		conferenceId : Conference ID
		updateConferenceIdInfo(call, callInfo);
	}

	/**
	 * Updates the call object with caller information that can be extracted from the call information array.
	 * 
	 * @param call The call object for information to be set in
	 * @param callInfo The call information array
	 */
	public static void updateCallInfo(PhoneCall call, String[] callInfo)
	{
		// callInfo must have at least 8 entries, because index 7 is always read.
		updateCallInfo(call, callInfo, false);
	}

	/**
	 * Update call object with the caller name information as extracted from the call information array.
	 * 
	 * @param call The call object for information to be set in
	 * @param callInfo The call information array
	 */
	public static void updateCallerNameInfo(PhoneCall call, String[] callInfo)
	{
		// Decoding needs a non-empty encoding in [4] and a non-null name in [3]. The decoded name
		// goes to both the CNAP name and the contact name.
		if (((callInfo[4] != null) && (!(callInfo[4].equals("")))) && (callInfo[3] != null))
		{
			// Need to decode the string...
			String cname = TILString.decodeString(callInfo[3], callInfo[4]);

			call.setCnapName(cname);
			call.setContactName(cname);

			TelephonyServer.getLog().logMessage(
					"[UTILITY CALL]: updateCallerNameInfo() updated names with '" + cname + "'");
		}
		else
		{
			TelephonyServer.getLog().logMessage(
					"[UTILITY CALL]: updateCallerNameInfo() failed to update caller name; encoding = " + callInfo[3]
							+ " argument = " + callInfo[4]);
		}
	}

	/**
	 * Update call object with the caller phone number information as extracted from the call information array.
	 * 
	 * @param call The call object for information to be set in
	 * @param callInfo The call information array
	 */
	public static void updateCallerNumberInfo(PhoneCall call, String[] callInfo)
	{
		// update the phone number
		if ((callInfo[2] == null) || (callInfo[2].equals("")))
		{
			TelephonyServer.getLog().logMessage(
					"[UTILITY CALL]: updateCallerNumberInfo() failed to update caller number");
		}
		else
		{
			call.setPhoneNumber(callInfo[2]);
			TelephonyServer.getLog().logMessage(
					"[UTILITY CALL]: updateCallerNumberInfo() updated names with '" + call.getPhoneNumber() + "'");
		}
	}

	/**
	 * Update call object with the conference ID retrieved from the call information array.
	 * 
	 * @param call The call object for information to be set in
	 * @param callInfo The call information array
	 */
	public static void updateConferenceIdInfo(PhoneCall call, String[] callInfo)
	{
		// callInfo[7]: 		conferenceId : Conference ID
		if ((callInfo[7] != null) && (!(callInfo[7].equals(""))))
		{
			// A non-numeric id stores 0, and an id above the int range stores -1.
			call.setConferenceId(intFromString(callInfo[7]));
		}
	}
}
