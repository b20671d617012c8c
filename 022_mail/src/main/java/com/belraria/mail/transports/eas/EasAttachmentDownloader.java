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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Level;

public class EasAttachmentDownloader extends EasDownloader
{
	/**
	 * One queued download of a Part. Each process() ends with the attachment downloaded, reported
	 * through the listener, or reset to sizeLoaded 0.
	 */
	public static class AttachmentDownloadRequest extends EasDownloader.DownloadRequest
	{
		private Part attachment;
		private PartListener listener;

		/**
		 * Creates a new EAS attachment downloader request.
		 *
		 * @param attachment attachment to download
		 * @param connection connection to the EAS server
		 * @param listener callback for download status
		 * @see Part
		 */
		public AttachmentDownloadRequest(Part attachment, EasConnection connection, PartListener listener)
		{
			super(attachment.getId(), connection);

			this.attachment = attachment;
			this.listener = listener;

			// Compression is enabled for this connection, which is shared with the downloader.
			connection.allowCompression(true);
		}

		@Override
		public void process(EasDownloader downloader)
		throws SyncLoginException
		{
			boolean downloaded = false;

			try
			{
				// Reloads the Part because it may have been deleted or changed while this request
				// was queued.
				attachment = ActiveRecord.reload(attachment);
				if (attachment == null)
				{
					logger.fine("EAS skipping attachment download (no longer exists in DB)!");
					return;
				}

				// Make sure we have a connection available! 
				if(!downloader.isConnected())
				{
					logger.fine("EAS skipping download of attachment because we don't have connectivity: "
						+ attachment.getIdAsString());
					if(listener != null)
						listener.onError(new SyncConnectionNotAvailable("Unable to download attachment, no connection available."));
					return;
				}

				logger.log(Level.FINE, "EAS loading attachment: " + attachment.getDisplayName());

				int httpResponse = connection.getAttachment(attachment);
				HttpURLConnection httpConnection = connection.getHttpURLConnection();
				if (httpResponse == 200)
				{
					// A cancellation at this point returns without a status callback; the finally
					// block still resets sizeLoaded.
					if (isCancelled)
						return;
	
					String type = httpConnection.getContentType();
					// getContentLength is -1 when the server sends no length; the value is stored
					// on the attachment as is.
					int size = httpConnection.getContentLength();
					attachment.setSize(size);
	
					FileCacheWriteAccessor acc
						= new FileCacheWriteAccessor(FileCache.ATTACHMENT_CACHE, size,
							System.currentTimeMillis(), attachment.getDisplayName());
					String fileName = acc.getFilename();
					OutputStream out = acc.getOutputStream();
					if (type != null)
						attachment.setType(type);
	
					InputStream in = connection.getInputStream();
					byte[] buffer = new byte[4096];
					int read = in.read(buffer);
					// If the first read returns -1, totalRead starts at -1 and stays there.
					int totalRead = read;
	
					try
					{
						while (read != -1)
						{
							out.write(buffer, 0, read);
							read = in.read(buffer);
							if (read >= 0)
							{
								// Counts only bytes after the first buffer, so connection.progress
								// receives less than totalRead.
								connection.progress(read);
								totalRead += read;
							}
	
							// status 2: download in progress
							if (listener != null)
								listener.onPartStatus(2, totalRead, size);
							// A cancel stops the copy loop at a buffer boundary, leaving a partial
							// file behind.
							if (isCancelled)
								break;
						}
	
						out.flush();
						out.close();
						in.close();
					}
					catch (IOException e)
					{
						// On an IO error the partial cache file is deleted and the exception goes
						// to the generic handler below.
						acc.delete();
						throw e;
					}
					finally
					{
						acc.close();
					}
					httpConnection.disconnect();
	
					if (isCancelled)
					{
						// status 4: download cancelled
						if (listener != null)
							listener.onPartStatus(4, 0, 0);
	
						return;
					}

					logger.info("EAS downloaded attachment: " + attachment.getId());
					attachment.setSizeLoaded(totalRead);
					attachment.setUri(fileName);
					attachment.setAutoDownload(false);
					attachment.save();
					// status 3: download finished
					if (listener != null)
						listener.onPartStatus(3, totalRead, size);
					downloaded = true;
				}
				else
				{
					logger.warning("EAS failed to download attachment: "
						+ attachment.getIdAsString() + " (http response: " + httpResponse + ")");
					if (listener != null)
						listener.onError(new SyncFailedException("Failed to download attachment, got HTTP response: " + httpResponse));
					// Clears autoDownload so that a failed attachment is not queued again by
					// autoDownloadAttachments.
					attachment.setAutoDownload(false);
				}
			}
			catch (SyncLoginException e)
			{
				if (listener != null)
					listener.onError(e);
				// Login errors are rethrown after notifying the listener so the downloader can
				// react to them; other errors are only reported.
				throw e;
			}
			catch (Exception e)
			{
				logger.warning("Failed to download EAS attachment " + attachment.getDisplayName() +
						" (" + attachment.getId() + ")", e);
				if (listener != null)
					listener.onError(e);
			}
			finally
			{
				// Every path that does not finish resets sizeLoaded, so a partial download never
				// looks loaded.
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

	/**
	 * Creates a attachment downloader for the given transport.
	 * 
	 * @param transportThread parent transport thread for this downloader
	 * @param shutdownPreventer shudownPreventer to be notified of "working" state for downloads
	 * @see EasTransportThread
	 * @see ShutdownPreventer
	 */
	public EasAttachmentDownloader(EasTransportThread transportThread, ShutdownPreventer shutdownPreventer)
	{
		super(transportThread, shutdownPreventer);
	}

	/**
	 * Downloads attachments with auto-download enabled for a particular folder.
	 *
	 * @param folder to download attachments for
	 * @param connection connection to the EAS server
	 * @param listener callback for download status
	 * @throws ActiveRecordException on database error
	 */
	public void autoDownloadAttachments(EasFolder folder, EasConnection connection, PartListener listener)
		throws ActiveRecordException
	{	
		// Finds the Parts of this folder's messages that are flagged autoDownload and queues each
		// one at priority 0.
		SqlFind<Message> messages = folder.folderEntries.sqlAll(Message.class);

		SqlFind<Part> autoDownloadedAttachmentQuery = Sql.join(
			Sql.all(Part.class).where("autoDownload = ?", new Object[]{ true }), messages);

		List<Part> autoDownloadedAttachments = ActiveRecord.find(autoDownloadedAttachmentQuery);
		for (Part attachment : autoDownloadedAttachments)
			downloadAttachment(attachment, connection, listener, 0);
	}

	/**
	 * Downloads a specific attachment.
	 *
	 * @param attachment to downlaod
	 * @param connection connection to the EAS server
	 * @param listener callback for download status
	 * @see Part
	 */
	public void downloadAttachment(Part attachment, EasConnection connection, PartListener listener)
	{
		// Explicit requests use priority 1, while auto-downloads use 0.
		downloadAttachment(attachment, connection, listener, 1);
	}

	private void downloadAttachment(Part attachment, EasConnection connection, PartListener listener, int priority)
	{
		AttachmentDownloadRequest request = new AttachmentDownloadRequest(attachment, connection, listener);
		request.priority = priority;
		addRequest(request);
	}
}
