/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) sync manager, which no
 * registry serves. It runs the two sync modes the backup code uses against the backup server
 * stand-in (stubs.backup.BackupServer) over plain HTTP, not SyncML:
 *   "one-way-client" (alert 202): the source's items are sent to the server, in messages of up
 *       to max-msg-size bytes; the server keeps them when the session ends;
 *   "refresh" (alert 205): the server's items for this account and device are received one by
 *       one and handed to the source.
 * Settings: <spdm.dir.base>/spds/syncml.properties (max-msg-size) overlaid with the properties
 * given to getSyncManager (syncml-url, username, password, device-id, max-msg-size); sources:
 * <spdm.dir.base>/spds/sources/*.properties (sourceURI, sourceClass, sync, name, type, syncModes).
 * Requests: POST <syncml-url>?op=begin|put|end|get&uri=U&session=S[&mode=M][&index=I], basic auth
 * username:password, header X-Device-Id. A put body holds items, each a header line
 * "<state> <key> <TYPE> <length>\n" (key and TYPE in URL-safe Base64) followed by its bytes.
 * A broken or suspended sync can be resumed from where it stopped (SyncState).
 */
package com.funambol.syncclient.spds;

import com.funambol.syncclient.spdm.DMException;
import com.funambol.syncclient.spds.engine.SyncItem;
import com.funambol.syncclient.spds.engine.SyncItemKey;
import com.funambol.syncclient.spds.engine.SyncItemProperty;
import com.funambol.syncclient.spds.engine.SyncSource;
import com.funambol.syncclient.spds.event.SyncTransportEvent;
import com.funambol.syncclient.spds.event.SyncTransportListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncManager {

	public static final int ONE_WAY_FROM_CLIENT = 202;
	public static final int REFRESH_FROM_SERVER = 205;

	/** Set by disconnect, cleared by connectionRestored: a broken transfer is then not retried. */
	private static volatile boolean disconnected = false;

	private final Properties config;
	private final SyncInfo syncInfo;
	private final Map<String, SyncSource> sources = new HashMap<String, SyncSource>();
	private final List<SyncTransportListener> listeners = new CopyOnWriteArrayList<SyncTransportListener>();
	private volatile boolean stopRequested = false;

	private SyncManager(Properties config, SyncInfo syncInfo) {
		this.config = config;
		this.syncInfo = syncInfo;
	}

	/**
	 * Reads the settings under the folder named by the system property spdm.dir.base (or dir)
	 * and makes the sources they name.
	 */
	public static SyncManager getSyncManager(String dir, Properties dynamicProps, SyncInfo info) throws DMException {
		File base = new File(System.getProperty("spdm.dir.base", dir));
		Properties config = new Properties();
		load(config, new File(base, "spds/syncml.properties"));
		config.putAll(dynamicProps);
		SyncManager m = new SyncManager(config, info);
		File[] files = new File(base, "spds/sources").listFiles((d, name) -> name.endsWith(".properties"));
		if (files != null) {
			for (File f : files) {
				Properties p = new Properties();
				load(p, f);
				try {
					SyncSource s = (SyncSource) Class.forName(p.getProperty("sourceClass")).getDeclaredConstructor().newInstance();
					s.setSourceClass(p.getProperty("sourceClass"));
					s.setName(p.getProperty("name"));
					s.setType(p.getProperty("type"));
					s.setSourceURI(p.getProperty("sourceURI"));
					s.setSyncModes(p.getProperty("syncModes"));
					s.setSync(p.getProperty("sync"));
					m.sources.put(s.getSourceURI(), s);
				} catch (Exception e) {
					throw new DMException("Cannot create the sync source of " + f, e);
				}
			}
		}
		return m;
	}

	private static void load(Properties p, File f) throws DMException {
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new DMException("Cannot read " + f, e);
		}
	}

	public void addSyncTransportListener(SyncTransportListener l) {
		listeners.add(l);
	}

	public void removeSyncTransportListener(SyncTransportListener l) {
		listeners.remove(l);
	}

	/** Starts a new sync of the source: any unfinished one is dropped. */
	public void sync(String uri) throws SyncException {
		SyncSource source = source(uri);
		int mode = mode(source);
		SyncState.Session s = new SyncState.Session();
		s.mode = mode;
		s.id = begin(uri, mode, null);
		SyncState.put(uri, s);
		run(uri, source, s, false);
	}

	/** Continues the unfinished sync of the source. */
	public void resume(String uri) throws SyncException {
		SyncSource source = source(uri);
		SyncState.Session s = SyncState.get(uri);
		if (s == null) {
			throw new SyncException("Cannot resume as some data chunks got lost");
		}
		begin(uri, s.mode, s.id);
		run(uri, source, s, true);
	}

	/** True while the source has a sync that was started and has not ended. */
	public boolean isResumable(String uri) {
		return SyncState.get(uri) != null;
	}

	/** Stops the sync, running or not yet started, after the message in transfer; it can be resumed. */
	public void suspend() {
		stopRequested = true;
	}

	/** Stops the running sync after the message in transfer; it can be resumed. */
	public void abort() {
		stopRequested = true;
	}

	/** Breaks the transfer off now (connection lost). */
	public void disconnect(String uri) {
		disconnected = true;
		BaseSyncMLClient.disconnect();
	}

	public static void connectionRestored() {
		disconnected = false;
	}

	private SyncSource source(String uri) throws SyncException {
		SyncSource s = sources.get(uri);
		if (s == null) {
			throw new SyncException("Failed: no sync source for " + uri);
		}
		return s;
	}

	private static int mode(SyncSource s) throws SyncException {
		if ("one-way-client".equals(s.getSync())) {
			return ONE_WAY_FROM_CLIENT;
		}
		if ("refresh".equals(s.getSync())) {
			return REFRESH_FROM_SERVER;
		}
		throw new SyncException("Failed: sync mode " + s.getSync() + " is not supported");
	}

	private void run(String uri, SyncSource source, SyncState.Session s, boolean resume) throws SyncException {
		boolean done = s.mode == ONE_WAY_FROM_CLIENT ? send(uri, source, s, resume) : receive(uri, source, s, resume);
		if (done) {
			request("end", uri, s.id, "", null);
			source.commitSync();
			source.endSync();
			SyncState.put(uri, null);
			new SyncState(uri, "").clearStateInfo();
			syncInfo.saveLastSyncTime(uri, System.currentTimeMillis());
		}
	}

	private Principal principal() {
		final String user = config.getProperty("username");
		return () -> user;
	}

	/** Sends the source's items not yet taken by the server; false when stopped before the end. */
	private boolean send(String uri, SyncSource source, SyncState.Session s, boolean resume) throws SyncException {
		source.beginSync(s.mode, resume);
		List<SyncItem> items = new ArrayList<SyncItem>();
		long last = syncInfo.loadLastSyncTime(uri);
		if (last == 0) {
			Collections.addAll(items, source.getAllSyncItems(principal()));
		} else {
			Date since = new Date(last);
			Collections.addAll(items, source.getNewSyncItems(principal(), since));
			Collections.addAll(items, source.getUpdatedSyncItems(principal(), since));
			Collections.addAll(items, source.getDeletedSyncItems(principal(), since));
		}
		items.removeIf(i -> i == null || s.sent.contains(i.getKey().getKeyAsString()));
		long size = 0;
		for (SyncItem i : items) {
			size += size(i);
		}
		final long total = size;
		fire(l -> l.sizeCalculated(new SyncTransportEvent(null, String.valueOf(total))));
		long max = Long.parseLong(config.getProperty("max-msg-size", "100000"));
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		List<String> keys = new ArrayList<String>();
		for (int n = 0; n <= items.size(); n++) {
			if (n < items.size()) {
				SyncItem i = items.get(n);
				byte[] content = content(i);
				String type = String.valueOf(i.getPropertyValue("TYPE"));
				String head = i.getState() + " " + b64(i.getKey().getKeyAsString()) + " " + b64(type) + " " + content.length + "\n";
				message.writeBytes(head.getBytes(StandardCharsets.UTF_8));
				message.writeBytes(content);
				keys.add(i.getKey().getKeyAsString());
			}
			if (message.size() > 0 && (n == items.size() || message.size() >= max)) {
				if (stopRequested) {
					return false;
				}
				final int bytes = message.size();
				fire(l -> l.sendDataBegin(new SyncTransportEvent(Integer.valueOf(bytes), null)));
				request("put", uri, s.id, "", message.toByteArray());
				s.sent.addAll(keys);
				fire(l -> l.sendDataEnd(new SyncTransportEvent(Integer.valueOf(bytes), null)));
				message.reset();
				keys.clear();
			}
		}
		return true;
	}

	/** Receives the server's items not yet received; false when stopped before the end. */
	private boolean receive(String uri, SyncSource source, SyncState.Session s, boolean resume) throws SyncException {
		source.beginSync(s.mode, resume);
		while (true) {
			if (stopRequested) {
				return false;
			}
			fire(l -> l.receiveDataBegin(new SyncTransportEvent(null, null)));
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			byte[] content = request("get", uri, s.id, "&index=" + s.received, null, headers);
			if (headers.get("X-Key") == null) {
				return true;
			}
			fire(l -> l.dataReceived(new SyncTransportEvent(Integer.valueOf(content.length), null)));
			fire(l -> l.receiveDataEnd(new SyncTransportEvent(Integer.valueOf(content.length), null)));
			ReceivedItem item = new ReceivedItem(unb64(headers.get("X-Key")));
			item.setProperty(new SyncItemProperty("TYPE", unb64(headers.get("X-Type"))));
			item.setProperty(new SyncItemProperty("FORMAT", "base64"));
			item.setProperty(new SyncItemProperty("BINARY_CONTENT", content));
			source.setSyncItem(principal(), item);
			s.received++;
		}
	}

	private static long size(SyncItem i) {
		if (i.retrievedFromFile()) {
			return new File(path(i)).length();
		}
		Object c = i.getPropertyValue("BINARY_CONTENT");
		return c instanceof byte[] ? ((byte[]) c).length : 0;
	}

	private static byte[] content(SyncItem i) throws SyncException {
		if (i.retrievedFromFile()) {
			try {
				return Files.readAllBytes(new File(path(i)).toPath());
			} catch (IOException e) {
				throw new SyncException("Failed to read " + path(i), e);
			}
		}
		Object c = i.getPropertyValue("BINARY_CONTENT");
		return c instanceof byte[] ? (byte[]) c : new byte[0];
	}

	private static String path(SyncItem i) {
		String p = String.valueOf(i.getPropertyValue("FILE_LOCATION"));
		return p.startsWith("file://") ? p.substring(7) : p;
	}

	private static String b64(String s) {
		return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String unb64(String s) {
		return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
	}

	/** Opens the session on the server (resumes it when id is given); returns its id. */
	private String begin(String uri, int mode, String id) throws SyncException {
		byte[] answer = request("begin", uri, id, "&mode=" + mode, null);
		return new String(answer, StandardCharsets.UTF_8).trim();
	}

	private byte[] request(String op, String uri, String session, String extra, byte[] body) throws SyncException {
		return request(op, uri, session, extra, body, new HashMap<String, String>());
	}

	private byte[] request(String op, String uri, String session, String extra, byte[] body, Map<String, String> headers)
			throws SyncException {
		String url = config.getProperty("syncml-url");
		if (url == null) {
			throw new SyncException("Failed to communicate with server");
		}
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "op=" + op + "&uri="
					+ URLEncoder.encode(uri, "UTF-8") + (session == null ? "" : "&session=" + session) + extra).openConnection();
			BaseSyncMLClient.setConnection(c);
			String auth = config.getProperty("username", "") + ":" + config.getProperty("password", "");
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			c.setRequestProperty("X-Device-Id", config.getProperty("device-id", ""));
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				if (body != null) {
					out.write(body);
				}
			}
			int code = c.getResponseCode();
			if (code == 401) {
				throw new AuthenticationException("Invalid authentication credentials");
			}
			if (code == 410) {
				new SyncState(uri, "").clearStateInfo();
				throw new SyncException("Cannot resume as some data chunks got lost");
			}
			if (code != 200) {
				throw new SyncException("Failed: the server answered " + code);
			}
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				if (h.getKey() != null) {
					headers.put(h.getKey(), h.getValue().get(0));
				}
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (ConnectException e) {
			throw new SyncException("Failed to communicate with server", e);
		} catch (IOException e) {
			if ("begin".equals(op) && !disconnected) {
				throw new SyncException("Failed to communicate with server", e);
			}
			throw new SyncException("Silent Retry - " + e.getMessage(), e);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private interface Event {
		void to(SyncTransportListener l);
	}

	private void fire(Event e) {
		for (SyncTransportListener l : listeners) {
			e.to(l);
		}
	}

	/** An item received from the server. */
	private static final class ReceivedItem implements SyncItem {

		private final SyncItemKey key;
		private final Hashtable<String, SyncItemProperty> properties = new Hashtable<String, SyncItemProperty>();

		ReceivedItem(String key) {
			this.key = new SyncItemKey(key);
		}

		public SyncItemKey getKey() {
			return key;
		}

		public char getState() {
			return 'N';
		}

		public SyncItemProperty getProperty(String name) {
			return properties.get(name);
		}

		public Object getPropertyValue(String name) {
			SyncItemProperty p = properties.get(name);
			return p == null ? null : p.getValue();
		}

		public void setProperty(SyncItemProperty property) {
			properties.put(property.getName(), property);
		}

		public boolean retrievedFromFile() {
			return false;
		}
	}
}
