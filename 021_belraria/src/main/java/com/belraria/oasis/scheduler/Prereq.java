/*
 * Bit flags for job prerequisites, each a distinct power of two, combined into one int mask.
 */
package com.belraria.oasis.scheduler;

public final class Prereq {
	private Prereq() { }
	
	/*Device related constants are defined here as well.*/
	public static final int DATA_CONNECTED_WIFI = 0x00000001;
	public static final int DATA_CONNECTED_WAN = 0x00000002;
	public static final int DATA_CONNECTED_VPN = 0x00000004;
	public static final int PHONE_OFF = 0x00000008;
	public static final int PHONE_ON = 0x00000010;
	public static final int DATA_CONNECTED = 0x00000020;
	public static final int POWER_CHARGING = 0x00000040;

	public static final int[] PREREQ_VALUES = { Prereq.DATA_CONNECTED_WIFI, Prereq.DATA_CONNECTED_WAN, 
		Prereq.DATA_CONNECTED_VPN, Prereq.PHONE_OFF, Prereq.PHONE_ON, Prereq.DATA_CONNECTED, Prereq.POWER_CHARGING};

	public static boolean isSet(int prereqs, int prereqToCheck) {
		// True only when every bit of prereqToCheck is in prereqs; mask 0x60 with 0x20 gives true,
		// with 0x21 false.
		return (prereqs & prereqToCheck) == prereqToCheck;
	}

	public static int calculateInt(int ... list) {
		int result = 0;
		for (int prereq: list) {
			// Clearing then setting the same bits equals a plain OR, so the result is the union of
			// the list; an empty list gives 0.
			result &= ~prereq;
			result |= prereq;
		}
		return result;
	}
}
