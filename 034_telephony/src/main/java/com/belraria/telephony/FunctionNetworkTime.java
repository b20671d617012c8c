/*
 * Turns a network time notification into one call to root.sendTimeUpdate. It parses the flags, a
 * bracketed date-time list, the DST and zone offsets and an optional timestamp. It also reads the
 * current network's MCC and MNC from the modem to send with them. A parse error ends the call
 * without an update, but the call still reports success.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class FunctionNetworkTime extends AbstractFunction {

	public static final int ARG_TIMEVALID = 0;
	public static final int ARG_TIMEARRAY = 1;
	public static final int ARG_DSTVALID = 2;
	public static final int ARG_DSTOFFSET = 3;
	public static final int ARG_ZONEVALID = 4;
	public static final int ARG_ZONE = 5;
	/**
	 * Present only when exactly seven arguments arrive.
	 */
	public static final int ARG_TIMESTAMP = 6;
	
	/**
	 * Indexes into the list split out of args[ARG_TIMEARRAY].
	 */
	public static final int ARG_TIME_YEAR = 0;
	public static final int ARG_TIME_MONTH = 1;
	public static final int ARG_TIME_DAY = 2;
	public static final int ARG_TIME_HOUR = 3;
	public static final int ARG_TIME_MINUTE = 4;
	public static final int ARG_TIME_SECOND = 5;

	public static final String TIL_TIMEVALID = "timevalid";
	public static final String TIL_DSTVALID = "dstvalid";
	public static final String TIL_ZONEVALID = "timezonevalid";
	
	
	@Override
	public int execute(String command, String[] args) {
		
		QNDLogger log = TelephonyServer.getLog();

		StringBuffer sb = new StringBuffer("TIL in_args: " + command);
		for (String s : args) {
			sb.append(" " + s);
		}

		log.logMessage("I am a FunctionNetworkTime - " + sb.toString());
		
		log.logMessage(Level.INFO, "FunctionNetworkTime::execute: time!: " + args.length);
		log.logMessage(Level.INFO, "FunctionNetworkTime::execute: our array is!: " + args[ARG_TIMEARRAY].getClass().getName());
		for (int i=0;i<args.length;i++)
		{
			log.logMessage(Level.INFO, "FunctionNetworkTime::execute: time param" + i  + " " + args[i] );
		}
		
		// arguments from the TIL:
		//    bool, <array>, bool, int, bool, int, (optional timestamp)
		
		log.logMessage(Level.INFO, "FunctionNetworkTime::execute: Args mangled correctly 1");
		// True only when the argument equals "timevalid" exactly; null gives false.
		boolean timevalid = args[ARG_TIMEVALID] == null ? false: ( args[ARG_TIMEVALID].equals(TIL_TIMEVALID) );

		log.logMessage(Level.INFO, "FunctionNetworkTime::execute: Args mangled correctly 2");
		String timeParams[] = null;
		
		// Strips the brackets and splits on ", ": "[2010, 3, 15, 12, 30, 0]" gives six numeric
		// strings.
		timeParams = args[ARG_TIMEARRAY].substring(1, args[ARG_TIMEARRAY].length() - 1).split(", ");
		
		log.logMessage(Level.INFO, "FunctionNetworkTime::execute: Args mangled correctly 3");
		String mccStr = null, mncStr = null;
		// Defaults kept when the network id query fails or its parts do not parse as integers.
		int mcc = 310;
		int mnc = 00;
		LowLevelTILNetwork.NetworkIdPayload rsp = LowLevelTILNetwork.getNetworkId();
		if (rsp.status == LowLevelReturnCode.SUCCESS) {
			// The first three characters are the MCC and the rest the MNC, so "310410" gives 310
			// and 410.
			mccStr = rsp.id.substring(0, 3);
			mncStr = rsp.id.substring(3);
			try {
				mcc = new Integer(mccStr).intValue();
				mnc = new Integer(mncStr).intValue();
			} catch (NumberFormatException e) {
				log.logMessage(Level.INFO, "FunctionNetworkTime::execute: MNC and/or MCC data couldn't be parsed as int(s)");
				mcc = 310;
				mnc = 00;
			}
		}
		
	
	
		// Any unparsable number, including the DST and zone offsets, skips sendTimeUpdate but
		// still returns OK.
		try {
			int year = new Integer(timeParams[ARG_TIME_YEAR]).intValue();
			// month is passed on zero based
			int month = new Integer(timeParams[ARG_TIME_MONTH]).intValue() - 1;
			int day = new Integer(timeParams[ARG_TIME_DAY]).intValue();
			int hour = new Integer(timeParams[ARG_TIME_HOUR]).intValue();
			int minute = new Integer(timeParams[ARG_TIME_MINUTE]).intValue();
			int second = new Integer(timeParams[ARG_TIME_SECOND]).intValue();
			boolean dstvalid = args[ARG_DSTVALID] == null ? false: ( args[ARG_DSTVALID].equals(TIL_DSTVALID) );
			int dstvalue = new Integer(args[ARG_DSTOFFSET]).intValue();
			boolean timezonevalid = args[ARG_ZONEVALID] == null ? false: ( args[ARG_ZONEVALID].equals(TIL_ZONEVALID) );
			int offset = new Integer(args[ARG_ZONE]).intValue();
			
			int timestamp=0;
			// Without a seventh argument the timestamp passed on is 0; the clock readings below
			// only go to the log.
			if (args.length == 7) // timestamp present
			{
				timestamp = new Integer(args[ARG_TIMESTAMP]).intValue();
				long currentTime=System.currentTimeMillis()/1000;
				long nanoTime=System.nanoTime();
				log.logMessage(Level.SEVERE, "FunctionNetworkTime::execute: [NITZ-TIMING] [nanotime = "+nanoTime+"] [system time in Java is: " +currentTime+ "] TIMESTAMP retrieved: "+timestamp);
			}else {
				log.logMessage(Level.INFO, "FunctionNetworkTime::execute: No TIMESTAMP");
			}
			// The update is still sent when timevalid is false; the flag travels with it.
			if (timevalid == false) {
				log.logMessage(Level.INFO, "FunctionNetworkTime::execute: received message with timevalid flag not set");
			}

			log.logMessage(Level.INFO, "FunctionNetworkTime::execute: sendTimeUpdate() begin");
			root.sendTimeUpdate(
					second, minute, hour, day, month, year,
					offset, dstvalue, mcc, mnc, timezonevalid, timevalid, dstvalid, timestamp);
			log.logMessage(Level.INFO, "FunctionNetworkTime::execute: sendTimeUpdate() finished");
		} catch (NumberFormatException e) {
			log.logMessage(Level.INFO, "FunctionNetworkTime::execute: received message with invalid integers, exiting");
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		
		log.logMessage(Level.INFO, "FunctionNetworkTime::execute: exiting");
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
	public static final String altCmdName = "tel.nitzwithtimestamp";

}
