/*
 * Runs the telephony startup sequence on its own thread against the shared TelephonyServer. The
 * sequence claims the server's init-running flag, and on the first run (initCount 0) it starts
 * IPC, activates the TIL and resets the radio, then subscribes to display and audio status. On
 * every run it detects the platform if that is still unknown, stores the emergency call list,
 * signals completion and releases the flag. Last, it queues internal power and TTY messages. A
 * failure in either phase signals an error, releases the flag and resets initCount so that the
 * next run starts over.
 */
package com.belraria.telephony;

import com.belraria.luna.service.MessageReceipt;

import java.util.logging.Level;

public class TILStarterThread implements Runnable
{
	/**
	 * Shared server whose init flags, init state and message queues this thread reads and changes.
	 */
	private final TelephonyServer root;

	/**
	 * Each status subscription sends this bus URI with its own params, naming the callback that
	 * will receive the server status updates.
	 */
	private static final String serviceStatusURI = "luna://com.belraria.lunabus/signal/registerServerStatus";

	private static final String displayStatusParams = "{'serviceName':'com.belraria.display','subscribe':true}";
	private static final String displayStatusCallback = "statusCallbackDisplay";

	private static final String audioStatusParams = "{'serviceName':'com.belraria.audio','subscribe':true}";
	private static final String audioStatusCallback = "statusCallbackAudio";

	/**
	 * Holds the last code returned by activateTil or resetRadio in phase2.
	 */
	private int phase2code = 0;

	/**
	 * Must pass in the TelephonyServer instance, so that public methods can be called
	 * 
	 * @param _root
	 */
	public TILStarterThread(TelephonyServer _root)
	{
		root = _root;
	}

	public void run()
	{
		boolean phaseResults = false;
		MessageReceipt msgHandle = null;
		MessageReceipt msgHandleDisplay = null;

		// Later steps use this cached logger, while others call getLog() again.
		QNDLogger log = TelephonyServer.getLog();
		// ----------------------------------------------------------
		TelephonyServer.getLog().logMessage("TILStarter::run(): starting...");

		if (root.getPropertyDebugUnconnected())
		{
			TelephonyServer.getLog().logMessage("TILStarter::DEBUG_UNCONNECTED MODE...exiting without initialization");
			return;
		}

		// Claims the init-running flag and returns false if another sequence holds it. Each return
		// after this point clears the flag first, or no later init could start.
		boolean isInitNotRunning = root.setOnFalseInitSequenceRunning();
		if (!isInitNotRunning)
		{
			// another init procedure is already running
			TelephonyServer.getLog().logMessage(Level.SEVERE,
					"TILStarter::run(): an init procedure is already running; exiting.");
			return;
		}

		// Zero means no full init has completed yet, so the phases and subscriptions run only
		// then.
		if (root.initCount == 0)
		{
			phaseResults = true;

			TelephonyServer.getLog().logMessage("TILStarter::run(): phase 1 start");
			phaseResults = phase1();
			TelephonyServer.getLog().logMessage("TILStarter::run(): phase 1 end");
			if (!phaseResults)
			{
				root.signalInitCompletion(TelephonyServer.InitErrorState.IPC_FAIL);
				root.clearInitSequenceRunning();

				TelephonyServer.getLog().logMessage(Level.SEVERE,
						"TILStarter::run(): exiting--can't connect");
				// Resetting the count on failure makes the next run repeat phase 1 and phase 2.
				root.initCount = 0;
				return;
			}
			root.setInitState(TelephonyServer.InitState.TIL_OFF);
			root.initCount++;

			if (root.getInitState() == TelephonyServer.InitState.TIL_OFF)
			{
				TelephonyServer.getLog().logMessage("TILStarter::run(): phase 2 start");
				phaseResults = phase2();
				TelephonyServer.getLog().logMessage("TILStarter::run(): phase 2 end");
				if (!phaseResults)
				{
					root.signalInitCompletion(TelephonyServer.InitErrorState.RESET_RADIO_FAIL);
					root.clearInitSequenceRunning();

					TelephonyServer.getLog().logMessage(Level.SEVERE,
							"TILStarter::run(): exiting--reset radio failed");
					root.initCount = 0;
					return;
				}
				// Raises the state to TIL_ON__RADIO_OFF only if it is currently lower, so a state
				// already advanced by another path is not moved back.
				if (root.getInitState().compareTo(TelephonyServer.InitState.TIL_ON__RADIO_OFF) < 0)
				{
					root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_OFF);
				}
			}

			// do subscriptions to status notification services
			TelephonyServer.getLog().logMessage("TILStarter::run(): doing subscriptions to other services");

			TelephonyServer.getLog().logMessage("TILStarter::run(): subscribing 'audio'");
			msgHandleDisplay = root.sendMessage(TILStarterThread.serviceStatusURI, TILStarterThread.displayStatusParams,
					TILStarterThread.displayStatusCallback);
			TelephonyServer.getLog().logMessage("TILStarter::run(): 'display status' subscribed");

			msgHandle = root.sendMessage(TILStarterThread.serviceStatusURI, TILStarterThread.audioStatusParams,
					TILStarterThread.audioStatusCallback);
			TelephonyServer.getLog().logMessage("TILStarter::run(): 'audiod' subscribed");

			root.sendChargerError();

			// The receipts are kept under these names so the subscriptions can be looked up later.
			root.addSubscriberToList("audiod_signal", msgHandle);
			root.addSubscriberToList("display_signal", msgHandleDisplay);

		}
		else
		{
			TelephonyServer.getLog().logMessage("skipping initialization (already initialized)...");
		}

		// Determine the platform type (GSM/CDMA) if not yet known
		PlatformReturnType netType = determinePlatform();
		if (netType != null)
		{
			log.logMessage("TILStarter::run(): platform detected as " + netType.type.toString());
			root.createNewPlatformProfile(netType.type, netType.meid, netType.imei);
		}
		else
		{
			log.logMessage("TILStarter::run(): platform already set...skipping detection");
		}

		// Store the emergency call list
		LowLevelTILModemInfo.ModemInfoPayload infoPayload = LowLevelTILModemInfo
				.getModemInfo(LowLevelTILModemInfo.InfoType.emergencycalllist);
		if (infoPayload.rc == LowLevelReturnCode.SUCCESS)
		{
			if ((infoPayload.payload == null) || (infoPayload.payload.equals("")))
			{
				log.logMessage("TILStarter::run(): EMERGENCY CALL LIST IS EMPTY!");
			}
			else
			{
				log.logMessage("TILStarter::run(): emergency call list: " + infoPayload.payload);
			}
			// The list is stored even when empty or null, replacing any earlier value.
			root.setEmergencyNumbersList(infoPayload.payload);
		}
		else
		{
			log.logMessage("TILStarter::run(): FAILED to get emergency call list");
		}

		// =========================================================================
		// set the radio power according to the stored power setting...
		String powerSetJsonString = "";
		if (root.getPropertyPowerState() == true)
		{
			powerSetJsonString = "{\"state\":\"on\"}";
		}
		else
		{
			powerSetJsonString = "{\"state\":\"off\"}";
		}

		// =========================================================================
		// Signal completion; the power setting below is enqueued and thus handled asynchronously
		root.signalInitCompletion(TelephonyServer.InitErrorState.NO_ERROR);
		root.clearInitSequenceRunning();

		// The power setting is applied by self-posting an internal message to the queue
		TelephonyServer.getLog().logMessage("TILStarter::run(): self-posting power setting: " + powerSetJsonString);
		LunaBusMessage selfPostMsg = LunaBusMessage.createInternalLunaBusMessage(ClientFunctionPower.cmdName,
				powerSetJsonString);
		// The power change goes through the message queue like a client command instead of being
		// applied directly on this thread.
		root.enqueueLbusMessage(selfPostMsg);

		// =========================================================================
		// Self-post an internal message to trigger the TTY update
		TelephonyServer.getLog().logMessage("TILStarter::run(): self-posting tty update");
		selfPostMsg = LunaBusMessage.createInternalLunaBusMessage("internal_ttyUpdate", "");
		root.enqueueLbusMessage(selfPostMsg);

		// ----------------------------------------------------------
		TelephonyServer.getLog().logMessage("TILStarter::run(): exiting");
	}

	private class PlatformReturnType
	{
		public PlatformTelephonyProfile.NetworkType type;
		public String meid;
		public String imei;

		public PlatformReturnType(PlatformTelephonyProfile.NetworkType _type, String _imei, String _meid)
		{
			type = _type;
			meid = _meid;
			imei = _imei;
		}
	};

	/**
	 * Tries the IMEI first, then the MEID, and returns on the first non-empty answer. GSM is
	 * reported for an IMEI and CDMA for a MEID, with the other id left null. With 10 retries and a
	 * 20 ms sleep before each query, it gives up after about ten rounds and reports Unknown.
	 */
	private PlatformReturnType determinePlatform()
	{
		if (root.isPlatformDeterminedYet())
		{
			return null;
		}
		LowLevelTILModemInfo.InfoType[] ids = { LowLevelTILModemInfo.InfoType.imei, LowLevelTILModemInfo.InfoType.meid };
		PlatformTelephonyProfile.NetworkType[] types = { PlatformTelephonyProfile.NetworkType.GSM,
				PlatformTelephonyProfile.NetworkType.CDMA };
		int i = 0;
		int retries = 10;
		String[] idstrings = { null, null };

		while (retries > 0)
		{
			for (i = 0; i < ids.length; i++)
			{
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException iex)
				{
				}
				LowLevelTILModemInfo.ModemInfoPayload data = LowLevelTILModemInfo.getModemInfo(ids[i]);
				if (data.rc == LowLevelReturnCode.SUCCESS)
				{
					// A SUCCESS with an empty or null payload retries the same id and uses up a
					// retry, so a modem that keeps answering empty still reaches the next id.
					if ((data.payload == null) || (data.payload.equals("")))
					{
						//try again
						if (--retries > 0)
							i--;
						continue;
					}
					TelephonyServer.getLog().logMessage(
							"TILStarterThread::determinePlatform(): " + ids[i].toString() + " is " + data.payload);
					idstrings[i] = data.payload;
					// The arrays line up by index, so idstrings[0] is the IMEI and is passed as
					// the _imei argument.
					return new PlatformReturnType(types[i], idstrings[0], idstrings[1]);
				}
			}
			// A round in which both ids return a non-SUCCESS code costs one retry.
			retries--;
			TelephonyServer.getLog().logMessage(
					"TILStarterThread::determinePlatform(): getting platform type failed - retries left: " + retries);
		}

		TelephonyServer
				.getLog()
				.logMessage(
						"TILStarterThread::determinePlatform(): getting platform type failed - giving up and returning Unknown type");
		return new PlatformReturnType(PlatformTelephonyProfile.NetworkType.Unknown, null, null);
	}

	/**
	 * Waits one second, then returns whether ipcInit succeeded.
	 */
	private boolean phase1()
	{
		boolean result = false;

		TelephonyServer.getLog().logMessage(
				"TILStarter::run(): *PHASE 1 (START)* - Completed ipc shutdown. Waiting for things to settle...");

		TelephonyServer.getLog().logMessage(
				"TILStarter::run(): *PHASE 1* - Completed ipc shutdown. Waiting for things to settle...");
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException iex)
		{
		}

		TelephonyServer.getLog().logMessage("TILStarter::run(): *PHASE 1* - Attempting ipc init...");
		result = TelephonyServer.getIpcInstance().ipcInit();
		TelephonyServer.getLog().logMessage("TILStarter::run(): *PHASE 1 (END)* - ipc init complete , result = " + result);

		return result;
	}

	/**
	 * Calls resetRadio only when activateTil returns 0. A return of -1 is an error, and any other
	 * code returns true without a radio reset.
	 */
	private boolean phase2()
	{
		TelephonyServer.getLog().logMessage("TILStarter::run(): *PHASE 2 (START)* - Activating TIL...");
		phase2code = LowLevelTILRuntimeManagement.activateTil();
		if (phase2code == 0)
		{
			phase2code = LowLevelTILRuntimeManagement.resetRadio();
			if (phase2code == 0)
			{
				TelephonyServer.getLog().logMessage(Level.SEVERE,
						"TILStarter::run(): *PHASE 2* - Reset radio error!");

				try
				{
					// Pauses one second before reporting this failure back to run.
					Thread.sleep(1000);
				}
				catch (InterruptedException iex)
				{
				}

				TelephonyServer.getLog().logMessage("TILStarter::run(): *PHASE 2 (END)* error return");
				return false;
			}
		}
		else if (phase2code == -1)
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE,
					"TILStarter::run(): *PHASE 2* - Activate TIL error!");

			TelephonyServer.getLog().logMessage("TILStarter::run(): *PHASE 2 (END)* error return");
			return false;
		}
		TelephonyServer.getLog().logMessage("TILStarter::run(): *PHASE 2 (END)* successful return");
		return true;
	}

}
