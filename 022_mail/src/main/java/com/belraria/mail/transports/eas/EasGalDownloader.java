package com.belraria.mail.transports.eas;

import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.eas.GALQuery;
import com.belraria.mail.exceptions.SyncConnectionNotAvailable;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.DirectoryListener;
import com.belraria.oasis.activerecord.ActiveRecordException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads requests to the server for global address list data. These are placed into a separate queue from
 * message text downloads.
 * 
 */
public class EasGalDownloader extends EasDownloader {

	public static class GalRequest extends DownloadRequest
	{
		final DirectoryListener listener;

		final GALQuery query;

		public GalRequest(DirectoryListener listener, GALQuery query, EasConnection connection) 
		{
			super(query.getId(), connection);
			this.listener = listener;
			this.query = query;
		}

		/**
		 * process never throws for connection or HTTP failures; every failure is reported through
		 * the listener. Only SyncLoginException also propagates; the worker thread logs it and
		 * goes on with the next request.
		 */
		@Override
		public void process(EasDownloader downloader) throws SyncLoginException, XmlPullParserException, ActiveRecordException 
		{
			try
			{
				if(!downloader.isConnected())
				{
					this.listener.onDirectoryFailure(new SyncConnectionNotAvailable("Unable to query GAL, no connection available."));
					return;
				}

				logger.fine("EAS querying GAL for " + query.getTarget() + " from " + query.getStart() + " to " + query.getEnd());

				EasCommandSearch search = new EasCommandSearch(this.query);
				byte[] wbxml = search.getCommand();

				// The second argument to sendCommand is 60 * 1000 = 60000 ms, so the timeout is 60
				// seconds.
				int code = this.connection.sendCommand("Search", wbxml, 60 * 1000);

				if(code == 200)
				{
					search.processResponse(this.connection.getInputStream());

					logger.fine("EAS found " + search.getResults().size() + " GAL entries.");
					
					// The listener receives the entries parsed from this response together with
					// the server's total. The total can exceed the list when the query covers only
					// a range from start to end.
					this.listener.onDirectoryMatch(search.getResults(), search.getTotal());
				}
				else
				{
					this.listener.onDirectoryFailure(new SyncFailedException("Unable to query GAL, received HTTP response " + code));
				}
			}
			catch(SyncLoginException sle)
			{
				// Report the failure, then rethrow so the login failure reaches the caller
				this.listener.onDirectoryFailure(sle);
				// The listener is notified before the rethrow, so it is never left waiting.
				throw sle;
			}
			catch (Exception e)
			{
				this.listener.onDirectoryFailure(e);
			}
		}
	}

	public EasGalDownloader(EasTransportThread transportThread, ShutdownPreventer preventer) 
	{
		super(transportThread, preventer);
		// GAL lookups do not register a network activity, unlike message downloads.
		super.useNetworkActivities = false;
	}

	/**
	 * Queue a GAL-request for processing.
	 * 
	 * @param listener
	 * @param query
	 * @param connection
	 */
	public void queryGal(DirectoryListener listener, GALQuery query, EasConnection connection) 
	{
		GalRequest req = new GalRequest(listener, query, connection);
		super.addRequest(req);
	}
}
