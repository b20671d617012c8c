package com.belraria.pimsync.transports;

import com.belraria.pimsync.data.WebDavSyncStatus;
import com.belraria.pimsync.services.YahooCalendarSyncService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the device's events of one calendar (path, etag, id) with the server's (path, etag) and
 * sorts them into the six lists the calendar engine works through:
 * <ul>
 * <li>a device event with no server path was made on the device: add to server;</li>
 * <li>a server event the device lacks: remove from server if the device deleted it, else add to device;</li>
 * <li>same path, other etag: the server changed it; the server copy wins, even over a device edit;</li>
 * <li>same path and etag, edited on the device: update server;</li>
 * <li>a device event with a server path the server no longer lists: remove from device.</li>
 * </ul>
 */
public class CalDavSyncEngine {
	private final List<WebDavSyncStatus> addToDevice = new ArrayList<WebDavSyncStatus>();
	private final List<WebDavSyncStatus> updateDevice = new ArrayList<WebDavSyncStatus>();
	private final List<WebDavSyncStatus> removeFromDevice = new ArrayList<WebDavSyncStatus>();
	private final List<WebDavSyncStatus> addToServer = new ArrayList<WebDavSyncStatus>();
	private final List<WebDavSyncStatus> updateServer = new ArrayList<WebDavSyncStatus>();
	private final List<WebDavSyncStatus> removeFromServer = new ArrayList<WebDavSyncStatus>();

	public CalDavSyncEngine(YahooCalendarSyncService service, List<WebDavSyncStatus> deviceStatus, List<WebDavSyncStatus> serverStatus) {
		Map<String, WebDavSyncStatus> server = new HashMap<String, WebDavSyncStatus>();
		for (WebDavSyncStatus s : serverStatus) {
			server.put(s.getWebDavPath(), s);
		}
		Map<String, WebDavSyncStatus> device = new HashMap<String, WebDavSyncStatus>();
		for (WebDavSyncStatus d : deviceStatus) {
			String path = d.getWebDavPath();
			// An event with no server path never enters the device map, so no server event can
			// match it in the second pass.
			if (path == null || path.length() == 0) {
				addToServer.add(d);
				continue;
			}
			device.put(path, d);
			WebDavSyncStatus s = server.get(path);
			if (s == null) {
				removeFromDevice.add(d);
			} else if (!s.getEtag().equals(d.getEtag())) {
				updateDevice.add(s);
			} else if (service.wasModifiedOnDevice(d.getId())) {
				updateServer.add(d);
			}
		}
		// This pass covers only server paths that no device event holds.
		for (WebDavSyncStatus s : serverStatus) {
			if (device.containsKey(s.getWebDavPath())) {
				continue;
			}
			// A path deleted on the device is removed from the server rather than restored.
			if (service.wasDeletedOnDevice(s.getWebDavPath())) {
				removeFromServer.add(s);
			} else {
				addToDevice.add(s);
			}
		}
	}

	public List<WebDavSyncStatus> getAddToDevice() {
		return addToDevice;
	}

	public List<WebDavSyncStatus> getUpdateDevice() {
		return updateDevice;
	}

	public List<WebDavSyncStatus> getRemoveFromDevice() {
		return removeFromDevice;
	}

	public List<WebDavSyncStatus> getAddToServer() {
		return addToServer;
	}

	public List<WebDavSyncStatus> getUpdateServer() {
		return updateServer;
	}

	public List<WebDavSyncStatus> getRemoveFromServer() {
		return removeFromServer;
	}
}
