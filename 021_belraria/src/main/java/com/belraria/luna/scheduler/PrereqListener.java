/*
 * Keeps a Prereq bitmask of device state for the scheduler. The constructor registers a category
 * and opens three subscriptions through the scheduler: two to storage-mode signals and one to
 * connection status. Handlers turn each reply into a set or reset of one flag, and every change
 * sends the whole mask to scheduler.updatePrereqStatus. Paired flags (PHONE_ON/OFF, MSM_ON/OFF)
 * stay mutually exclusive, and DATA_CONNECTED follows whether any link bit is set.
 */
package com.belraria.luna.scheduler;

import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PrereqListener {

	protected static final String LunabusURI_signalMatch = "palm://com.belraria.bus/signal/addmatch";
	protected MessageReceipt subscriptionStorageEntryStatus = null;
	protected MessageReceipt subscriptionStorageExitStatus = null;
	protected MessageReceipt subscriptionConnectMgrStatus = null;
	protected static final String CATEGORY_PREREQ  = "/prereqListener";
	/**
	 * Starting mask is 0x80|0x08 = 0x88, with no data bits, until replies change it.
	 */
	protected static final int DEFAULT_STATUS = Prereq.MSM_OFF | Prereq.PHONE_OFF;
	
	private SchedulerService scheduler = null;
	private int prereqStatus = DEFAULT_STATUS;
	
	PrereqListener(SchedulerService scheduler)
	{
		this.scheduler = scheduler;
		scheduler.registerCategory(CATEGORY_PREREQ, this);
		// Each sendMessage call passes CATEGORY_PREREQ and the name of a handler method of this
		// class; the returned receipts are kept in the fields.
		subscriptionStorageEntryStatus = scheduler.sendMessage(LunabusURI_signalMatch, "{\"category\": \"/storaged\", \"method\": \"MSMProgress\", \"subscribe\":true}", CATEGORY_PREREQ, "storageModeEntryResponse");
		subscriptionStorageExitStatus = scheduler.sendMessage(LunabusURI_signalMatch, "{\"category\": \"/storaged\", \"method\": \"MSMEntry\", \"subscribe\":true}", CATEGORY_PREREQ, "storageModeExitResponse");
		subscriptionConnectMgrStatus = scheduler.sendMessage("palm://com.belraria.connectionmanager/getstatus", "{\"subscribe\":true}", CATEGORY_PREREQ, "connectMgrStatus");
	}
	
	/**
	 * Both link bits are rewritten on every status reply. A missing "wifi" or "wan" object counts
	 * as disconnected and clears its bit. The VPN bit is never set here.
	 */
	void connectMgrStatus(ServiceMessage message) throws JSONException
	{
		JSONObject json = message.getJSONPayload();
		setDataConnected(json.optJSONObject("wifi"), Prereq.DATA_CONNECTED_WIFI);
		setDataConnected(json.optJSONObject("wan"), Prereq.DATA_CONNECTED_WAN);
	}
	
	private void setDataConnected(JSONObject link, int prereq)
	{
		// Only an exact "connected" state sets the bit; any other string, or no state, resets it.
		if (link != null && "connected".equals(link.optString("state")))
		{
			setPrereqStatusValue(prereq);
		}
		else
		{
			resetPrereqStatusValue(prereq);
		}
	}
	
	public void storageModeEntryResponse(ServiceMessage msg)
	{
		if ((msg instanceof ServiceMessage) == false)
		{
			SchedulerService.LOGGER.warning("PrereqListener::storageModeEntryResponse(): not a servicemessage");
			return;
		}
		if (msg == null)
		{
			SchedulerService.LOGGER.warning("PrereqListener::storageModeEntryResponse(): null message");
			return;
		}
		JSONObject json = null;
		String msmStage = null;
		try {
			json = msg.getJSONPayload();
			if (json == null)
			{
				SchedulerService.LOGGER.warning("PrereqListener::storageModeEntryResponse(): null json");
				return;
			}
			// getString throws when "stage" is absent, so the catch below returns without logging.
			msmStage = json.getString("stage");
		} catch (JSONException jex)
		{
			return;
		}
		
		if (msmStage == null)
		{
			SchedulerService.LOGGER.warning("PrereqListener::storageModeEntryResponse(): no stage");
			return;
		}
		
		// "attempting" sets MSM_ON and clears MSM_OFF; "failed" reverts to MSM_OFF; any other
		// stage leaves the mask alone.
		if (msmStage.equals("attempting"))
		{
			setPrereqStatusValue(Prereq.MSM_ON);
		}
		else if (msmStage.equals("failed"))
		{
			resetPrereqStatusValue(Prereq.MSM_ON);
		}
	}
	
	public void storageModeExitResponse(ServiceMessage msg)
	{
		if ((msg instanceof ServiceMessage) == false)
		{
			SchedulerService.LOGGER.warning("PrereqListener::storageModeExitResponse(): not a servicemessage");
			return;
		}
		if (msg == null)
		{
			SchedulerService.LOGGER.warning("PrereqListener::storageModeExitResponse(): null message");
			return;
		}
		JSONObject json = null;
		String msmMode = null;
		try {
			json = msg.getJSONPayload();
			if (json == null)
			{
				SchedulerService.LOGGER.warning("PrereqListener::storageModeExitResponse(): null json");
				return;
			}
			// A missing "new-mode" key throws here and the handler returns quietly.
			msmMode = json.getString("new-mode");
		} catch (JSONException jex)
		{
			return;
		}
		
		if (msmMode == null)
		{
			SchedulerService.LOGGER.warning("PrereqListener::storageModeExitResponse(): no mode key");
			return;
		}
		
		// Only the "phone" mode changes the mask, setting MSM_OFF and clearing MSM_ON.
		if (msmMode.equals("phone"))
		{
			setPrereqStatusValue(Prereq.MSM_OFF);
		}
	}
	
	public int getCurrentPrereqStatus()
	{
		return prereqStatus;
	}
	
	private void setPrereqStatusValue(int prereq)
	{
		// Example from 0x88: WIFI gives 0x88|0x01|0x20 = 0xA9. MSM_ON gives 0x188, then clearing
		// 0x80 leaves 0x108.
		switch (prereq)
		{
			case Prereq.DATA_CONNECTED_WIFI:
			case Prereq.DATA_CONNECTED_WAN:
			case Prereq.DATA_CONNECTED_VPN:
				prereqStatus |= prereq;
				prereqStatus |= Prereq.DATA_CONNECTED;
				break;
			case Prereq.PHONE_OFF:
				prereqStatus |= Prereq.PHONE_OFF;
				prereqStatus &= ~Prereq.PHONE_ON;
				break;
			case Prereq.PHONE_ON:
				prereqStatus |= Prereq.PHONE_ON;
				prereqStatus &= ~Prereq.PHONE_OFF;
				break;
			case Prereq.MSM_ON:
				prereqStatus |= Prereq.MSM_ON;
				prereqStatus &= ~Prereq.MSM_OFF;
				break;
			case Prereq.MSM_OFF:
				prereqStatus |= Prereq.MSM_OFF;
				prereqStatus &= ~Prereq.MSM_ON;
				break;
			default:
				prereqStatus |= prereq;
				break;
		}
		// The mask is pushed even when these steps left it unchanged.
		scheduler.updatePrereqStatus(prereqStatus);
	}
	
	private void resetPrereqStatusValue(int prereq)
	{
		// Resetting one half of a pair sets its partner instead of leaving both clear.
		switch (prereq)
		{
			case Prereq.DATA_CONNECTED_WIFI:
			case Prereq.DATA_CONNECTED_WAN:
			case Prereq.DATA_CONNECTED_VPN:
				prereqStatus &= ~prereq;
				// DATA_CONNECTED drops only when no link bit remains. Example: 0xA9 minus WIFI is
				// 0xA8, no link bits are left, so it becomes 0x88. If WAN were still set,
				// DATA_CONNECTED would stay.
				if ((prereqStatus & (Prereq.DATA_CONNECTED_WIFI | Prereq.DATA_CONNECTED_WAN | Prereq.DATA_CONNECTED_VPN)) == 0)
				{
					prereqStatus &= ~Prereq.DATA_CONNECTED;
				}
				break;
			case Prereq.PHONE_OFF:
				prereqStatus &= ~Prereq.PHONE_OFF;
				prereqStatus |= Prereq.PHONE_ON;
				break;
			case Prereq.PHONE_ON:
				prereqStatus &= ~Prereq.PHONE_ON;
				prereqStatus |= Prereq.PHONE_OFF;
				break;
			case Prereq.MSM_ON:
				prereqStatus &= ~Prereq.MSM_ON;
				prereqStatus |= Prereq.MSM_OFF;
				break;
			case Prereq.MSM_OFF:
				prereqStatus &= ~Prereq.MSM_OFF;
				prereqStatus |= Prereq.MSM_ON;
				break;
			default:
				// Unlisted flags, such as POWER_CHARGING, are just cleared with no partner bit.
				prereqStatus &= ~prereq;
				break;
		}
		scheduler.updatePrereqStatus(prereqStatus);
	}

	
}
