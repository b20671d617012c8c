package com.belraria.mail.transports.eas;

import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.MailLogger;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.ProtocolOptions;
import com.belraria.mail.exceptions.SyncConnectionNotAvailable;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.transports.MessagePartListener;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.SqlFind;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads message text from the EAS server. The role of this downloader is to retrieve messages as they arrive, so
 * they are "fully loaded" before the user accesses them.
 * 
 */
public class EasMessageDownloader extends EasDownloader {
	/**
	 * The cap applies to the newest 100 messages by timestamp. Older messages that are not fully
	 * loaded are never queued by autoDownloadMessages.
	 */
	private static final int MESSAGES_LIMIT = 100;
	private static final MailLogger logger = MailLogger.getLogger();
	
	public static class MessageDownloadRequest extends DownloadRequest
	{
		private Email msg;
		private boolean useHtml;
		private ProtocolOptions protocolOptions;
		private MessagePartListener listener;

		public MessageDownloadRequest(Email msg, EasConnection connection, MessagePartListener listener, 
				boolean useHtml, ProtocolOptions protocolOptions)
		{
			super(msg.getId(), connection);

			this.msg = msg;
			this.listener = listener;
			this.useHtml = useHtml;
			this.protocolOptions = protocolOptions;

			// Compression is enabled on the shared connection as soon as the request is built,
			// before it is queued, so this affects other users of that connection too.
			this.connection.allowCompression(true);
		}

		@Override
		public void process(EasDownloader downloader) throws XmlPullParserException, ActiveRecordException, SyncFailedException 
		{
			try
			{
				// The record is reloaded because the message may have been deleted or changed
				// while it waited in the queue. A null result means it is gone.
				Email reloadedMsg = ActiveRecord.reload(this.msg);
				if(reloadedMsg == null)
				{
					String txt = "EAS skipping message download (no longer exists in DB)! msg=" + this.msg.getIdAsString();
					logger.fine(txt);
					
					if(this.listener != null) { this.listener.onError(new SyncFailedException(txt)); }
					
					return;
				}
				else
				{
					this.msg = reloadedMsg;
				}

				if(!downloader.isConnected())
				{
					logger.fine("EAS skipping download of message because we don't have connectivity: " + msg.getIdAsString());
					
					if(this.listener != null) 
					{ 
						Exception e = new SyncConnectionNotAvailable("Unable to download message text, no connection available.");
						this.listener.onError(e); 
					}
					
					return; 
				}
				
				// If a text file already exists, the request reports success without fetching and
				// without setting fullyLoaded.
				if(this.msg.textFileExists()) 
				{
					logger.fine("EAS skipping download of message (already exists): " + msg.getId());
					
					if(this.listener != null) { this.listener.onMailLoaded(msg); }

					return; 
				}

				// Protocol options are refreshed over this connection before the fetch command is
				// built from them.
				if(!this.protocolOptions.isValid()) 
				{ 
					this.protocolOptions.update(this.connection); 
				}

				EasCommandFetch fetch = new EasCommandFetch(this.msg, this.useHtml, this.protocolOptions, this.connection);

				int httpResponse = this.connection.sendCommand(fetch.getCommandName(), fetch.getCommand(), 60 * 1000);

				if(httpResponse == 200)
				{
					fetch.processResponse(this.connection.getInputStream());

					// Body came back truncated: turn off HTML truncation on the account and request a new sync
					if(fetch.isBodyTruncated())
					{
						EmailAccount account = (EmailAccount)msg.getFolder().getAccount();
						// Truncation is disabled only once: after the account holds -1, a further
						// truncated body only logs a warning.
						if(account.getHtmlTruncation() >= 0)
						{
							logger.warning("Disabling HTML truncation on EAS account " + account.getIdAsString());

							account.setHtmlTruncation(-1);
							account.update(new String[]{ "htmlTruncation" });

							// The current downloader stops after this request, and a sync is
							// requested so that downloads resume with the new account setting.
							downloader.quit();

							EasTransportThread transportThread = downloader.getTransportThread();
							transportThread.notifySyncNeeded();
						} else {
							logger.warning("Missing HTML body, even with HTML truncation workaround");
						}

						if(this.listener != null) { this.listener.onError(new SyncFailedException("EAS message body truncated: " + this.msg.getId())); }
					}
					else
					{
						logger.warning("EAS downloaded message body: " + msg.getId());

						msg.setFullyLoaded(true);
						msg.save();

						if(this.listener != null) { this.listener.onMailLoaded(msg); }
					}
				}
				else
				{
					logger.warning("EAS failed to download message: " + this.msg.getId() + ", HTTP response: " + httpResponse);
					
					if(this.listener != null) 
					{ 
						this.listener.onError(new SyncFailedException("EAS failed to download message: " + this.msg.getId() + ", HTTP response: " + httpResponse)); 
					}

					return;
				}
			}
			catch (IOException e)
			{
				logger.warning("EAS failed to download message: " + msg.getId(), e);
				
				if(this.listener != null) { this.listener.onError(e); }
			}
		}
	}

	public EasMessageDownloader(EasTransportThread transportThread, ShutdownPreventer preventer) 
	{
		super(transportThread, preventer);
	}

	/**
	 * Queue all mail from a folder which are not fully-loaded.
	 * 
	 * @param folder
	 * @throws ActiveRecordException 
	 */
	public void autoDownloadMessages(EasFolder folder, EasConnection connection, SyncListener listener, 
			boolean useHtml, ProtocolOptions protocolOptions) throws ActiveRecordException 
	{
		if(folder == null) { return; }

		SqlFind<ActiveRecordSlice> query = folder.folderEntries.sqlAll(Email.class)
				.orderBy("timestamp DESC")
				.limit(MESSAGES_LIMIT)
				.slices("fullyLoaded");

		List<ActiveRecordSlice> msgSlices = ActiveRecord.find(query);

		// Add in reverse order of the query results
		for(int ndx = msgSlices.size() - 1; ndx >= 0; ndx--)
		{
			ActiveRecordSlice slice = msgSlices.get(ndx);

			// Unboxing throws NullPointerException if the slice's fullyLoaded field is null.
			boolean fullyLoaded = (Boolean)slice.getField("fullyLoaded");
			if(!fullyLoaded)
			{
				Email msg = (Email)slice.getRecord();

				this.downloadMessage(msg, connection, listener, useHtml, protocolOptions, NORMAL_PRIORITY);
			}
		}
	}

	/**
	 * Download the text of a message from the server. This causes the message text to be written to the local file
	 * system, and this method returns immediately (asynchronously downloads mail).
	 * 
	 * The request is queued at high priority.
	 * 
	 * @param msg
	 * @param connection
	 * @param listener
	 * @param useHtml
	 * @param protocolOptions
	 */
	public void downloadMessage(Email msg, EasConnection connection, MessagePartListener listener, 
			boolean useHtml, ProtocolOptions protocolOptions)
	{
		this.downloadMessage(msg, connection, listener, useHtml, protocolOptions, HIGH_PRIORITY);
	}

	/**
	 * Download the text of a message from the server, at a given priority. Higher priorities are available for messages 
	 * the user is actually waiting to read / become fully loaded.
	 * 
	 * @param msg
	 * @param connection
	 * @param listener
	 * @param useHtml
	 * @param protocolOptions
	 * @param priority
	 */
	private void downloadMessage(Email msg, EasConnection connection, MessagePartListener listener, 
			boolean useHtml, ProtocolOptions protocolOptions, int priority)
	{
		MessageDownloadRequest req = new MessageDownloadRequest(msg, connection, listener, useHtml, protocolOptions);
		req.priority = priority;

		this.addRequest(req);
	}

	@Override
	public void addRequest(DownloadRequest request) 
	{
		synchronized (this.lock)
		{
			// A high-priority request interrupts the download currently in progress
			if(request.priority == HIGH_PRIORITY)
			{
				// A HIGH_PRIORITY request disconnects the in-flight request's connection so the
				// worker moves on sooner. It does this even when the new request is a duplicate
				// that super.addRequest will reject. The lock is released before super.addRequest,
				// so the two steps are not atomic.
				if(this.thread != null && this.thread.currentRequest != null && this.thread.currentRequest.connection != null)
				{
					this.thread.currentRequest.connection.disconnect();
				}
			}
		}

		super.addRequest(request);
	}
}
