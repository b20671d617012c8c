/*
 * Helpers for reading and writing WBXML in EAS exchanges. Every parser made here first gets its
 * code-page tag tables from initParser so that tag codes resolve to names; serializers get a
 * smaller set from initSerializer. decodeSyncResponse walks a Sync reply, hands Commands sections
 * to parseCommands and Responses to the collection, and gathers the next sync key and the
 * more-available flag into an EasSyncResponse. The other methods build request bodies, dump a
 * WBXML stream for debugging, or flatten a reply into a tag-to-text map.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.MailLogger;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.eas.EASWbxml;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasParser;
import com.belraria.mail.eas.WbxmlParser;
import com.belraria.mail.eas.WbxmlSerializer;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class EasParserUtilities {
	private static final MailLogger logger = MailLogger.getLogger();

	/**
	 * Parse response from server, store all key/value pairs in supplied hash table.
	 * 
	 * @param inputStream
	 * @param map
	 */
	public static void findValues(InputStream inputStream, HashMap<String, String> map) 
	{
		// A new parser is made for each call and gets its tag tables before any event is read.
		WbxmlParser xpp = new WbxmlParser();
		EasParserUtilities.initParser(xpp);

		try 
		{
			xpp.setInput(inputStream, null);
			int eventType = xpp.getEventType();
			// thisTag holds the most recent start tag name. Each text event is stored under it, so
			// <Status>1</Status> gives Status -> "1". A later text for the same tag name replaces
			// the earlier value in the map.
			String thisTag = null;

			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// Ignore
				} else if (eventType == XmlPullParser.START_TAG) {
					thisTag = xpp.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					// Ignore
				} else if (eventType == XmlPullParser.TEXT) {
					if (thisTag != null)
						map.put(thisTag, xpp.getText());
				}
				eventType = xpp.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Wraps the byte array in a stream so a request body can be dumped with the same code as a
	 * server reply.
	 */
	public static void debugDecode(byte[] command, String why,
			StringBuffer buffer) {
		debugDecode(new ByteArrayInputStream(command), why, buffer);
	}

	public static void debugDecode(InputStream inputStream, String why,
			StringBuffer buffer) {
		WbxmlParser xpp = new WbxmlParser();
		initParser(xpp);

		try {
			xpp.setInput(inputStream, null);
			debugDecode(xpp, why, buffer);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a null buffer, each tag and text item goes to standard error between start and end
	 * lines. Otherwise each item is appended to the buffer on its own line and nothing is printed.
	 * Dumping starts from the parser's current event, so a parser that is already partway through
	 * the document shows only the rest.
	 */
	public static void debugDecode(WbxmlParser xpp, String why,
			StringBuffer buffer) {
		try {
			int event = xpp.getEventType();
			do {
				if (event == XmlPullParser.START_DOCUMENT) {
					if (buffer == null)
						System.err.println("debugDecode: " + why);
				} else if (event == XmlPullParser.START_TAG) {
					String x = "<" + xpp.getName() + ">";
					if (buffer != null)
						buffer.append(x).append("\n");
					else
						System.err.println(x);
				} else if (event == XmlPullParser.END_TAG) {
					String x = "</" + xpp.getName() + ">";
					if (buffer != null)
						buffer.append(x).append("\n");
					else
						System.err.println(x);
				} else if (event == XmlPullParser.TEXT) {
					String x = xpp.getText();
					if (buffer != null)
						buffer.append(x).append("\n");
					else
						System.err.println(x);
				}
				event = xpp.next();
			} while (event != XmlPullParser.END_DOCUMENT);
			if (buffer == null)
				System.err.println("End debugDecode");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registers one code page's tag table, taken from EASWbxml.EASTags at that index; the index
	 * must be a valid position in the array.
	 */
	public static void addTagTableS(WbxmlSerializer s, int table) {
		s.setTagTable(table, EASWbxml.EASTags[table]);
	}

	public static void addTagTableP(WbxmlParser s, int table) {
		s.setTagTable(table, EASWbxml.EASTags[table]);
	}

	/**
	 * Only the pages listed here are known to the serializer, so a request that uses tags from
	 * another page needs that page added to this list.
	 */
	public static void initSerializer(WbxmlSerializer s) {
		addTagTableS(s, 0);
		addTagTableS(s, 1);
		addTagTableS(s, 2);
		addTagTableS(s, 12);
		addTagTableS(s, 9);
		addTagTableS(s, 4);
		addTagTableS(s, 17);
		addTagTableS(s, 19);
		addTagTableS(s, 20);
	}

	/**
	 * Every parser in this class is set up through this list, so a reply that uses a page not
	 * listed here needs it added.
	 */
	public static void initParser(WbxmlParser s) {
		addTagTableP(s, 0);
		addTagTableP(s, 1);
		addTagTableP(s, 2);
		addTagTableP(s, 4);
		addTagTableP(s, 7);
		addTagTableP(s, 13);
		addTagTableP(s, 12);
		addTagTableP(s, 5);
		addTagTableP(s, 9);
		addTagTableP(s, 8);
		addTagTableP(s, 14);
		addTagTableP(s, 15);
		addTagTableP(s, 16);
		addTagTableP(s, 17);
		addTagTableP(s, 19);
		addTagTableP(s, 20);
	}

	public static EasSyncResponse decodeSyncResponse(InputStream inputStream,
			EasCollection collection, String trailer,
			SyncListener syncListener) throws IOException, XmlPullParserException, MessageParseException, ActiveRecordException, SyncFailedException
	{
		EasSyncResponse syncResponse = new EasSyncResponse();
		
		// The listener is set on the collection before parsing so that it is in place for the
		// parseAdd, parseDelete, parseChange and parseResponses calls made while reading.
		collection.setSyncListener(syncListener);
		
		WbxmlParser xpp = new WbxmlParser();
		initParser(xpp);
		xpp.setInput(inputStream, null);
		int event = xpp.getEventType();
		do {
			// Events are read until an end tag named by trailer, which stops the loop early, or
			// until the end of the document.
			if (event == XmlPullParser.START_TAG) {
				String cmd = xpp.getName();
				if (cmd.equals("Commands")) {
					// Go through the "Add" or "Delete" messages here
					parseCommands(xpp, cmd, collection);
				} else if (cmd.equals("Responses")) {
					// Responses from the server to client commands
					collection.parseResponses(xpp);
				} else if (cmd.equals("SyncKey")) {
					// get new Synckey
					syncResponse.nextSyncKey = EasParser.getTagValue(xpp, cmd);
					logger.log(Level.FINER, "EAS found " + collection.getCollectionName() + " nextSyncKey: " + syncResponse.nextSyncKey + " (not persisted yet)");
				} else if (cmd.equals("Status")) {
					// Error codes from server
					String status = EasParser.getTagValue(xpp, cmd);
					// Status "1" is logged at fine and any other value at warning. The checks
					// below act on "3", "4" and "5"; other codes let parsing continue.
					if (status.equals("1")) {
						logger.fine("EAS " + collection.getCollectionName() + " (id: " + collection.getId() + ") sync status: " + status);
					} else {
						logger.warning("EAS " + collection.getCollectionName() + " (id: " + collection.getId() + ") sync status: " + status);
					}
					if (status.equals("3")) {
						logger.severe("Error, invalid sync key; queue deletion of mailbox contents");
						// For status 3 the response becomes key "0" with moreItemsAvailable true.
						// A SyncKey tag read later in the same reply would overwrite that key.
						syncResponse.nextSyncKey = "0";
						syncResponse.moreItemsAvailable = true;
					} else if(status.equals("4")) {
						throw new SyncFailedException("EAS got status \"4\" when syncing, possibly bad WBXML (collection: " + collection.getCollectionName() + ")");
					} else if(status.equals("5")) {
						throw new SyncFailedException("EAS got status \"5\" when syncing, user's data is corrupt on server (collection: " + collection.getCollectionName() + ")");
					}
				} else if (cmd.equals("MoreAvailable")) {
					syncResponse.moreItemsAvailable = true;
				}
			} else if (event == XmlPullParser.END_TAG) {
				String cmd = xpp.getName();
				if (cmd.equals(trailer)) {
					break;
				}
			}
			event = xpp.next();
		} while (event != XmlPullParser.END_DOCUMENT);

		// Record when this folder was last synced
		if (collection instanceof EasFolder) {
			EasFolder folderAsCollection = (EasFolder)collection;
			folderAsCollection = ActiveRecord.reload(folderAsCollection);
			if(folderAsCollection != null)
			{
				folderAsCollection.setSyncTime(System.currentTimeMillis());
				folderAsCollection.update(new String[] { "syncTime" });
			}
		}

		inputStream.close();
		return syncResponse;
	}

	public static void parseCommands(WbxmlParser xpp, String wholeThing,
			EasCollection collection) throws ActiveRecordException, IOException, XmlPullParserException, MessageParseException 
	{
		// Begins with next() because the current event is the section's own start tag. Reading
		// stops at the matching end tag named by wholeThing.
		int event = xpp.next();
		// Add, Delete and SoftDelete are handled only inside a Commands section, while Change and
		// Fetch are handled in any section name passed in.
		boolean isCommands = wholeThing.equals("Commands");
		do {
			if (event == XmlPullParser.START_TAG) {
				String cmd = xpp.getName();
				if (isCommands && cmd.equals("Add")) 
				{
					collection.parseAdd(xpp);
				}
				// SoftDelete is handled the same way as Delete
				else if (isCommands
						&& (cmd.equals("Delete") || cmd.equals("SoftDelete"))) 
				{
					collection.parseDelete(xpp, cmd);
				}
				else if (cmd.equals("Change") || cmd.equals("Fetch")) 
				{
					collection.parseChange(xpp, cmd);
				}
			} else if (event == XmlPullParser.END_TAG) {
				String cmd = xpp.getName();
				if (cmd.equals(wholeThing)) {
					break;
				}
			}
			event = xpp.next();
		} while (event != XmlPullParser.END_DOCUMENT);

	}

	public static byte[] buildInitialSyncCommand(String classString,
			String collectionId, double protocolVer) {
		logger.log(Level.FINER, "EAS sending initial " + classString + " sync string...");
		
		try {

			EasRequest initialSyncString = new EasRequest();
			
			initialSyncString.start("Sync").start("Collections").start("Collection");

			// Class is written only for versions below 12.1: for example, 12.0 includes it, while
			// 12.1 and 14.0 leave it out.
			if (protocolVer < 12.1) {
				initialSyncString.text("Class", classString);
			}

			// Key "0" marks this as the first sync of the collection.
			initialSyncString.text("SyncKey", "0").text("CollectionId", collectionId);
			
			initialSyncString.end("Collection").end("Collections").end("Sync");

			return initialSyncString.toByteArray();
		} catch (IOException e) {
			// On IOException the trace is printed and null is returned, so callers must check the
			// result for null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a FolderSync body that holds only the given key. Unlike buildInitialSyncCommand, it
	 * passes an IOException from EasRequest on to the caller.
	 */
	public static byte[] buildFoldersSyncCommand(String syncKey)
			throws IOException {
		// FolderSync only needs the SyncKey.
		
		EasRequest folderSyncString = new EasRequest(7);
		
		folderSyncString.push("SyncCmd");
		folderSyncString.text("SyncKey", syncKey);

		return folderSyncString.toByteArray();
	}
}
