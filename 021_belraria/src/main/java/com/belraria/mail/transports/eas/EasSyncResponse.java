package com.belraria.mail.transports.eas;

/** What a Sync response tells the client: the next sync key and whether more items wait. */
public class EasSyncResponse {
	/**
	 * The key to send with the next Sync request for this collection.
	 */
	public String nextSyncKey;
	/**
	 * True when the server held back items, so another Sync is needed to get them.
	 */
	public boolean moreItemsAvailable;
}
