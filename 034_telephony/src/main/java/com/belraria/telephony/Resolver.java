/*
 * Maps command and notification name strings to the classes that handle them, and hands out one
 * lazily built, cached handler instance per name. createResolver walks two sets of index-aligned
 * static arrays (names, classes, class names) and fills one Hashtable for server functions and one
 * for client functions. In those arrays a null class entry opens a list of sub-commands keyed as
 * "top-sub", and a null name closes that list. resolve and resolveClientFn look up the bare
 * command and load the class with Class.forName on first use. They then call setRoot with the
 * TelephonyServer given to createResolver and keep the instance in the table entry, so later
 * lookups return the same object. Unknown or null commands, and classes that fail to load or
 * construct, come back as null; load and construction failures are also logged through
 * TelephonyServer.getLog().
 */
package com.belraria.telephony;

import java.util.Hashtable;

/**
 * Instances come only from createResolver, because the constructor is private. Each Resolver holds
 * its own pair of tables, so cached handler instances belong to one Resolver, while the static
 * arrays below are shared by all of them.
 */
public class Resolver {

    /**
     * One table entry per command key. It records how to load the handler class and, after the
     * first successful resolve, holds the handler instance itself. Each constructor fills only one
     * of functionClass and functionClassName, and resolve uses functionClass whenever it is
     * non-null.
     */
    private static class ResolutionObject {
	/**
	 * Entries built by createResolver leave this null, so they are always loaded through
	 * functionClassName.
	 */
	public Class<?> functionClass;
	/**
	 * Binary class name handed to Class.forName when functionClass is null.
	 */
	public String functionClassName;
	/**
	 * Null until the first successful resolve of this key; after that, every caller of this key
	 * gets this same instance.
	 */
	public AbstractFunction cachedFunctionObject;

	/**
	 * Leaves functionClassName null, so resolve must take its functionClass branch for such an
	 * entry. createResolver does not call this form.
	 */
	public ResolutionObject(Class<?> fnClass) {
	    functionClass = fnClass;
	    cachedFunctionObject = null;
	}

	/**
	 * The only form createResolver uses, so resolve loads the class by this name the first time
	 * the key is asked for.
	 */
	public ResolutionObject(String fnClassName) {
	    functionClass = null;
	    cachedFunctionObject = null;
	    functionClassName = fnClassName;
	}
    }

    /**
     * Client-side counterpart of ResolutionObject with the same fields and rules, typed so that
     * resolveClientFn can return the cached instance as an AbstractClientFunction.
     */
    private static class ClientResolutionObject {
	public Class<?> functionClass;
	public String functionClassName;
	/**
	 * Null until the first successful resolveClientFn for this key, then shared by every later
	 * caller of the same key.
	 */
	public AbstractClientFunction cachedFunctionObject;

	/**
	 * Leaves functionClassName null; createResolver never uses this form.
	 */
	public ClientResolutionObject(Class<?> fnClass) {
	    functionClass = fnClass;
	    cachedFunctionObject = null;
	}

	/**
	 * The form createResolver uses, so resolveClientFn loads the class by this name on first use.
	 */
	public ClientResolutionObject(String fnClassName) {
	    functionClass = null;
	    cachedFunctionObject = null;
	    functionClassName = fnClassName;
	}
    }

    /**
     * Server handed to every handler through setRoot right after the handler is constructed. It is
     * never null, because createResolver returns null instead of building a Resolver for a null
     * server.
     */
    private TelephonyServer root = null;

    /**
     * The tables are created here and not at their declarations further down. Field initializers
     * run before this body whatever their position in the file, so the null initializers are
     * overwritten before anyone can see them.
     */
    private Resolver(TelephonyServer r) {
	root = r;
	functionResolverTable = new Hashtable<String, ResolutionObject>();
	clientFunctionResolverTable = new Hashtable<String, ClientResolutionObject>();
    }

    // Parse the arrays together into one hashmap
    // treat null class entries as keys for a given sub-array
    public static Resolver createResolver(TelephonyServer rt) {
	// A null server yields no Resolver at all, so callers must check the result before using it.
	if (rt == null) {
	    return null;
	}
	Resolver r = new Resolver(rt);
	// Parser state for the sub-command grammar. While parsingSubcommands is true, every non-null
	// name becomes the key topLevelCommandName + "-" + name, and a null name closes the list.
	boolean parsingSubcommands = false;
	String topLevelCommandName = null;
	// Worked example: names {"a", "b", "c", null, "d"} with classes {null, X, Y, any, Z} give keys
	// "a-b" and "a-c" (mapped to the class names at indexes 1 and 2), then the top-level key "d".
	// The opening name "a" gets no key of its own, and the class at the closing null's index is
	// never read. The loop reads the other two arrays at every index of the name list, so a
	// shorter array throws ArrayIndexOutOfBoundsException.
	for (int i = 0; i < commandAndNotificationList.length; i++) {
	    String cname = commandAndNotificationList[i];
	    // A null name only closes a sub-list. Outside one it reaches the else branch as a
	    // top-level name, where Hashtable.put throws NullPointerException if the class entry is
	    // non-null, because Hashtable rejects null keys.
	    if (parsingSubcommands && (cname == null)) {
		// we hit null object, end of sub-list
		parsingSubcommands = false;
	    } else {
		// Hashtable.put replaces any earlier entry with the same key, so a repeated name keeps
		// only its last ResolutionObject.
		if (parsingSubcommands) {
		    // add a command-subcommand entry
		    r.functionResolverTable.put((topLevelCommandName + "-"
			    + commandAndNotificationList[i]),
			    new ResolutionObject(
				    commandAndNotificationClassNames[i]));
		} else {
		    // don't know how to instantiate a null...
		    // otherwise we treat class entry as top-level command
		    topLevelCommandName = cname;
		    // Only the class array is consulted to detect the start of a sub-list; the class-name
		    // array supplies what is actually loaded. Every element of the class arrays below is a
		    // class literal, so with this data no sub-list is opened and each name becomes a
		    // top-level key.
		    if (commandAndNotificationClasses[i] == null) {
			parsingSubcommands = true;
		    } else {
			// add a top-level command entry
			r.functionResolverTable.put(topLevelCommandName,
				new ResolutionObject(
					commandAndNotificationClassNames[i]));
		    }
		}
	    }
	}
	// Reset so that a sub-list still open at the end of the first list does not turn the first
	// client names into sub-command keys.
	parsingSubcommands = false;
	topLevelCommandName = null;
	// Same grammar over the three client arrays. Top-level client names go into
	// clientFunctionResolverTable, which is the table resolveClientFn reads.
	for (int i = 0; i < clientcommandAndNotificationList.length; i++) {
	    String cname = clientcommandAndNotificationList[i];
	    if (parsingSubcommands && (cname == null)) {
		// we hit null object, end of sub-list
		parsingSubcommands = false;
	    } else {
		if (parsingSubcommands) {
		    // add a command-subcommand entry
		    r.functionResolverTable
			    .put((topLevelCommandName
				    + "-" + clientcommandAndNotificationList[i]),
				    new ResolutionObject(
					    clientcommandAndNotificationClassNames[i]));
		} else {
		    // Remembered so that, if this entry opens a sub-list, the following names are prefixed
		    // with it.
		    topLevelCommandName = cname;
		    if (clientcommandAndNotificationClasses[i] == null) {
			parsingSubcommands = true;
		    } else {
			// add a top-level command entry
			r.clientFunctionResolverTable.put(
				topLevelCommandName,
				new ClientResolutionObject(
					clientcommandAndNotificationClassNames[i]));
		    }
		}
	    }
	}
	// Both tables are complete before the Resolver is returned. Nothing in this class adds keys
	// afterwards; later calls only fill the cache slots of existing entries.
	return r;
    }

    /**
     * Returns the shared handler instance for command, building it on first use. It returns null
     * for a null or unknown command, and when loading, constructing or casting the class fails.
     * The args affect only the log text.
     */
    public AbstractFunction resolve(String command, String... args) {
	// Checked first because Hashtable.get throws NullPointerException for a null key.
	if (command == null)
	    return null;
	// reconstruct the fully-qualified command and any arguments
	StringBuffer sb = new StringBuffer(command);
	// Joins the args with dashes: command "tel.x" with args "a" and "b" gives "tel.x-a-b", and
	// with no args the result equals command. An explicitly passed null array would throw
	// NullPointerException here, and a null element is appended as the text "null".
	for (String arg : args) {
	    sb.append('-');
	    sb.append(arg);
	}
	String fqCommand = sb.toString();
	// the table lookup uses the bare command name
	ResolutionObject ro = functionResolverTable.get(command);
	// Unknown names are not logged; they just come back as null.
	if (ro == null) {
	    return null;
	}
	// we use caching for efficiency
	if (ro.cachedFunctionObject == null) {
	    try {
		// Taken only for entries made with the Class constructor. Entries from createResolver have
		// a null functionClass and go through Class.forName instead.
		if (ro.functionClass != null) {
		    ro.cachedFunctionObject = (AbstractFunction) (ro.functionClass
			    .newInstance());
		} else {
		    // Loads by binary name through Resolver's own class loader. The names come from
		    // Class.getName, which is the form Class.forName accepts, including the $ form used
		    // for nested classes.
		    Class<?> c = Class.forName(ro.functionClassName);
		    // newInstance needs an accessible no-argument constructor. Its failures, any exception
		    // that constructor throws, and a ClassCastException when the class is not an
		    // AbstractFunction are all Exceptions and land in the catch below. Errors such as
		    // ExceptionInInitializerError from a failing static initializer are not Exceptions and
		    // pass through uncaught.
		    ro.cachedFunctionObject = (AbstractFunction) (c.newInstance());
		}
		// Runs once per instance, right after construction, so each handler holds the server
		// before it is first returned.
		ro.cachedFunctionObject.setRoot(root);
	    } catch (Exception e) {
		// The log names functionClass when it is set and otherwise prints "(null)". For entries
		// built by createResolver, the command text in the message is what identifies the entry.
		String fnClassName;
		if (ro.functionClass == null) {
		    fnClassName = "(null)";
		} else {
		    fnClassName = ro.functionClass.toString();
		}
		// Logging goes through the static TelephonyServer.getLog(), not through the root field.
		TelephonyServer.getLog().logMessage(
			"Resolver.resolve(" + fqCommand
				+ "): can't instantiate class " + fnClassName
				+ ", exception: " + e.toString());
		// When the failure happens before the assignment, the slot stays empty, so the next
		// resolve of this command tries again and logs again.
		return null;
	    }
	}
	// The same object comes back on every later call for this key, so any state a handler keeps is
	// shared by all its callers.
	return ro.cachedFunctionObject;
    }

    // String[] params are not needed for lookup
    // non-existent command just has to return null
    public AbstractClientFunction resolveClientFn(String command,
	    String... args) {
	// Same null guard as resolve, needed because Hashtable.get rejects a null key.
	if (command == null)
	    return null;
	// Only the client table is searched, so a name registered only in functionResolverTable
	// resolves to null here.
	ClientResolutionObject ro = clientFunctionResolverTable.get(command);
	if (ro == null) {
	    return null;
	}
	// Same lazy build-and-cache as resolve, with the new instance cast to AbstractClientFunction;
	// a class of another type raises ClassCastException into the catch.
	if (ro.cachedFunctionObject == null) {
	    try {
		if (ro.functionClass != null) {
		    ro.cachedFunctionObject = (AbstractClientFunction) (ro.functionClass
			    .newInstance());
		} else {
		    // Entries from createResolver always come here, since they carry only the class name.
		    Class<?> c = Class.forName(ro.functionClassName);
		    ro.cachedFunctionObject = (AbstractClientFunction) (c.newInstance());
		}
		// Called once per instance before it is cached for reuse, so the handler has the server on
		// its first use.
		ro.cachedFunctionObject.setRoot(root);
	    } catch (Exception e) {
		String fnClassName;
		if (ro.functionClass == null) {
		    fnClassName = "(null)";
		} else {
		    fnClassName = ro.functionClass.toString();
		}
		// Unlike resolve, the message carries the bare command, because args are not joined in
		// this method.
		TelephonyServer.getLog().logMessage(
			"Resolver.resolveClientFn(" + command
				+ "): can't instantiate class " + fnClassName
				+ ", exception: " + e.toString());
		// As in resolve, a failure before the assignment leaves the slot empty, so the next call
		// retries and logs again.
		return null;
	    }
	}
	// Shared instance, returned to every caller of this command for the life of this Resolver.
	return ro.cachedFunctionObject;
    }

    /**
     * Keyed by command name or by "top-sub" for sub-commands. It is filled once by createResolver;
     * afterwards only the cache slots inside its entries change, set by resolve.
     */
    private Hashtable<String, ResolutionObject> functionResolverTable = null;
    /**
     * Keyed by client command name and read only by resolveClientFn.
     */
    private Hashtable<String, ClientResolutionObject> clientFunctionResolverTable = null;

    // Here are the lists that establish a canonical connection between a command
    // string
    // and the name of the class (as a string) that implements that command.

    private static final String commandAndNotificationList[] = {
	// notifications
	"tel.flightmodenotification", "tel.callstatusnotification",
	"tel.signalstrengthnotification",
	"tel.emergencymodenotification",
	"tel.networkstatusnotification",
	"tel.networktimenotification",
	"tel.newvoicemailnotification",
	"tel.simnotification",// SimStatus/GSM
	"tel.otaspnotification", "tel.ussdnotification",
	"tel.stkdisplaytext",
	"tel.newradiodebugdatanotification",
	"tel.simbookreadynotification",
	FunctionSimbookRead.cmdName,
	"tel.displayinfonotification",
	"tel.chargerstatusnotification",
	"tel.dataregistrationnotification",
	"tel.tetheredmodenotification",
	"tel.debugerrornotification",
	"tel.modemresetnotification",
	"tel.chargerresetnotification",
	"tel.simlocknotification",
	"tel.simunlocknotification",
	"tel.simfilechangenotification",
	"tel.nitzwithtimestamp",
	"tel.manualselectionnotification",
	"tel.manualnetworkmodenotification",

    };

    // a null class entry starts a list of sub-commands
    private static final Class<?> commandAndNotificationClasses[] = {
	// notifications
	FunctionPower.class, FunctionCall.class,
	FunctionSignalStrength.class, FunctionEmergencyMode.class,
	FunctionNetworkStatus.class, FunctionNetworkTime.class,
	FunctionVoicemail.class, FunctionGSMSim.class,// SimStatus / GSM
	FunctionOtasp.class, FunctionUssd.class,
	FunctionStkDisplayText.class, FunctionRadioDebug.class,
	FunctionSimbookReady.class, FunctionSimbookRead.class,
	FunctionCDMAInfoNotification.class,
	FunctionChargerStatus.class, FunctionDataRegistration.class,
	FunctionTethered.class, FunctionDebugErrorNotification.class,
	FunctionModemReset.class, FunctionChargerReset.class,
	FunctionGSMDeviceLock.class, FunctionGSMDeviceLock.class,
	FunctionSimFileChangeNotification.class,
	FunctionNetworkTime.class, FunctionManualSelection.class,
	FunctionManualSelectionRequired.class,

    };

    /**
     * The array createResolver actually loads from: index i names the class for entry i of
     * commandAndNotificationList, while commandAndNotificationClasses at that index is only tested
     * for null. Names sharing a class, such as "tel.simlocknotification" and
     * "tel.simunlocknotification" with FunctionGSMDeviceLock, get separate entries and so separate
     * cached instances. The trailing comma adds no element.
     */
    private static final String commandAndNotificationClassNames[] = {
	// notifications
	FunctionPower.class.getName(), FunctionCall.class.getName(),
	FunctionSignalStrength.class.getName(),
	FunctionEmergencyMode.class.getName(),
	FunctionNetworkStatus.class.getName(),
	FunctionNetworkTime.class.getName(),
	FunctionVoicemail.class.getName(),
	FunctionGSMSim.class.getName(),// SimStatus / GSM
	FunctionOtasp.class.getName(), FunctionUssd.class.getName(),
	FunctionStkDisplayText.class.getName(),
	FunctionRadioDebug.class.getName(),
	FunctionSimbookReady.class.getName(),
	FunctionSimbookRead.class.getName(),
	FunctionCDMAInfoNotification.class.getName(),
	FunctionChargerStatus.class.getName(),
	FunctionDataRegistration.class.getName(),
	FunctionTethered.class.getName(),
	FunctionDebugErrorNotification.class.getName(),
	FunctionModemReset.class.getName(),
	FunctionChargerReset.class.getName(),
	FunctionGSMDeviceLock.class.getName(),
	FunctionGSMDeviceLock.class.getName(),
	FunctionSimFileChangeNotification.class.getName(),
	FunctionNetworkTime.class.getName(),
	FunctionManualSelection.class.getName(),
	FunctionManualSelectionRequired.class.getName(),

    };

    /**
     * Client command names, index-aligned with the two client arrays below. Several names share
     * one class: "hangup" through "hangupActiveCall" all map to ClientFunctionHangup, and each
     * still gets its own entry and its own cached instance. A name listed twice would keep only
     * its last mapping, since Hashtable.put replaces.
     */
    private static final String[] clientcommandAndNotificationList = {
	    // general
	    ClientFunctionPower.cmdName, "versionQuery",
	    "subscribe",
	    "initTelephony",
	    "isTelephonyReady",
	    "voicemailCountQuery",
	    "sendUssd",
	    // calling
	    "dial", "redial",
	    "hangup",
	    "hangupAll",
	    "hangupAllActive",
	    "hangupAllConference",
	    "hangupAllHeld",
	    "hangupMMI",
	    "hangupActiveCall",

	    "cnapQuery",
	    "clirQuery",
	    "clipQuery",
	    "clirSet",
	    "clipSet",

	    "forwardRegister",
	    "forwardActivate",
	    "forwardQuery",

	    // need to convert setter?
	    "callWaitingSet",
	    "callWaitingQuery",

	    "barringSet",
	    "barringQuery",
	    "barringPasswordChange",

	    // non-ca-specific
	    "voicemailNumberSet",

	    // ca stuff
	    "voicePrivacySet",
	    "voicePrivacyQuery",

	    "programModeEnter",
	    "programModeExit",

	    "activationInfoSet",
	    "activationInfoQuery",

	    // we need to store this apparently
	    "akeySet",

	    "protocolRevisionSet",

	    "ttyQuery",
	    "ttySet",

	    "audioProfileQuery",
	    "audioProfileSet",
	    "mute",

	    // simbook
	    "simbookDelete",
	    "simbookWrite",
	    "simbookRead",

	    "simbookCapacityQuery",
	    "simbookEntryMaxLengthQuery",

	    // general
	    "platformQuery",

	    // device
	    "imeiQuery",
	    "imsiQuery",
	    "iccidQuery",

	    "emergencycalllistQuery",
	    "esnQuery",
	    "mdnQuery",
	    "minQuery",
	    "modemfirmwareversionQuery",
	    "prlversionQuery",
	    "eriversionQuery",
	    "meidQuery",
	    "sidQuery",
	    "nidQuery",

	    "smsmaxsegmentsizeQuery",
	    "smsmaxsegmentsQuery",

	    // network set/query/list
	    "networkListQuery",
	    "networkSet",
	    ClientFunctionNetworkSelectionModeQuery.cmdName,
	    "roamModeQuery",
	    "roamModeSet",

	    "networkStatusQuery",

	    // power aspect of telephony
	    "powerQuery",

	    "chargeSourceSet",
	    "chargeSourceQuery",

	    // special hardcore data
	    "callsGetAll",

	    // sim interaction (general)
	    "pin1Reset",
	    "pin1Enable",
	    "pin1Disable",
	    "unlockTelephony",

	    // telephony calling avancee: answer, conference, extract, hold and
	    // swap
	    "answer",
	    "swap",
	    "conference",
	    "extract",

	    "extractMmi",

	    // phone number/identification queries and commands
	    "phoneNumberQuery",

	    // fixed dialing
	    "fixedDialingEnable",
	    "fixedDialingDisable",

	    "evdoDataModeSet",
	    "evdoDataModeQuery",

	    // sim/pin2 stuff
	    "pin2Verify",
	    "pin2Reset",

	    "fixedDialingQuery",

	    "stkDisplayTextResponse",

	    "pin2Change",
	    // should this be internal only?
	    "pin1Change",
	    "pin1Status",

	    // in-call dtmf
	    "sendDtmf",

	    // help set logging
	    "setLog",

	    // signal strength
	    "signalStrengthQuery",

	    // dtmf duration hardcoded set/query
	    "dtmfDurationQuery",
	    "dtmfDurationSet",

	    // added dtmf support
	    "dtmfEndLong",
	    "dtmfStartLong",

	    // Telephony EmergencyMode
	    "emergencyModeEnd",

	    "startUnconnectedToggle",

	    // fake incoming number call test client function
	    "testclient_incoming",
	    "testclient_incoming_and_answer",

	    // force-populated call lists test client function
	    "testclient_forcepopulate_calllist",
	    "testclient_forcepopulate_calllist_and_notify",
	    "testclient_extract",

	    // testclientfunction for radio rom revision number
	    "romQuery",

	    "testclient_injectussd",

	    "signalNotificationSet",

	    "simStatusQuery",

	    "voicemailNumberQuery",

	    "omaDmNodeQuery",
	    "dataNetworksSupportedQuery",

	    "tetheredSet",
	    "tetheredQuery",

	    ClientFunctionNetworkIdQuery.cmdName,

	    "returnInfoQuery",

	    "radioDefaultsRestore",

	    // used to set boot-default debug for the radio from where we launched
	    // the telephony client
	    "radioDebugSet",

	    // used to inject fake nitz time from where we launched the telephony
	    // client
	    "testclient_injectnitz",

	    "getProvisioningStatus",

	    // internally our TTY settings changed
	    "internal_ttyUpdate",

	    // echo cancellation property
	    "echoCancellationSet",

	    // simbook/contacts advertisement internal function
	    "internal_simContactsAdvertisement",

	    "pdpProfileQuery",
	    "pdpProfileSet",

	    "pdpSlotSet",

	    // could make this internal?
	    ClientFunctionPdpSlotQuery.cmdName,

	    // added fields for dataCallSetup, pdpProfileCreate, pdpProfileUpdate
	    // and pdpProfileActivate
	    "dataFieldsSet",
	    "dataFieldsQuery",

	    "bluetoothAudioPropertiesSet",

	    "dataExtFieldsSet",
	    "dataExtFieldsQuery",

	    // sim/pin2 stuff
	    "pin2Status",

	    "loggingSet",
	    "ignore",

	    "resetRadio",

	    "voicemailCountReset",
	    "loggingQuery",

	    ClientFunctionNetworkHomeNameQuery.cmdName,

	    "ratSet",
	    "ratQuery",

	    "deviceLockQuery",
	    "deviceLockUnlock",

	    "hacQuery",
	    "hacSet",

	    "networkListQueryCancel",

	    "gotoDefaultState",

	    "manualNetworkSelectionPermittedQuery",
	    "manualNetworkSelectionRequiredQuery",

	    "disconnectDelaySet",

	    "museSet" };

    /**
     * createResolver checks these entries only for null. Every element is a class literal, so none
     * is null and no client sub-list is opened with this data. The device block maps fifteen
     * names, "imeiQuery" through "smsmaxsegmentsQuery", to ClientFunctionModemInfoQuery.
     */
    private static final Class<?> clientcommandAndNotificationClasses[] = {
	    // general
	    ClientFunctionPower.class, ClientFunctionVersionQuery.class,
	    ClientFunctionSubscribe.class,
	    ClientFunctionInit.class,
	    ClientFunctionIsTelephonyReady.class,
	    ClientFunctionVoicemailCountQuery.class,
	    ClientFunctionSendUssd.class,
	    // calling
	    ClientFunctionDial.class, ClientFunctionDial.class,
	    ClientFunctionHangup.class, ClientFunctionHangup.class,
	    ClientFunctionHangup.class, ClientFunctionHangup.class,
	    ClientFunctionHangup.class, ClientFunctionHangup.class,
	    ClientFunctionHangup.class,

	    ClientFunctionCnapQuery.class, ClientFunctionClirQuery.class,
	    ClientFunctionClipQuery.class, ClientFunctionClirSet.class,
	    ClientFunctionClipSet.class,

	    ClientFunctionForwardingRegister.class,
	    ClientFunctionForwardingActivate.class,
	    ClientFunctionForwardQuery.class,

	    // need to convert setter?
	    ClientFunctionCallWaitingSet.class,
	    ClientFunctionCallWaitingQuery.class,

	    ClientFunctionBarringSet.class,
	    ClientFunctionBarringQuery.class,
	    ClientFunctionBarringPasswordChange.class,

	    // non-ca-specific
	    ClientFunctionVoicemailNumberSet.class,

	    // ca stuff CDMA actions
	    ClientFunctionVoicePrivacySet.class,
	    ClientFunctionVoicePrivacyQuery.class,

	    ClientFunctionProgramModeEnter.class,
	    ClientFunctionProgramModeExit.class,

	    ClientFunctionActivationInfoSet.class,
	    ClientFunctionActivationInfoQuery.class,

	    // we need to store this apparently
	    ClientFunctionAkeySet.class,

	    ClientFunctionProtocolRevisionSet.class,

	    ClientFunctionTtyQuery.class, ClientFunctionTtySet.class,

	    ClientFunctionAudioProfileQuery.class,
	    ClientFunctionAudioProfileSet.class, ClientFunctionMute.class,

	    // simbook
	    ClientFunctionSimbookDelete.class,
	    ClientFunctionSimbookWrite.class, ClientFunctionSimbookRead.class,

	    ClientFunctionSimbookCapacityQuery.class,
	    ClientFunctionSimbookEntryMaxLengthQuery.class,

	    // general
	    ClientFunctionPlatformQuery.class,

	    // device
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,

	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,

	    ClientFunctionModemInfoQuery.class,
	    ClientFunctionModemInfoQuery.class,

	    // network set/query/list
	    ClientFunctionNetworkListQuery.class,
	    ClientFunctionNetworkSet.class,
	    ClientFunctionNetworkSelectionModeQuery.class,
	    ClientFunctionRoamModeQuery.class,
	    ClientFunctionRoamModeSet.class,

	    ClientFunctionNetworkStatusQuery.class,

	    // power aspect of telephony
	    ClientFunctionPowerQuery.class,

	    ClientFunctionChargeSet.class, ClientFunctionChargeQuery.class,

	    // special hardcore data
	    ClientFunctionCallsGetAll.class,

	    ClientFunctionUnblockPin1.class, ClientFunctionEnablePin1.class,
	    ClientFunctionDisablePin1.class, ClientFunctionUnlockPin1.class,

	    // telephony calling avancee: answer, conference, extract, hold and
	    // swap
	    ClientFunctionAnswerCall.class,
	    ClientFunctionHoldSwap.class,
	    ClientFunctionConferenceCalls.class,
	    ClientFunctionExtractCall.class,

	    ClientFunctionExtractCallMmi.class,

	    // phone number/identification queries and commands
	    ClientFunctionPhoneNumberQuery.class,

	    // fixed dialing
	    ClientFunctionFixedDialingEnable.class,
	    ClientFunctionFixedDialingDisable.class,

	    ClientFunctionEvdoDataModeSet.class,
	    ClientFunctionEvdoDataModeQuery.class,

	    // sim/pin2 stuff
	    ClientFunctionPin2Verify.class,
	    ClientFunctionUnblockPin2.class,

	    ClientFunctionFixedDialingQuery.class,

	    ClientFunctionSTKDisplayTextRespond.class,

	    ClientFunctionPin2Change.class,
	    // should this be internal only?
	    ClientFunctionPin1Change.class,
	    ClientFunctionPin1StatusQuery.class,

	    // in-call dtmf
	    ClientFunctionSendDtmf.class,

	    // help set logging
	    zClientFunctionSetLog.class,

	    // signal strength
	    ClientFunctionSignalStrengthQuery.class,

	    // dtmf duration hardcoded set/query
	    ClientFunctionDtmfDurationQuery.class,
	    ClientFunctionDtmfDurationSet.class,

	    // added dtmf support
	    ClientFunctionDtmfEndLong.class,
	    ClientFunctionDtmfStartLong.class,

	    // Telephony EmergencyMode
	    ClientFunctionEmergencyModeEnd.class,

	    zClientFunctionStartUnconnected.class,

	    // fake incoming number call test client function
	    TestClientFunction_IncomingCall.class,
	    TestClientFunction_IncomingCall.class,

	    // force-populated call lists test client function
	    TestClientFunction_ForcePopulateCallLists.class,
	    TestClientFunction_ForcePopulateCallLists.class,
	    TestClientFunction_ExtractCall.class,

	    // testclientfunction for radio rom revision number
	    ClientFunctionRomQuery.class,

	    TestClientFunction_InjectUssd.class,

	    ClientFunctionSignalNotificationSet.class,

	    ClientFunctionSimStatusQuery.class,

	    ClientFunctionVoicemailNumberQuery.class,

	    ClientFunctionOmaDmNodeQuery.class,

	    ClientFunctionDataNetworksSupportedQuery.class,

	    ClientFunctionTetheredSet.class,

	    ClientFunctionTetheredQuery.class,

	    ClientFunctionNetworkIdQuery.class,

	    ClientFunctionReturnInfoQuery.class,

	    ClientFunctionRadioDefaultsRestore.class,

	    // used to set boot-default debug for the radio from where we launched
	    // the
	    // telephony client
	    ClientFunctionRadioDebugSet.class,

	    TestClientFunction_InjectNITZ.class,

	    ClientFunctionGetCDMAProvisioningStatus.class,

	    // internally our TTY settings changed
	    InternalFunctionTtyUpdate.class,

	    // echo cancellation property
	    ClientFunctionEchoCancellationSet.class,

	    // simbook/contacts advertisement internal function
	    InternalFunctionSimContactsAdvertisement.class,

	    ClientFunctionPdpProfileQuery.class,

	    ClientFunctionPdpProfileSet.class,

	    ClientFunctionPdpSlotSet.class,

	    ClientFunctionPdpSlotQuery.class,

	    // added fields for dataCallSetup, pdpProfileCreate,
	    // pdpProfileUpdate and pdpProfileActivate
	    ClientFunctionDataFieldsSet.class,
	    ClientFunctionDataFieldsQuery.class,

	    ClientFunctionBluetoothAudioPropertiesSet.class,

	    ClientFunctionDataExtFieldsSet.class,
	    ClientFunctionDataExtFieldsQuery.class,

	    // sim/pin2 stuff
	    ClientFunctionPin2StatusQuery.class,

	    ClientFunctionLoggingSet.class,
	    ClientFunctionIgnoreCall.class,

	    ClientFunctionResetRadio.class,

	    ClientFunctionVoicemailCountReset.class,
	    ClientFunctionLoggingQuery.class,

	    ClientFunctionNetworkHomeNameQuery.class,

	    ClientFunctionRatSet.class,
	    ClientFunctionRatQuery.class,

	    ClientFunctionDeviceLockQuery.class,
	    ClientFunctionDeviceLockUnlock.class,

	    ClientFunctionHacQuery.class,
	    ClientFunctionHacSet.class,

	    ClientFunctionNetworkListQueryCancel.class,

	    ClientFunctionGotoDefaultState.class,

	    ClientFunctionManualNetworkSelectionPermittedQuery.class,
	    ClientFunctionManualNetworkSelectionRequiredQuery.class,

	    ClientFunctionDisconnectDelaySet.class,

	    ClientFunctionMuseSet.class };

    /**
     * Names passed to Class.forName by resolveClientFn, one per index of
     * clientcommandAndNotificationList. They come from getName on the same class literals as the
     * array above, so at any index the class tested for null and the class loaded are the same
     * only while both arrays keep the same order.
     */
    private final static String clientcommandAndNotificationClassNames[] = {
	    // general
	    ClientFunctionPower.class.getName(),
	    ClientFunctionVersionQuery.class.getName(),
	    ClientFunctionSubscribe.class.getName(),
	    ClientFunctionInit.class.getName(),
	    ClientFunctionIsTelephonyReady.class.getName(),
	    ClientFunctionVoicemailCountQuery.class.getName(),
	    ClientFunctionSendUssd.class.getName(),
	    // calling
	    ClientFunctionDial.class.getName(),
	    ClientFunctionDial.class.getName(),
	    ClientFunctionHangup.class.getName(),
	    ClientFunctionHangup.class.getName(),
	    ClientFunctionHangup.class.getName(),
	    ClientFunctionHangup.class.getName(),
	    ClientFunctionHangup.class.getName(),
	    ClientFunctionHangup.class.getName(),
	    ClientFunctionHangup.class.getName(),

	    ClientFunctionCnapQuery.class.getName(),
	    ClientFunctionClirQuery.class.getName(),
	    ClientFunctionClipQuery.class.getName(),
	    ClientFunctionClirSet.class.getName(),
	    ClientFunctionClipSet.class.getName(),

	    ClientFunctionForwardingRegister.class.getName(),
	    ClientFunctionForwardingActivate.class.getName(),
	    ClientFunctionForwardQuery.class.getName(),

	    // need to convert setter?
	    ClientFunctionCallWaitingSet.class.getName(),
	    ClientFunctionCallWaitingQuery.class.getName(),

	    ClientFunctionBarringSet.class.getName(),
	    ClientFunctionBarringQuery.class.getName(),
	    ClientFunctionBarringPasswordChange.class.getName(),

	    // non-ca-specific
	    ClientFunctionVoicemailNumberSet.class.getName(),

	    // ca stuff CDMA actions
	    ClientFunctionVoicePrivacySet.class.getName(),
	    ClientFunctionVoicePrivacyQuery.class.getName(),

	    ClientFunctionProgramModeEnter.class.getName(),
	    ClientFunctionProgramModeExit.class.getName(),

	    ClientFunctionActivationInfoSet.class.getName(),
	    ClientFunctionActivationInfoQuery.class.getName(),

	    // we need to store this apparently
	    ClientFunctionAkeySet.class.getName(),

	    ClientFunctionProtocolRevisionSet.class.getName(),

	    ClientFunctionTtyQuery.class.getName(),
	    ClientFunctionTtySet.class.getName(),

	    ClientFunctionAudioProfileQuery.class.getName(),
	    ClientFunctionAudioProfileSet.class.getName(),
	    ClientFunctionMute.class.getName(),

	    // simbook
	    ClientFunctionSimbookDelete.class.getName(),
	    ClientFunctionSimbookWrite.class.getName(),
	    ClientFunctionSimbookRead.class.getName(),

	    ClientFunctionSimbookCapacityQuery.class.getName(),
	    ClientFunctionSimbookEntryMaxLengthQuery.class.getName(),

	    // general
	    ClientFunctionPlatformQuery.class.getName(),

	    // device
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),

	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),

	    ClientFunctionModemInfoQuery.class.getName(),
	    ClientFunctionModemInfoQuery.class.getName(),

	    // network set/query/list
	    ClientFunctionNetworkListQuery.class.getName(),
	    ClientFunctionNetworkSet.class.getName(),
	    ClientFunctionNetworkSelectionModeQuery.class.getName(),
	    ClientFunctionRoamModeQuery.class.getName(),
	    ClientFunctionRoamModeSet.class.getName(),

	    ClientFunctionNetworkStatusQuery.class.getName(),

	    // power aspect of telephony
	    ClientFunctionPowerQuery.class.getName(),

	    ClientFunctionChargeSet.class.getName(),
	    ClientFunctionChargeQuery.class.getName(),

	    // special hardcore data
	    ClientFunctionCallsGetAll.class.getName(),

	    ClientFunctionUnblockPin1.class.getName(),
	    ClientFunctionEnablePin1.class.getName(),
	    ClientFunctionDisablePin1.class.getName(),
	    ClientFunctionUnlockPin1.class.getName(),

	    // telephony calling avancee: answer, conference, extract, hold and
	    // swap
	    ClientFunctionAnswerCall.class.getName(),
	    ClientFunctionHoldSwap.class.getName(),
	    ClientFunctionConferenceCalls.class.getName(),
	    ClientFunctionExtractCall.class.getName(),

	    ClientFunctionExtractCallMmi.class.getName(),

	    // phone number/identification queries and commands
	    ClientFunctionPhoneNumberQuery.class.getName(),

	    // fixed dialing
	    ClientFunctionFixedDialingEnable.class.getName(),
	    ClientFunctionFixedDialingDisable.class.getName(),

	    ClientFunctionEvdoDataModeSet.class.getName(),
	    ClientFunctionEvdoDataModeQuery.class.getName(),

	    // sim/pin2 stuff
	    ClientFunctionPin2Verify.class.getName(),
	    ClientFunctionUnblockPin2.class.getName(),

	    ClientFunctionFixedDialingQuery.class.getName(),

	    ClientFunctionSTKDisplayTextRespond.class.getName(),

	    ClientFunctionPin2Change.class.getName(),
	    // should this be internal only?
	    ClientFunctionPin1Change.class.getName(),
	    ClientFunctionPin1StatusQuery.class.getName(),

	    // in-call dtmf
	    ClientFunctionSendDtmf.class.getName(),

	    // help set logging
	    zClientFunctionSetLog.class.getName(),

	    // signal strength
	    ClientFunctionSignalStrengthQuery.class.getName(),

	    // dtmf duration hardcoded set/query
	    ClientFunctionDtmfDurationQuery.class.getName(),
	    ClientFunctionDtmfDurationSet.class.getName(),

	    // added dtmf support
	    ClientFunctionDtmfEndLong.class.getName(),
	    ClientFunctionDtmfStartLong.class.getName(),

	    // Telephony EmergencyMode
	    ClientFunctionEmergencyModeEnd.class.getName(),

	    zClientFunctionStartUnconnected.class.getName(),

	    // fake incoming number call test client function
	    TestClientFunction_IncomingCall.class.getName(),
	    TestClientFunction_IncomingCall.class.getName(),

	    // force-populated call lists test client function
	    TestClientFunction_ForcePopulateCallLists.class.getName(),
	    TestClientFunction_ForcePopulateCallLists.class.getName(),
	    TestClientFunction_ExtractCall.class.getName(),

	    // testclientfunction for radio rom revision number
	    ClientFunctionRomQuery.class.getName(),

	    TestClientFunction_InjectUssd.class.getName(),

	    ClientFunctionSignalNotificationSet.class.getName(),

	    ClientFunctionSimStatusQuery.class.getName(),

	    ClientFunctionVoicemailNumberQuery.class.getName(),

	    ClientFunctionOmaDmNodeQuery.class.getName(),

	    ClientFunctionDataNetworksSupportedQuery.class.getName(),

	    ClientFunctionTetheredSet.class.getName(),

	    ClientFunctionTetheredQuery.class.getName(),

	    ClientFunctionNetworkIdQuery.class.getName(),

	    ClientFunctionReturnInfoQuery.class.getName(),

	    ClientFunctionRadioDefaultsRestore.class.getName(),

	    // used to set boot-default debug for the radio from where we launched
	    // the
	    // telephony client
	    ClientFunctionRadioDebugSet.class.getName(),

	    TestClientFunction_InjectNITZ.class.getName(),

	    ClientFunctionGetCDMAProvisioningStatus.class.getName(),

	    // internally our TTY settings changed
	    InternalFunctionTtyUpdate.class.getName(),

	    // echo cancellation property
	    ClientFunctionEchoCancellationSet.class.getName(),

	    // simbook/contacts advertisement internal function
	    InternalFunctionSimContactsAdvertisement.class.getName(),

	    ClientFunctionPdpProfileQuery.class.getName(),

	    ClientFunctionPdpProfileSet.class.getName(),

	    ClientFunctionPdpSlotSet.class.getName(),

	    ClientFunctionPdpSlotQuery.class.getName(),

	    // added fields for dataCallSetup, pdpProfileCreate,
	    // pdpProfileUpdate and pdpProfileActivate
	    ClientFunctionDataFieldsSet.class.getName(),
	    ClientFunctionDataFieldsQuery.class.getName(),

	    ClientFunctionBluetoothAudioPropertiesSet.class.getName(),

	    ClientFunctionDataExtFieldsSet.class.getName(),
	    ClientFunctionDataExtFieldsQuery.class.getName(),

	    // sim/pin2 stuff
	    ClientFunctionPin2StatusQuery.class.getName(),

	    ClientFunctionLoggingSet.class.getName(),
	    ClientFunctionIgnoreCall.class.getName(),

	    ClientFunctionResetRadio.class.getName(),

	    ClientFunctionVoicemailCountReset.class.getName(),
	    ClientFunctionLoggingQuery.class.getName(),

	    ClientFunctionNetworkHomeNameQuery.class.getName(),

	    ClientFunctionRatSet.class.getName(),
	    ClientFunctionRatQuery.class.getName(),

	    ClientFunctionDeviceLockQuery.class.getName(),
	    ClientFunctionDeviceLockUnlock.class.getName(),

	    ClientFunctionHacQuery.class.getName(),
	    ClientFunctionHacSet.class.getName(),

	    ClientFunctionNetworkListQueryCancel.class.getName(),

	    ClientFunctionGotoDefaultState.class.getName(),

	    ClientFunctionManualNetworkSelectionPermittedQuery.class.getName(),
	    ClientFunctionManualNetworkSelectionRequiredQuery.class.getName(),

	    ClientFunctionDisconnectDelaySet.class.getName(),

	    ClientFunctionMuseSet.class.getName() };

}
