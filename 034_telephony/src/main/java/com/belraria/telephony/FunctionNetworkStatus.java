/*
 * Handles a network-status notification: it parses the service and registration states, builds the
 * carrier display name, and stores the name and states on the server. It also moves the server's
 * init state, records the CDMA ERI flags, and then publishes "network" and "macrotelready" events.
 * On GSM the display name merges the decoded network name with a provider name taken from a
 * bracketed token list, following a policy value and an in-list flag. On CDMA only the network
 * name is used. Work proceeds only once the init state is past radio-off, a state that
 * FunctionPower sets.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class FunctionNetworkStatus extends AbstractFunction {

	public static final int ARG_MIN = 6;
	public static final int ARG_SVC_STATUS = 0;
	public static final int ARG_REG_STATUS = 1;
	/**
	 * The network name takes two slots, this index and the next, and both are handed to
	 * TILString.decodeString.
	 */
	public static final int ARG_NET_NAME_TILSTRING = 2;
	public static final int ARG_SVC_PROV_ARRAY = 4;
	
	public static final int ARG_ERI_CALLGUARD = 5;
	public static final int ARG_ERI_DATAGUARD = 6;
	public static final int ARG_ERI_RINGER = 7;
	public static final int ARG_ERI_BANNER = 8;
	public static final int ARG_GSM_REG_FAILED = 9;

	/**
	 * Bit flags tested against the policy value parsed from the provider token list.
	 */
	public static final int DISPLAY_NETNAME = 1;
	public static final int DISPLAY_SPN = 2;
	
	/**
	 * Indexes into the token list split out of args[ARG_SVC_PROV_ARRAY]; the provider name takes
	 * two tokens, 0 and 1.
	 */
	public static final int ARG_PROV_NAME_TILSTRING = 0;
	public static final int ARG_PROV_POLICY = 2;
	public static final int ARG_PROV_INLIST = 3;
	
	public static final String CALLGUARD_ON = "callguardon";
	public static final String DATAGUARD_ON = "dataguardon";
	public static final String ROAMRINGER_ON = "roamringeron";
	
	public FunctionNetworkStatus() { super(); }
	public FunctionNetworkStatus(TelephonyServer root) { super(root); }
	
	@Override
	public int execute(String command, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage(Level.FINEST, "FunctionNetworkStatus: execute: begin");
		String netName = "";
		String svcName = "";
		String displayName = "";
		String causeCode = "";
		int policy = 0;
		boolean inList = false;
		NetworkServiceState serviceState = null;
		NetworkRegistrationState registrationState = null;
		
		// Enum compareTo follows declaration order, so every state declared up to and including
		// TIL_ON__RADIO_OFF rejects the notification with an error.
		if (root.getInitState().compareTo(TelephonyServer.InitState.TIL_ON__RADIO_OFF) <= 0) {
			log.logMessage(Level.SEVERE, "FunctionNetworkStatus: execute: ignoring the notification..the Radio is believed to be off");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 
		}
		
		try {
			// valueOf needs the exact constant name; a bad value leaves the state null and
			// processing continues.
			serviceState = NetworkServiceState.valueOf(args[ARG_SVC_STATUS]);
		} catch (IllegalArgumentException e) {
			log.logMessage(Level.SEVERE, "FunctionNetworkStatus: execute: invalid service status");
		}
		try {
			registrationState = NetworkRegistrationState.valueOf(args[ARG_REG_STATUS]);
		} catch (IllegalArgumentException e) {
			log.logMessage(Level.SEVERE, "FunctionNetworkStatus: execute: invalid registration status");
		}
		
		if (args == null || args.length < ARG_MIN) {
			log.logMessage(Level.SEVERE, "FunctionNetworkStatus: execute: unexpected parameter count");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} else {
			// we may have a valid service and reg status if network not available
			
			// process network/old-style service name first
			if (args[ARG_NET_NAME_TILSTRING + 1] != null && (! args[ARG_NET_NAME_TILSTRING + 1].equals("") ) ) {
				netName = TILString.decodeString(args[ARG_NET_NAME_TILSTRING], args[ARG_NET_NAME_TILSTRING + 1]);
			}
			log.logMessage("processing network name");
			
			if (root.isPlatformGSM()) {
				// process new style service name
				String svcTokens[] = args[ARG_SVC_PROV_ARRAY].substring(1, args[ARG_SVC_PROV_ARRAY].length() - 1).split(", ");
				// A second token of "_" means there is no provider name, so the else branch falls
				// back to netName.
				if (svcTokens[ARG_PROV_NAME_TILSTRING + 1] != null && (! svcTokens[ARG_PROV_NAME_TILSTRING + 1].equals("_") ) ) {
					svcName = TILString.decodeString(svcTokens[ARG_PROV_NAME_TILSTRING], svcTokens[ARG_PROV_NAME_TILSTRING + 1]);
					if (svcTokens[ARG_PROV_POLICY] != null) {
						try {
							policy = Integer.parseInt(svcTokens[ARG_PROV_POLICY]);
						} catch(NumberFormatException e) {
							log.logMessage(Level.SEVERE, "FunctionNetworkStatus: invalid network display policy byte");
						}
					}
					if (svcTokens[ARG_PROV_INLIST] != null) {
						inList = svcTokens[ARG_PROV_INLIST].equals("1");
					}
					// netName is shown when the provider is not in the list, or when it is and
					// policy bit 1 is set. With netName "A" and svcName "B": inList false and
					// policy 0 gives "A B"; inList true and policy 0 gives "B".
					if ( ( (! inList) || (inList && ((policy & DISPLAY_NETNAME) == 1)) ) && netName != null && (!netName.equals("")) ) {
						displayName = netName;
					}
					// As grouped, inList alone appends svcName; otherwise svcName is appended only
					// when policy bit 2 is clear and svcName is non-empty, with a space after any
					// netName already chosen.
					if ( (inList) || ((policy & DISPLAY_SPN) == 0) && svcName != null && (!svcName.equals("")) ) {
						if (! displayName.equals("")) {
							displayName += " ";
						}
						displayName += svcName;
					}
					log.logMessage("inList: " + inList + " policy: " + policy);
				} else {
					displayName = netName; //no network name from provider, so we must use netName
				}

				// process GSM status fields
				// GSM reg failed indicator
				if (args.length > ARG_GSM_REG_FAILED) {
					causeCode = args[ARG_GSM_REG_FAILED];
					root.setNetworkCauseCode(causeCode);
				}
			} else {
				displayName = netName; //only PLATFORM_CDMA; no separate service name
			}
			if (displayName.equals("")) { displayName = netName; } // just in case...
			root.setNetworkCarrierName(displayName);
			
			// Stored as parsed, so an unparsable registration status is stored as null.
			root.setNetworkRegistrationStatus(registrationState);
		
			if (serviceState != null) {
				root.setNetworkServiceStatus(serviceState);
				// noservice and limited re-enable the next last-call-ended notification; service
				// leaves that flag as it was.
				switch (serviceState) {
				case noservice:
					// NOTE: must reset next last call ended ANY time we move to 'not registered'
					root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_ON__NOTREGISTERED);
					root.setNextLastCallEndedSuppressed(false); // default, always re-enable
					break;
				case limited:
					root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_ON__EMERGENCYLIMITED);
					root.setNextLastCallEndedSuppressed(false);
					break;
				case service:
					root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_ON__REGISTERED);
					break;
				}
			}
			
				
			// process CDMA ERI fields
			if (root.isPlatformCDMA()) {
				// Each ERI flag is true only on an exact string match; the banner text is stored
				// unchanged.
				root.setCdmaCallGuard(args[ARG_ERI_CALLGUARD].equals( CALLGUARD_ON));
				root.setCdmaDataGuard(args[ARG_ERI_DATAGUARD].equals( DATAGUARD_ON));
				root.setCdmaRoamRing(args[ARG_ERI_RINGER].equals( ROAMRINGER_ON));
				root.setCdmaRoamBanner(args[ARG_ERI_BANNER]);
			}
			
			if (causeCode == null) causeCode = ""; // avoid NPE

			
			// Combines this call's states and display name with data-registration and CDMA values
			// held on the server, including those stored just above.
			String eventNetworkJSON = CommonJSON.eventNetwork(root.isPlatformGSM(), serviceState, registrationState,
					displayName, root.getDataRegistrationStatus(), root.getNetworkDataType(),
					root.getCdmaCallGuard(), root.getCdmaDataGuard(), root.getCdmaRoamRing(), 
					root.getCdmaRoamBanner(), causeCode);
			if (eventNetworkJSON != null) {
				root.getLbusNotifier().sendNotificationToSubscribers("network", 
						eventNetworkJSON );
			}
			//
			// telephony ready is sent on every network status update, even when
			// its parameters have not changed
			//
			String macroTelReadyJSON = CommonJSON.macroEventTelephonyReady(true, true, true, 
					NetworkServiceState.service.equals(serviceState), 
							root.getDataRegistrationStatus(), 
							root.isPlatformGSM() && LowLevelTILGSMSIMSecurity.isPin1Locked());
			// The event above carries service true only when serviceState is service; equals on
			// the constant gives false for null.
			if (macroTelReadyJSON != null) {
				root.getLbusNotifier().sendNotificationToSubscribers("macrotelready", 
						macroTelReadyJSON );
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		}
}
