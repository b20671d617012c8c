/*
 * Queues requests that fetch single attachments over an EAS connection and write each HTTP body
 * into the attachment file cache. Each request reloads its part, checks connectivity, streams the
 * body in chunks of up to 4096 bytes, and reports progress to the connection and an optional
 * listener. A request can be cancelled between chunks. Type, size, cache file name and loaded byte
 * count are recorded on the part. Any run that does not finish resets the loaded count to 0.
 * Folder-wide auto downloads are queued with priority 0, single requests with 1.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.FileCache;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.exceptions.SyncConnectionNotAvailable;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.pim.Message;
import com.belraria.pim.Part;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Level;

/**
 * Queues EAS attachment downloads and stores the downloaded data in the
 * attachment file cache.
 */
public class EasAttachmentDownloader extends EasDownloader
{
	/**
	 * Attachment download request
	 */
	public static class AttachmentDownloadRequest extends DownloadRequest
	{
		private Part attachment;
		private PartListener listener;

		public AttachmentDownloadRequest(Part attachment, EasConnection connection, PartListener listener)
		{
			// The request is keyed by the attachment's id.
			super(attachment.getId(), connection);
			this.attachment = attachment;
			this.listener = listener;
			// Compression is switched on for the connection when the request is built, before it
			// is processed.
			connection.allowCompression(true);
		}

		public void process(EasDownloader downloader) throws SyncLoginException
		{
			boolean downloaded = false;
			try
			{
				// Reloading picks up the part's current database state; a null result means it was
				// deleted, and the finally block then skips the reset.
				attachment = (Part) ActiveRecord.reload(attachment);

				if (attachment == null)
				{
					logger.fine("EAS skipping attachment download (no longer exists in DB)!");
					return;
				}
				
				// Without connectivity the listener gets SyncConnectionNotAvailable, and the
				// finally block still resets sizeLoaded to 0.
				if (!downloader.isConnected())
				{
					logger.fine("EAS skipping download of attachment because we don't have connectivity: " + attachment.getIdAsString());
					if (listener != null)
					{
						listener.onError(new SyncConnectionNotAvailable("Unable to download attachment, no connection available."));
					}			
					return;
				}
				
				logger.log(Level.FINE, "EAS loading attachment: " + attachment.getDisplayName());
				
				int httpResponse = connection.getAttachment(attachment);
				HttpURLConnection httpConnection = connection.getHttpURLConnection();

				if (httpResponse == HttpURLConnection.HTTP_OK)
				{
					if (isCancelled)
					{
						return;
					}

					String type = httpConnection.getContentType();
					// HttpURLConnection returns -1 here when the length is unknown, and that value
					// is stored as the size.
					int size = httpConnection.getContentLength();
					attachment.setSize(size);

					FileCacheWriteAccessor acc = new FileCacheWriteAccessor(FileCache.ATTACHMENT_CACHE, size, System.currentTimeMillis(), attachment.getDisplayName());
					String fileName = acc.getFilename();
					OutputStream out = acc.getOutputStream();

					if (type != null)
					{
						attachment.setType(type);
					}

					InputStream in = connection.getInputStream();
					byte data[] = new byte[4096];
					int read = in.read(data);
					// The first read counts toward totalRead but, unlike later reads, is not
					// passed to progress. If reads return 4096, 4096 and 1808, totalRead ends at
					// 10000.
					int totalRead = read;
					
					while (read != -1)
					{
						out.write(data, 0, read);
						read = in.read(data);
						if (read >= 0)
						{
							connection.progress(read);
							totalRead += read;
						}

						if (listener != null)
						{
							// Status 2 is sent after every read, including the final read that
							// returns -1, with the running total.
							listener.onPartStatus(2, totalRead, size);
						}

						// Cancellation is checked after each chunk; breaking out still runs the
						// closing steps below.
						if (isCancelled)
						{
							break;
						}
					}

					// Streams, cache accessor and HTTP connection are closed before the cancel
					// check, so they are released on both paths.
					out.flush();
					out.close();
					in.close();
					acc.close();
					httpConnection.disconnect();
					
					if (isCancelled)
					{
						if (listener != null)
						{
							// A cancelled download reports status 4 with zero counts, and the
							// finally block resets sizeLoaded.
							listener.onPartStatus(4, 0, 0);
						}						
						return;
					}

					logger.warning("EAS downloaded attachment: " + attachment.getId());

					attachment.setSizeLoaded(totalRead);
					attachment.setUri(fileName);
					// Clearing autoDownload keeps autoDownloadAttachments from selecting this part
					// again.
					attachment.setAutoDownload(false);
					attachment.save();
					
					if (listener != null)
					{
						listener.onPartStatus(3, totalRead, size);
					}
					
					// The flag is set only after the save and the listener call; if either throws,
					// the finally block resets sizeLoaded to 0.
					downloaded = true;
				}
				else
				{
					logger.warning("EAS failed to download attachment: " + attachment.getIdAsString() + " (http response: " + httpResponse + ")");
					if (listener != null)
					{
						listener.onError(new SyncFailedException("Failed to download attachment, got HTTP response: " + httpResponse));
					}
				}
			}
			catch (SyncLoginException e)
			{
				if (listener != null)
				{
					listener.onError(e);
				}
				// Login failures are reported and then rethrown to the caller, unlike other
				// exceptions, which are only logged and reported.
				throw e;
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Failed to download EAS attachment " + attachment.getDisplayName() + " (" + attachment.getId() + ")", e);
				if (listener != null)
				{
					listener.onError(e);
				}
			}
			finally 
			{
				// Any path without a full download whose part still exists, including cancel and a
				// missing connection, resets sizeLoaded to 0 so the part is not counted as partly loaded.
				if (!downloaded && attachment != null)
				{
					attachment.setSizeLoaded(0);
					try
					{
						attachment.save();
					}
					catch (ActiveRecordException e)
					{
						logger.warning("", e);
					}
				}
			}
		}

	}

	public EasAttachmentDownloader(ShutdownPreventer preventer)
	{
		super(preventer);
	}

	/**
	 * Queues every attachment in the folder that is marked for automatic download,
	 * at normal priority.
	 * 
	 * @throws ActiveRecordException
	 */
	public void autoDownloadAttachments(EasFolder folder, EasConnection connection, PartListener listener) throws ActiveRecordException
	{
		SqlFind<Message> messages = folder.folderEntries.sqlAll(Message.class);
		// Selects parts flagged for auto download, joined with the messages of this folder.
		SqlFind<Part> autoDownloadedAttachmentQuery = Sql.join(Sql.all(Part.class).where("autoDownload = ?" ,true), messages);
		List<Part> autoDownloadedAttachments = ActiveRecord.find(autoDownloadedAttachmentQuery);
		for (Part attachment : autoDownloadedAttachments)
		{
			downloadAttachment(attachment, connection, listener, 0);
		}
	}

	/**
	 * Queues a particular attachment for download at high priority, using the given connection.
	 * @param attachment The attachment to download
	 */
	public void downloadAttachment(Part attachment, EasConnection connection, PartListener listener)
	{
		downloadAttachment(attachment, connection, listener, 1);
	}

	/**
	 * Queues a particular attachment for download with the given priority, using the given connection.
	 * 
	 * @param attachment The attachment to download
	 */
	private void downloadAttachment(Part attachment, EasConnection connection, PartListener listener, int priority)
	{
		AttachmentDownloadRequest request = new AttachmentDownloadRequest(attachment, connection, listener);
		// Priority is set after construction and before the request is queued.
		request.priority = priority;

		addRequest(request);
	}

}
