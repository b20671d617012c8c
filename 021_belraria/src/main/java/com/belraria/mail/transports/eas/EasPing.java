package com.belraria.mail.transports.eas;

import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasParser;
import com.belraria.mail.eas.WbxmlParser;
import com.belraria.mail.exceptions.SyncFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One Ping (long poll) over the account's collections. Reply status 2 lists the collections that
 * changed, 5 means the heartbeat was out of the server's range (HeartbeatInterval then gives the
 * allowed value), 7 means the folder list changed.
 */
public class EasPing {
	private static final int PAGE_PING = 13;

	private final List<EasCollection> collections = new ArrayList<EasCollection>();
	private int heartBeatInterval;
	private int status = 0;
	private final List<String> changed = new ArrayList<String>();

	public EasPing(EasCollection inbox, EasCollection contacts, EasCollection calendar, EasCollection tasks,
			int heartBeatInterval) {
		// Collections that are null or have no server id yet are left out of the ping.
		for (EasCollection c : new EasCollection[] { inbox, contacts, calendar, tasks }) {
			if (c != null && c.getServerId() != null)
				collections.add(c);
		}
		this.heartBeatInterval = heartBeatInterval;
	}

	public byte[] getCommand() throws IOException {
		EasRequest request = new EasRequest(PAGE_PING);
		request.start("Ping");
		request.text("HeartbeatInterval", Integer.toString(heartBeatInterval));
		request.start("Folders");
		for (EasCollection c : collections) {
			request.start("Folder");
			request.text("Id", c.getServerId());
			request.text("Class", c.getCollectionName());
			request.end("Folder");
		}
		request.end("Folders");
		request.end("Ping");
		return request.toByteArray();
	}

	/**
	 * Reads the reply and returns the server ids of the collections that changed. A status other
	 * than 1 (no change), 2, 5 or 7 is a failed ping.
	 */
	public List<String> processServerResponse(InputStream in) throws IOException, XmlPullParserException, SyncFailedException {
		WbxmlParser p = new WbxmlParser();
		EasParserUtilities.initParser(p);
		p.setInput(in, null);
		int ev = p.getEventType();
		do {
			if (ev == XmlPullParser.START_TAG) {
				String name = p.getName();
				if (name.equals("Status")) {
					// A non-numeric value keeps the earlier one, so a reply without a valid Status
					// leaves 0 and fails below.
					status = parse(EasParser.getTagValue(p, name), status);
				} else if (name.equals("HeartbeatInterval")) {
					// After status 5 this replaces the heartbeat that was sent with the server's
					// value.
					heartBeatInterval = parse(EasParser.getTagValue(p, name), heartBeatInterval);
				} else if (name.equals("Folder")) {
					// In the reply, Folder carries the server id of a changed collection.
					String id = EasParser.getTagValue(p, name);
					if (id != null && id.length() > 0)
						changed.add(id);
				}
			}
			ev = p.next();
		} while (ev != XmlPullParser.END_DOCUMENT);
		// 0 here means no Status was read.
		if (status != 1 && status != 2 && status != 5 && status != 7)
			throw new SyncFailedException("Ping failed with status " + status);
		return changed;
	}

	private static int parse(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The heartbeat in seconds: the one sent, or the server's limit after status 5. */
	public int getMaxHeartBeatInterval() {
		return heartBeatInterval;
	}

	public boolean isHeartBeatInvalid() {
		return status == 5;
	}

	public boolean isFolderListChanged() {
		return status == 7;
	}
}
