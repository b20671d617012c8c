/*
 * Defines one-bit flags for scheduler preconditions, builds a combined mask from a JSON array of
 * flag names, and checks a needed mask against a current one.
 */
package com.belraria.luna.scheduler;

import org.json.JSONArray;

public final class Prereq {
	
	/**
	 * Each flag has its own bit, so flags OR together into one int without clashing.
	 * PrereqListener uses these constants as switch case labels.
	 */
	public static final int DATA_CONNECTED_WIFI = 0x01;	
	public static final int DATA_CONNECTED_WAN  = 0x02;
	public static final int DATA_CONNECTED_VPN  = 0x04;	
	public static final int PHONE_OFF = 0x08;	
	public static final int PHONE_ON  = 0x10;	
	public static final int DATA_CONNECTED  = 0x20;
	public static final int POWER_CHARGING  = 0x40;
	public static final int MSM_OFF	 = 0x80;	
	public static final int MSM_ON	 = 0x100;	
	
	private Prereq() {
		
	}
	
	/**
	 * Matches names ignoring case and ORs in each matching bit. Names that match no flag are
	 * skipped, and a null array gives 0. Example: ["phone_off","POWER_CHARGING"] gives 0x08|0x40 =
	 * 0x48.
	 */
	public static int calculateInt(JSONArray json)
	{
		int result = 0;
		if (json != null)
		{
			int len = json.length();
			for (int i=0; i<len; i++)
			{
				String prereqString = json.optString(i);
				if (prereqString != null)
				{
					if (prereqString.equalsIgnoreCase("DATA_CONNECTED_WIFI"))
					{
						result |= Prereq.DATA_CONNECTED_WIFI;
					}
					else if (prereqString.equalsIgnoreCase("DATA_CONNECTED_WAN"))
					{
						result |= Prereq.DATA_CONNECTED_WAN;
					}
					else if (prereqString.equalsIgnoreCase("DATA_CONNECTED_VPN"))
					{
						result |= Prereq.DATA_CONNECTED_VPN;
					}
					else if (prereqString.equalsIgnoreCase("PHONE_OFF"))
					{
						result |= Prereq.PHONE_OFF;
					}
					else if (prereqString.equalsIgnoreCase("PHONE_ON"))
					{
						result |= Prereq.PHONE_ON;
					}
					else if (prereqString.equalsIgnoreCase("DATA_CONNECTED"))
					{
						result |= Prereq.DATA_CONNECTED;
					}
					else if (prereqString.equalsIgnoreCase("POWER_CHARGING"))
					{
						result |= Prereq.POWER_CHARGING;
					}
					else if (prereqString.equalsIgnoreCase("MSM_OFF"))
					{
						result |= Prereq.MSM_OFF;
					}
					else if (prereqString.equalsIgnoreCase("MSM_ON"))
					{
						result |= Prereq.MSM_ON;
					}
				} // if prereqString != null
			} // for len
		} // if json != null		
		return result;
	}
	public static boolean arePrereqsMet(int neededPrereqInt, int currentValue)
	{
		// True only when every needed bit is also set in currentValue; extra current bits don't
		// matter, and a needed mask of 0 always passes. Example: needed 0x48 with current 0x4A
		// gives 0x48, so true; with current 0x0A it gives 0x08, so false.
		return ((neededPrereqInt & currentValue) == neededPrereqInt);
	}
}
