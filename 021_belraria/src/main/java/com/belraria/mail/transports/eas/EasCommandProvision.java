/*
 * Builds the two Provision requests and reads their replies into fields that persist across calls.
 * The order is getCommand, processResponse, getAcknowledgementCommand, processResponse, then
 * checkSuccess. The key and the wipe flag read from the first reply shape the acknowledgement.
 * Settings found in the policy document accumulate in one SecurityPolicy, and each later Status or
 * PolicyKey overwrites the earlier one.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.SecurityPolicy;
import com.belraria.mail.eas.EasParser;
import com.belraria.mail.eas.WbxmlParser;
import com.belraria.mail.exceptions.SyncProvisionException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Provision exchange: the first request asks for the policy, the reply carries the policy
 * (EASProvisionDoc) and a temporary key; the acknowledgement returns that key with status 1 and
 * the reply to it gives the final policy key. A RemoteWipe element in a reply asks for a device
 * wipe. policyData (the account's address) names the policy group on the device.
 */
public class EasCommandProvision {
	/**
	 * WBXML code page of the Provision tags, loaded after the common tables.
	 */
	private static final int PAGE_PROVISION = 14;

	private final String policyData;
	private final double protocolVersion;
	private String policyKey;
	private int status = 0;
	/**
	 * Starts at 1, so a reply with no Status inside a Policy is judged by its top-level status
	 * alone.
	 */
	private int policyStatus = 1;
	private boolean remoteWipe = false;
	private final SecurityPolicy policy;

	public EasCommandProvision(String policyData, double protocolVersion) {
		this.policyData = policyData;
		this.protocolVersion = protocolVersion;
		this.policy = new SecurityPolicy(policyData);
	}

	private String getPolicyType() {
		// Protocol 12.0 and later asks for the WBXML document; for example, version 2.5 gets the
		// XML type.
		return protocolVersion >= 12.0 ? "MS-EAS-Provisioning-WBXML" : "MS-WAP-Provisioning-XML";
	}

	public byte[] getCommand() throws IOException {
		EasRequest request = new EasRequest(PAGE_PROVISION);
		request.start("Provision").start("Policies").start("Policy");
		request.text("PolicyType", getPolicyType());
		request.end("Policy").end("Policies").end("Provision");
		return request.toByteArray();
	}

	public byte[] getAcknowledgementCommand() throws IOException {
		EasRequest request = new EasRequest(PAGE_PROVISION);
		request.start("Provision");
		// After a reply that carried RemoteWipe, the acknowledgement confirms the wipe instead of
		// the policy.
		if (remoteWipe) {
			request.start("RemoteWipe").text("Status", "1").end("RemoteWipe");
		} else {
			request.start("Policies").start("Policy");
			request.text("PolicyType", getPolicyType());
			// The key from the last reply processed, which after the first reply is the temporary
			// key.
			request.text("PolicyKey", policyKey);
			request.text("Status", "1");
			request.end("Policy").end("Policies");
		}
		request.end("Provision");
		return request.toByteArray();
	}

	public void processResponse(InputStream in) throws IOException, XmlPullParserException {
		WbxmlParser p = new WbxmlParser();
		EasParserUtilities.initParser(p);
		p.setInput(in, null);
		// These flags track which element is open, so that a Status or a setting is routed by
		// where it sits.
		boolean inPolicy = false;
		boolean inDoc = false;
		int ev = p.getEventType();
		do {
			if (ev == XmlPullParser.START_TAG) {
				String name = p.getName();
				if (name.equals("Policy")) {
					inPolicy = true;
				} else if (name.equals("EASProvisionDoc")) {
					inDoc = true;
				} else if (name.equals("RemoteWipe")) {
					remoteWipe = true;
				} else if (name.equals("PolicyKey")) {
					// Each PolicyKey overwrites the last, so after the second reply this holds the
					// final key.
					policyKey = EasParser.getTagValue(p, name);
				} else if (name.equals("Status")) {
					// A missing or non-numeric value becomes 0, which checkSuccess rejects.
					int value = toInt(EasParser.getTagValue(p, name));
					if (inPolicy)
						policyStatus = value;
					else
						status = value;
				} else if (inDoc && !name.equals("Data")) {
					String value = EasParser.getTagValue(p, name);
					if (value != null)
						policy.put(name, value);
				}
			} else if (ev == XmlPullParser.END_TAG) {
				String name = p.getName();
				if (name.equals("Policy"))
					inPolicy = false;
				else if (name.equals("EASProvisionDoc"))
					inDoc = false;
			}
			ev = p.next();
		} while (ev != XmlPullParser.END_DOCUMENT);
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public SecurityPolicy getPolicy() {
		return policy;
	}

	public String getPolicyKey() {
		return policyKey;
	}

	public boolean isRemoteWipe() {
		return remoteWipe;
	}

	/** Status 1 of the reply and of its policy is success. */
	public void checkSuccess() throws SyncProvisionException {
		if (status != 1 || policyStatus != 1)
			throw new SyncProvisionException("provisioning failed, status " + status + ", policy status " + policyStatus);
	}
}
