/*
 * Wraps the TIL SIM phonebook commands: reading the book's properties, deleting entries, writing
 * entries and reading entries. Callers use 0-based slot ids while TIL counts from 1, so each
 * method that sends or receives a slot shifts it by one. The synchronous calls decode the result
 * string at index 1 into TILReturnCode and map it to LowLevelReturnCode, or to a payload carrying
 * one. Reading entries instead starts an IPC call and hands the message back to the caller. Every
 * method returns GENERAL_FAILURE at once when the phonebook type is null, before any IPC traffic.
 */
package com.belraria.telephony;

import com.belraria.luna.textipc.PalmIpcMessage;

import java.util.logging.Level;

public class LowLevelTILSimbook
{
	// file constant
	public static final String	TIL_ENABLE		= "enable";
	public static final String	TIL_DISABLE		= "disable";
	public static final String	TIL_ENABLED		= "enabled";
	public static final String	TIL_DISABLED	= "disabled";

	/*
	 *  Response indices
	 */
	public static final int		ARG_RSP_ERRORCODE		= 1;

	/**
	 *   Response indices of the simbook properties
	 */
	public static final int		ARG_RSP_SIMBOOKPROP_MAXENTRIES		= 2;
	public static final int		ARG_RSP_SIMBOOKPROP_USEDENTRIES		= 3;
	public static final int		ARG_RSP_SIMBOOKPROP_MAXNAMELENGTH	= 4;
	public static final int		ARG_RSP_SIMBOOKPROP_MAXNUMBERLENGTH	= 5;

	/**
	 * Holds the result of getSimbookProperties. The four counters are filled from the reply only
	 * on success and stay 0 for every failure status.
	 */
	public static class SimbookProperties {
		public LowLevelReturnCode status;
		public int capacity = 0;
		public int used = 0;
		public int maxLengthName = 0;
		public int maxLengthNumber = 0;

		SimbookProperties(LowLevelReturnCode status, int maxentries, int usedentries, int maxnamelength, int maxnumberlength) {
			this.status = status;
			this.capacity = maxentries;
			this.used = usedentries;
			this.maxLengthName = maxnamelength;
			this.maxLengthNumber = maxnumberlength;
		}

		SimbookProperties(LowLevelReturnCode status) {
			this.status = status;
		}
	}

	public static final String CMD_GETSIMBOOKPROPERTIES = "tel.getsimbookproperties";
	/**
	 * Sends the type's toString() as the only argument. On success it reads indices 2 to 5 of the
	 * reply and parses each with Integer.valueOf. A non-numeric field throws
	 * NumberFormatException, which is not caught here.
	 */
	public static SimbookProperties getSimbookProperties(Simbook.Type type) 
	{
		TelephonyServer.getLog()
				.logMessage(Level.FINEST, "LowLevelTILSimbook:getSimbookProperties: begin");

		if (type == null) {
		    return new SimbookProperties(LowLevelReturnCode.GENERAL_FAILURE);
		}
				
		// get SIM phone book properties
		String[] rsp = TelephonyServer.getIpcInstance().sendSync(
				CMD_GETSIMBOOKPROPERTIES, type.toString());

		// 'decode' return value
		TILReturnCode rc;
		try {
			rc = TILReturnCode.valueOf(rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE,
					"LowLevelTILSimbook:getSimbookProperties: unexpected return value: " + rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);
			return new SimbookProperties(LowLevelReturnCode.GENERAL_FAILURE);
		}
		
        // parse response to see if the call succeeded or not
		switch (rc) 
		{
		// For example, a reply with "250", "12", "14", "20" at indices 2 to 5 gives capacity 250,
		// used 12, maxLengthName 14 and maxLengthNumber 20.
		case success:
		    return new SimbookProperties(LowLevelReturnCode.SUCCESS,
                    Integer
                            .valueOf(
                                     rsp[LowLevelTILSimbook.ARG_RSP_SIMBOOKPROP_MAXENTRIES])
                            .intValue(),
                    Integer
                            .valueOf(
                                     rsp[LowLevelTILSimbook.ARG_RSP_SIMBOOKPROP_USEDENTRIES])
                            .intValue(),
                    Integer
                            .valueOf(
                                     rsp[LowLevelTILSimbook.ARG_RSP_SIMBOOKPROP_MAXNAMELENGTH])
                            .intValue(),
                    Integer
                            .valueOf(
                                     rsp[LowLevelTILSimbook.ARG_RSP_SIMBOOKPROP_MAXNUMBERLENGTH])
                            .intValue());
		// The auth-related results pin2required, puk2required and simlocked all collapse into
		// AUTH_FAILURE.
		case pin2required:
		case puk2required:
		case simlocked:
		    return new SimbookProperties(LowLevelReturnCode.AUTH_FAILURE);
		case simnotready:
                return new SimbookProperties(LowLevelReturnCode.NOT_READY_FAILURE);
		default:
		    return new SimbookProperties(LowLevelReturnCode.GENERAL_FAILURE);
		}
	}
	

	public static final String CMD_SIMBOOKDELETE = "tel.deletesimbook";
	/**
	 * Sends the slot before the type string, so id 0 goes out as "1" followed by the type.
	 * Decoding and mapping match getSimbookProperties, without the property fields.
	 */
	public static LowLevelReturnCode deleteSimbookEntry(Simbook.Type type, int id) {

		TelephonyServer.getLog().logMessage(Level.FINEST,
				"LowLevelTILSimbook:deleteSimbookEntry: begin");

		if (type == null) {
			return LowLevelReturnCode.GENERAL_FAILURE;
		}

		// Offset SIM ID (TIL expect 1 as first slot, so increment index)
		id++;

		// delete record from SIM
		String[] rsp = TelephonyServer.getIpcInstance().sendSync(
				CMD_SIMBOOKDELETE, String.valueOf(id),type.toString());

		// 'decode' return value
		TILReturnCode rc;
		try {
			rc = TILReturnCode.valueOf(rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(
					Level.SEVERE,
					"LowLevelTILSimbook:deleteSimbookEntry: unexpected return value: " + rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);
			return LowLevelReturnCode.GENERAL_FAILURE;
		}

		// parse response to see if the call succeeded or not
		switch (rc) {
		case success:
			return LowLevelReturnCode.SUCCESS;
		case pin2required:
		case puk2required:
		case simlocked:
			return LowLevelReturnCode.AUTH_FAILURE;
		case simnotready:
			return LowLevelReturnCode.NOT_READY_FAILURE;
		default:
			return LowLevelReturnCode.GENERAL_FAILURE;
		}
	}

	/**
	 * Returns simbook index of written entry
	 */
	public static final String CMD_SIMBOOKWRITE = "tel.writesimbook";
	public static final int ARG_RSP_ENTRY = 2;
	/**
	 * A null name or number becomes an empty string. The name is converted by
	 * TILString.encodeString into a coding-scheme and text pair, and the number is lowercased. The
	 * slot is sent as id+1, so id 4 goes out as "5". The returned payload carries a status plus
	 * the 0-based slot TIL reports as written; every failure carries slot 0.
	 */
	public static Simbook.WriteSimbookPayload writeSimbookEntry(Simbook.Type type,
			final int id, final String firstname, final String number) {

		TelephonyServer.getLog().logMessage(Level.FINEST,
				"LowLevelTILSimbook:writeSimbookEntry: begin");

		if (type == null) {
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.GENERAL_FAILURE, 0);
		}
		
		// Check inputs
		String lFirstname;
		if (firstname == null) {
			lFirstname = "";
		}
		else {
			lFirstname = firstname;
		}
		String lnumber;
		if (number == null) {
			lnumber = "";
		}
		else {
			lnumber = number;
		}

		// toLowerCase changes only letters, so digits and symbols such as + and # pass through
		// unchanged.
		lnumber = lnumber.toLowerCase();

		// encode string
		String[] encstring = TILString.encodeString(lFirstname);

		// write record on SIM

		// Offset SIM ID for TIL (TIL start counting from 1)
		int lOffsetSimId = id;
		lOffsetSimId++;

		String[] rsp = TelephonyServer.getIpcInstance().sendSync(
				CMD_SIMBOOKWRITE, // command					
				String.valueOf(lOffsetSimId), /* SIM slot */
				encstring[0],				  /* coding scheme of name */
				encstring[1],				  /* text */
				lnumber,					  /* Phone numnber */
				type.toString()
				);

		// 'decode' return value
		TILReturnCode rc;
		try {
			rc = TILReturnCode.valueOf(rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);

		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE,
					"LowLevelTILSimbook:writeSimbookEntry: unexpected return value: " + rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.GENERAL_FAILURE, 0);
		}

		// parse response to see if the call succeeded or not
		switch (rc) {
		case success:
                /*
                 * TIL reports the written slot counting from 1, so decrement it
                 */
		    if (rsp.length > LowLevelTILSimbook.ARG_RSP_ENTRY)
		    {
		              // For example, TIL reporting "7" yields slot 6. Integer.parseInt throws
		              // NumberFormatException on a non-numeric field, and that exception is not
		              // caught here.
		              lOffsetSimId = Integer.parseInt(rsp[LowLevelTILSimbook.ARG_RSP_ENTRY]);
		              lOffsetSimId--;
		    }
		    else
		    {
		              /* No written entry returned by TIL: report slot 0 */
		    		lOffsetSimId = 0;
		    }
		    // A success payload with slot 0 can therefore mean either a write to the first slot or
		    // a reply without a slot field.
		    return new Simbook.WriteSimbookPayload(LowLevelReturnCode.SUCCESS, lOffsetSimId);

		// Number and name length errors both map to the single SIMENTRYTOOLONG status.
		case numbertoolong:
		case texttoolong:
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.SIMENTRYTOOLONG, 0);

		case pin2required:
		case puk2required:
		case simlocked:
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.AUTH_FAILURE, 0);

		case simnotready:
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.NOT_READY_FAILURE, 0);

		case badpdu:
		case gsminternal:
			// Note: "texttoolong" was handled in previous case
			TelephonyServer.getLog().logMessage(Level.SEVERE,
					"LowLevelTILSimbook:writeSimbookEntry: TIL returned internal error: " + rc.toString());
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.GENERAL_FAILURE, 0);

		// memoryfailure is the only result mapped to MEMORY_FULL.
		case memoryfailure:
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.MEMORY_FULL, 0);

		default:
			return new Simbook.WriteSimbookPayload(LowLevelReturnCode.GENERAL_FAILURE, 0);
		}

	}

	public static final String CMD_SIMBOOKREAD = "tel.readsimbook";
	/**
	 * Unlike the other methods, this one uses call instead of sendSync and decodes no result. Once
	 * type is non-null it always reports SUCCESS, which only means the request was issued, and it
	 * returns the IPC message so the caller can collect the entries from it. Both bounds are
	 * shifted, so slots 0 to 9 are requested as "1" and "10".
	 */
	public static LowLevelAsyncReturnCode readSimbookEntries(Simbook.Type type,
			int from, int to) {

		TelephonyServer.getLog().logMessage(Level.FINEST,
				"LowLevelTILSimbook:readSimbookEntry: begin");

		if (type == null) {
			return new LowLevelAsyncReturnCode(LowLevelReturnCode.GENERAL_FAILURE, null);
		}
		
		// Offset SIM start and End ID (TIL expect 1 as first slot, so increment index)
		from++;
		to++;
		TelephonyServer.getLog().logMessage("SIMBOOKREAD: " + CMD_SIMBOOKREAD + " " + String.valueOf(from) + " " + String.valueOf(to) + " " + type.toString());

		PalmIpcMessage msg = TelephonyServer.getIpcInstance().call(
				CMD_SIMBOOKREAD, String.valueOf(from), String.valueOf(to), type.toString());

		return new LowLevelAsyncReturnCode(LowLevelReturnCode.SUCCESS, msg);
	}
}
