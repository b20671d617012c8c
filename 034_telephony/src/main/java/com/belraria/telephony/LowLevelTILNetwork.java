/*
 * Wraps network-related modem commands sent over the server's IPC channel. Each network method of
 * the outer class logs an entry message, makes one synchronous sendSync call with a command name
 * and optional string arguments, and then interprets the returned string array. In every reply
 * read here, index 1 holds a TILReturnCode name, index 2 onward hold the payload, and index 0 is
 * not read. Setters turn an enum value into its wire token and reduce the reply to SUCCESS or
 * GENERAL_FAILURE. Getters also parse the payload into an enum or string and wrap it with a status
 * in a small payload class. Since Enum.valueOf matches constant names exactly, the nested enums
 * define the accepted wire tokens.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class LowLevelTILNetwork  {

	/**
	 * Enable/disable command tokens and enabled/disabled state tokens, exposed as public constants
	 * for callers.
	 */
	public static final String TIL_ENABLE = "enable";
	public static final String TIL_DISABLE = "disable";
	
	public static final String TIL_ENABLED = "enabled";
	public static final String TIL_DISABLED = "disabled";
	
	/**
	 * Reply slot holding the TILReturnCode name; every method parses it first and treats a name
	 * that matches no constant as a failure.
	 */
	public static final int ARG_RSP_ERRORCODE = 1;
	public static final String CMD_GETNETWORKLIST = "tel.getnetworklist";
	/**
	 * Several ARG_RSP_* constants share index 2 because each reply carries its first payload value
	 * there; each getter uses the constant that matches its command.
	 */
	public static final int ARG_RSP_NETLIST = 2;

	public static final String CMD_GETNETWORKMODESELECTION = "tel.getnetworkmodeselection";
	public static final int ARG_RSP_NETMODE = 2;
	
	public static final String CMD_CANCELGETNETWORKLIST = "tel.cancelgetnetworklist";

	public static final String CMD_GETNETWORKID = "tel.getnetworkid";
	
	public static final String CMD_GETHOMENETWORKNAME = "tel.gethomenetworkname";
	
	public static final int ARG_RSP_NETID = 2;
	
	public static final String CMD_SETNETWORK = "tel.setnetwork";
	
	public static final String CMD_SETROAMINGMODE = "tel.setroamingmode";
	public static final String CMD_GETROAMINGMODE = "tel.getroamingmode";
	public static final int ARG_RSP_ROAMMODE = 2;
	
	public static final String CMD_GETNETWORKBAND = "tel.getnetworkband";
	public static final int ARG_RSP_BAND = 2;
	/**
	 * Optional fourth reply element; getBand reads it only when the reply has at least four
	 * elements.
	 */
	public static final int ARG_RSP_PREFERREDONLY = 3;
	public static final String CMD_SETNETWORKBAND = "tel.setnetworkband";
	
	public static final String CMD_SETEVDODATAMODE = "tel.setevdodatamode";
	public static final String CMD_GETEVDODATAMODE = "tel.getevdodatamode";
	public static final int ARG_RSP_EVDODATAMODE = 2;
	
	public static final String CMD_SETMODEPREFERENCE = "tel.setmodepreference";
	public static final String CMD_GETMODEPREFERENCE = "tel.getmodepreference";
	public static final int ARG_RSP_RATMODE = 2;	
	
	/**
	 * Constant names double as wire tokens: setNetwork sends toString() and getSelectionMode
	 * parses the reply with valueOf, so renaming a constant changes what is sent and accepted.
	 */
	public enum SelectionMode {
		manual,
		automatic
	}

	/**
	 * Band tokens exchanged by setBand and getBand; a reply must spell a constant name exactly, or
	 * getBand reports GENERAL_FAILURE.
	 */
	public enum CDMABand {
		home,
		automatic,
		class0_A_side,
		class0_B_side,
		unknown
	}
	
	/**
	 * Result of getBand; on every failure path mode is null and preferredOnly is true, so check
	 * status before reading the other fields.
	 */
	public static class CDMABandPayload {
		LowLevelReturnCode status = null;
		CDMABand mode = null;
		boolean preferredOnly = true;
		public CDMABandPayload(LowLevelReturnCode rc, CDMABand roammode, boolean pref) {
			status = rc;
			mode = roammode;
			preferredOnly = pref;
		}
	};
	
	/**
	 * One entry of a network scan as built by getNetworkList; note that the constructor takes the
	 * id before the name.
	 */
	public static class NetworkInfo {
		public String name = "";
		public String id = "";
		public RatType rat = null;
		public NetworkInfo(String netId, String netName, RatType bearer) {
			name = netName;
			id = netId;
			rat = bearer;
		}
	}
	
	/**
	 * Scan result; networks is null on failure and an empty array when a successful reply found
	 * nothing or carried no list.
	 */
	public static class NetworkList {
		public LowLevelReturnCode status = null;
		public NetworkInfo[] networks;
		public NetworkList(LowLevelReturnCode rc, NetworkInfo[] nets)  {
			status = rc;
			networks = nets;
		}
	}

	/**
	 * Shared by getNetworkId and getNetworkHomeName; their failure paths set id to the empty
	 * string rather than null.
	 */
	public static class NetworkIdPayload {
		LowLevelReturnCode status = null;
		String id = "";
		public NetworkIdPayload(LowLevelReturnCode rc, String netId)  {
			status = rc;
			id = netId;
		}
	}

	/**
	 * Result of getSelectionMode; mode is null whenever status is GENERAL_FAILURE.
	 */
	public static class SelectionModePayload {
		LowLevelReturnCode status = null;
		SelectionMode mode = null;
		public SelectionModePayload(LowLevelReturnCode rc, SelectionMode selectionmode)  {
			status = rc;
			mode = selectionmode;
		}
	};

	/**
	 * Sent by setRoamMode via toString() and parsed by getRoamMode via valueOf, so the names must
	 * match the wire tokens exactly.
	 */
	public enum RoamMode {
		homeonly,
		roamonly,
		any
	};

	/**
	 * Result of getRoamMode; mode is null on every failure path.
	 */
	public static class RoamModePayload {
		LowLevelReturnCode status = null;
		RoamMode mode = null;
		public RoamModePayload(LowLevelReturnCode rc, RoamMode roammode)  {
			status = rc;
			mode = roammode;
		}
	};

	
	/**
	 * Used two ways: getNetworkList parses the fourth field of each scan entry with valueOf as-is,
	 * while setRatType and getRatType exchange upper-case names and fold them back to lower case.
	 */
	public enum RatType {
		gsm       ,
		gprs      ,
		edge      ,
		umts      ,
		hsdpa     ,
		hsupa     ,
		automatic 
	};
	
	/**
	 * Three wire tokens differ from the constant names, and a Java identifier cannot begin with a
	 * digit, so "1xonly" needs a mapping; the two static helpers translate in each direction.
	 */
	public enum EvdoDataMode {
		only1x,
		onlyevdo,
		hybrid,
		evdoonlyreva,
		hybridreva;
		
		/**
		 * Maps a reply token to a constant: "1xonly" gives only1x, "evdoonly" gives onlyevdo and
		 * "any" gives hybrid. Anything else goes to valueOf, so "hybridreva" gives hybridreva, and
		 * an unknown name throws IllegalArgumentException.
		 */
		public static EvdoDataMode evdoDataModeFromTilString(String s) {
			if (s.equals("1xonly")) {
				return only1x;
			} else if (s.equals("evdoonly")) {
				return onlyevdo;
			} else if (s.equals("any")) {
				return hybrid;
			} else {
				return valueOf(s);
			}
		}
		
		/**
		 * Translates for sending: only1x and onlyevdo get their special tokens and every other
		 * constant is sent by name. So hybrid goes out as "hybrid", while both "hybrid" and "any"
		 * read back as hybrid.
		 */
		public static String evdoDataModeToTilString(EvdoDataMode m) {
			if (m == only1x) {
				return "1xonly";
			} else if (m == onlyevdo) {
				return "evdoonly";
			} else {
				return m.toString();
			}
		}
	};

	/**
	 * Result of getEvdoDataMode; mode is null on every failure path, and the constructor is
	 * package-private, unlike the other payload classes.
	 */
	public static class EvdoDataModePayload {
		LowLevelReturnCode rc = null;
		EvdoDataMode mode = null;
		EvdoDataModePayload(LowLevelReturnCode status, EvdoDataMode data) {
			rc = status;
			mode = data;
		}
	}
	
	
	/**
	 * Sends the mapped token as the single argument. A null mode fails before any IPC, and any
	 * reply code other than success, including an unknown one, yields GENERAL_FAILURE.
	 */
	public static LowLevelReturnCode setEvdoDataMode(EvdoDataMode mode) {

		String[] rsp;	
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::setEvdoDataMode: begin");
	    if (mode == null) {
	        return LowLevelReturnCode.GENERAL_FAILURE;
	    }
		// Translation to the wire token happens here, so, for example, only1x is sent as "1xonly".
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_SETEVDODATAMODE,
				new String[] {EvdoDataMode.evdoDataModeToTilString(mode)});
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::setEvdoDataMode: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return LowLevelReturnCode.GENERAL_FAILURE;	
		}
		
		if (rc == TILReturnCode.success) {
			return  LowLevelReturnCode.SUCCESS;
		}

	    return LowLevelReturnCode.GENERAL_FAILURE;
	}


	/**
	 * Two parse steps can fail, the code at index 1 and the mode token at index 2; each is caught
	 * separately so the log shows which value was bad.
	 */
	public static EvdoDataModePayload getEvdoDataMode() {

		String[] rsp;	
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork:getEvdoDataMode: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_GETEVDODATAMODE);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getEvdoDataMode: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return new EvdoDataModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
		}
		
		if (rc == TILReturnCode.success) {
			try {	
				// Uses the custom mapper rather than valueOf so that tokens such as "1xonly" and
				// "any" are accepted.
				EvdoDataMode mode = EvdoDataMode.evdoDataModeFromTilString(rsp[ARG_RSP_EVDODATAMODE]);
				return  new EvdoDataModePayload(LowLevelReturnCode.SUCCESS, mode);
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getEvdoDataMode: unexpected return value: " + rsp[ARG_RSP_EVDODATAMODE]);
				return new EvdoDataModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
			}
		}
	    return new EvdoDataModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
	}
	

	
	/**
	 * Runs a network scan and turns the bracketed list in reply slot 2 into NetworkInfo entries.
	 * Only a success code yields SUCCESS; phoneinuse and radiocmdfailed get their own log lines
	 * before failing.
	 */
	public static NetworkList getNetworkList() {

		String[] rsp;

		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::getNetworkList: begin");
		// Unlike most commands here, this call passes a leading numeric argument (300000) to
		// sendSync; cancelGetNetworkList does the same.
		rsp = TelephonyServer.getIpcInstance().sendSync(300000, CMD_GETNETWORKLIST);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::getNetworkList: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
		    return new NetworkList(LowLevelReturnCode.GENERAL_FAILURE, null);
		}

		switch(rc) {
		case success:
			// A success reply with fewer than three elements carries no list and falls through to
			// an empty SUCCESS result below.
			if (rsp.length >= 3) {
				// List text shorter than five characters, such as "[]", is treated as no networks
				// at all.
				if (rsp[ARG_RSP_NETLIST].length() < 5) {
				    return new NetworkList(LowLevelReturnCode.SUCCESS, new NetworkInfo[0]);
				} else {
					// list looks like "[id:name:encoding:rat, ...]"
					String[] networks = rsp[ARG_RSP_NETLIST].substring(1, rsp[ARG_RSP_NETLIST].length()-1).split(", ");
					// Example: "[A1:N1:E1:gsm, B2:N2:E2:umts]" has its brackets stripped and
					// splits on comma-space into two entries, so this array gets length 2.
					NetworkInfo[] netList = new NetworkInfo[networks.length];
					for (int i = 0; i < networks.length; i++ )
					{
						// Each entry splits on ':' into id, name, name encoding and rat;
						// TILString.decodeString turns the name plus its encoding into text, and
						// the rat token must exactly match a RatType constant name.
						String[] netparams = networks[i].split(":");
						netList[i] = new NetworkInfo(netparams[0], TILString.decodeString(netparams[1], netparams[2]), RatType.valueOf(netparams[3]));
					}
				    return new NetworkList(LowLevelReturnCode.SUCCESS, netList);
				}	
			}
			return new NetworkList(LowLevelReturnCode.SUCCESS, new NetworkInfo[0]);
		// phoneinuse is logged as the list being unavailable while a data connection is active,
		// then reported as GENERAL_FAILURE with a null list.
		case phoneinuse:
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::getNetworkList: QUALCOMM FW BUG: can't get list while data connection active");
			return new NetworkList(LowLevelReturnCode.GENERAL_FAILURE, null);
		case radiocmdfailed:
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::getNetworkList: radiocmd failed");
			return new NetworkList(LowLevelReturnCode.GENERAL_FAILURE, null);
		// Every other TILReturnCode maps to GENERAL_FAILURE with a null list and no extra log
		// line.
		default:
			return new NetworkList(LowLevelReturnCode.GENERAL_FAILURE, null);			
		}
		


	}	
	
	/**
	 * Sends the cancel command for a scan with the same leading numeric argument as
	 * getNetworkList; it returns SUCCESS only for a success code.
	 */
	public static LowLevelReturnCode cancelGetNetworkList() {
		String[] rsp;
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::getNetworkList: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(300000, CMD_CANCELGETNETWORKLIST);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::getNetworkList: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
		    return LowLevelReturnCode.GENERAL_FAILURE;
		}

		switch(rc) {
		case success:
			return LowLevelReturnCode.SUCCESS;
		default:
			return LowLevelReturnCode.GENERAL_FAILURE;	
		}
	}
	
	/**
	 * Manual selection needs a non-empty network id; automatic selection ignores the given id and
	 * sends an empty string instead, so both modes send two arguments.
	 */
	public static LowLevelReturnCode setNetwork(SelectionMode mode, String networkId) {
		String[] rsp;
		TILReturnCode rc;
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::setNetwork: begin");
		// The null test runs before equals, so a manual request with a null id fails here without
		// a NullPointerException.
		if (mode == null || (mode == SelectionMode.manual && networkId == null) || (mode == SelectionMode.manual && networkId.equals(""))) {
	        return LowLevelReturnCode.GENERAL_FAILURE;
		}
		if (mode == SelectionMode.automatic)
		{
			networkId = "";
		}
		// The mode is sent by constant name; for example, manual with id "A1" sends ["manual",
		// "A1"].
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_SETNETWORK, new String[]{mode.toString(), networkId});
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::setNetwork: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return LowLevelReturnCode.GENERAL_FAILURE;
		}
		if (rc == TILReturnCode.success) {
			return  LowLevelReturnCode.SUCCESS;
		}
	    return LowLevelReturnCode.GENERAL_FAILURE;
	}
	
	/**
	 * Sends the RatType name in upper case, so hsdpa goes out as "HSDPA"; a null mode fails before
	 * any IPC.
	 */
	public static LowLevelReturnCode setRatType(RatType mode) {
		String[] rsp;
		TILReturnCode rc;
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::setRatType: begin");
		if (mode == null) {
	        return LowLevelReturnCode.GENERAL_FAILURE;
		}
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_SETMODEPREFERENCE, new String[]{mode.toString().toUpperCase()});
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::setRatType: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return null;
		}
		if (rc == TILReturnCode.success) {
			return  LowLevelReturnCode.SUCCESS;
		}
	    return LowLevelReturnCode.GENERAL_FAILURE;
	}
	
	/**
	 * Returns the RatType directly rather than a payload, so null stands for every failure: an
	 * unknown code, a non-success code or an unknown mode token.
	 */
	public static RatType getRatType() {
		String[] rsp;	
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork:getRatType: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_GETMODEPREFERENCE);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getRatType: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return null;
		}
		if (rc == TILReturnCode.success) {
			try {	
				// The reply is lower-cased before valueOf to match the constant names, the reverse
				// of the upper-casing in setRatType; for example, "UMTS" gives umts.
				return RatType.valueOf(rsp[ARG_RSP_RATMODE].toLowerCase());
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getRatType: unexpected return value: " + rsp[ARG_RSP_RATMODE]);
				return null;
			}
		}
	    return null;
	}
	
	/**
	 * Sends the RoamMode name unchanged, so any goes out as "any"; only a success code maps to
	 * SUCCESS.
	 */
	public static LowLevelReturnCode setRoamMode(RoamMode mode) {
		String[] rsp;
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::setRoamMode: begin");
		if (mode == null) {
	        return LowLevelReturnCode.GENERAL_FAILURE;
		}
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_SETROAMINGMODE, new String[]{mode.toString()});
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::setRoamMode: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return LowLevelReturnCode.GENERAL_FAILURE;
		}
		if (rc == TILReturnCode.success) {
			return  LowLevelReturnCode.SUCCESS;
		}
	    return LowLevelReturnCode.GENERAL_FAILURE;
	}
	
	/**
	 * Parses slot 2 with valueOf, so the reply must spell homeonly, roamonly or any exactly;
	 * anything else is logged and reported as GENERAL_FAILURE with a null mode.
	 */
	public static RoamModePayload getRoamMode() {
		String[] rsp;	
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork:getRoamMode: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_GETROAMINGMODE);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getRoamMode: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return new RoamModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
		}
		if (rc == TILReturnCode.success) {
			try {	
				RoamMode mode = RoamMode.valueOf(rsp[ARG_RSP_ROAMMODE]);
				return  new RoamModePayload(LowLevelReturnCode.SUCCESS, mode);
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getRoamMode: unexpected return value: " + rsp[ARG_RSP_ROAMMODE]);
				return new RoamModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
			}
		}
	    return new RoamModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
	}
	
	/**
	 * Reads the band from slot 2 and an optional preferred-only flag from slot 3; failures return
	 * a null band with preferredOnly left at true.
	 */
	public static CDMABandPayload getBand() {
		String[] rsp;	
		TILReturnCode rc;		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork:CDMABandPayload: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_GETNETWORKBAND);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getRoamMode: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return new CDMABandPayload(LowLevelReturnCode.GENERAL_FAILURE, null, true);
		}
		if (rc == TILReturnCode.success) {
			try {	
				boolean preferred = true;
				CDMABand mode = CDMABand.valueOf(rsp[ARG_RSP_BAND]);
				// The flag is read only when the reply has at least four elements, and it becomes
				// false only for the exact string "false". A missing flag, a null, or another
				// value such as "FALSE" keeps it true.
				if (rsp.length >= (ARG_RSP_PREFERREDONLY+1)) {
					if ((rsp[ARG_RSP_PREFERREDONLY] != null) && rsp[ARG_RSP_PREFERREDONLY].equals("false")) {
						preferred = false;
					} else {
						preferred = true;
					}
				} else {
					preferred = true;
				}
				return  new CDMABandPayload(LowLevelReturnCode.SUCCESS, mode, preferred);
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getRoamMode: unexpected return value: " + rsp[ARG_RSP_BAND]);
				return new CDMABandPayload(LowLevelReturnCode.GENERAL_FAILURE, null, true);
			}
		}
	    return new CDMABandPayload(LowLevelReturnCode.GENERAL_FAILURE, null, true);
	}
	
	/**
	 * Sends the CDMABand name unchanged, for example "class0_A_side"; a null band fails before any
	 * IPC.
	 */
	public static LowLevelReturnCode setBand(CDMABand band) {
		String[] rsp;
		TILReturnCode rc;		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::setBand: begin");
		if (band == null) {
	        return LowLevelReturnCode.GENERAL_FAILURE;
		}
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_SETNETWORKBAND, new String[]{band.toString()});
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::setBand: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return LowLevelReturnCode.GENERAL_FAILURE;
		}
		if (rc == TILReturnCode.success) {
			return  LowLevelReturnCode.SUCCESS;
		}
	    return LowLevelReturnCode.GENERAL_FAILURE;
	}
	
	/**
	 * Parses slot 2 into SelectionMode via valueOf, so only "manual" and "automatic" give SUCCESS.
	 */
	public static SelectionModePayload getSelectionMode() {
		String[] rsp;	
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork:getSelectionMode: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_GETNETWORKMODESELECTION);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getSelectionMode: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return new SelectionModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
		}
		if (rc == TILReturnCode.success) {
			try {	
				SelectionMode mode = SelectionMode.valueOf(rsp[ARG_RSP_NETMODE]);
				return  new SelectionModePayload(LowLevelReturnCode.SUCCESS, mode);
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getSelectionMode: unexpected return value: " + rsp[ARG_RSP_NETMODE]);
				return new SelectionModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
			}
		}
	    return new SelectionModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
	}

	
	/**
	 * Returns the raw id string from slot 2 with no decoding; a null slot is logged and replaced
	 * by the empty string, and the result still reports SUCCESS.
	 */
	public static NetworkIdPayload getNetworkId() {
		String[] rsp;	
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork:getNetworkId: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_GETNETWORKID);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getNetworkId: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return new NetworkIdPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
		}
		if (rc == TILReturnCode.success) {
			try {
				if (rsp[ARG_RSP_NETID] == null) {
					TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getNetworkId: unexpected null network id");
					// The null is replaced inside the reply array, so the payload built next
					// carries "" rather than null.
					rsp[ARG_RSP_NETID] = "";
				}
				return  new NetworkIdPayload(LowLevelReturnCode.SUCCESS, rsp[ARG_RSP_NETID]);
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork:getNetworkId: unexpected return value: " + rsp[ARG_RSP_NETID]);
				return new NetworkIdPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
			}
		}
	    return new NetworkIdPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
	}
	
	/* get network home system name; the response carries the name and its encoding */
	public static NetworkIdPayload getNetworkHomeName() {
		String[] rsp;	
		TILReturnCode rc;
		
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILNetwork::getNetworkHomeName: begin");
		rsp = TelephonyServer.getIpcInstance().sendSync(CMD_GETHOMENETWORKNAME);
		try {
			rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::getNetworkHomeName: unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
			return new NetworkIdPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
		}
		if (rc == TILReturnCode.success) {
			try {
				// A null name in slot 2 is logged and replaced with "" before decoding, as in
				// getNetworkId.
				if (rsp[ARG_RSP_NETID] == null) {
					TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::getNetworkHomeName: unexpected null network id");
					rsp[ARG_RSP_NETID] = "";
				}
				// Unlike getNetworkId, this passes the name together with the encoding in slot 3
				// through TILString.decodeString, the same decoding used for names in
				// getNetworkList.
				return  new NetworkIdPayload(LowLevelReturnCode.SUCCESS, TILString.decodeString(rsp[ARG_RSP_NETID], rsp[ARG_RSP_NETID+1]));
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILNetwork::getNetworkHomeName: unexpected return value: " + rsp[ARG_RSP_NETID]);
				return new NetworkIdPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
			}
		}
	    return new NetworkIdPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
	}
}
