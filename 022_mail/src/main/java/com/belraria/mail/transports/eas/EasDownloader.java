package com.belraria.mail.transports.eas;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.MailLogger;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.transports.NetworkActivityUser;
import com.belraria.mail.transports.PowerActivityUser;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;

import java.util.PriorityQueue;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Download requests which access the EAS server to retrieve more data. A new thread is started when requests are 
 * added/queued, and that thread ends only after the queue of requests has been exhausted.
 * 
 */
public class EasDownloader
{
	public static final int NORMAL_PRIORITY 	= 0;
	public static final int HIGH_PRIORITY		= 1;

	protected static final MailLogger logger = MailLogger.getLogger();

	/**
	 * An asynchronous, thread-based request to download some data from the EAS server. Instances of this class
	 * are placed in to a priority queue, ordered by {@link EasDownloader.DownloadRequest#priority}.
	 * 
	 */
	public static abstract class DownloadRequest implements Comparable<DownloadRequest> 
	{
		boolean isCancelled		= false;
		long id 				= 0;
		int priority 			= NORMAL_PRIORITY;
		Object request 			= null;

		EasConnection connection;

		public DownloadRequest(long id, EasConnection connection)
		{
			this.id = id;
			this.connection = connection;
		}

		/**
		 * Compare two DownloadRequests to see which one has higher priority.
		 */
		public int compareTo(DownloadRequest o) 
		{
			// Higher priority sorts first: PriorityQueue takes the smallest element, so a
			// HIGH_PRIORITY (1) request returns -1 against NORMAL_PRIORITY (0) and is removed
			// before it. Equal priorities compare as 0, so the queue gives no FIFO order among
			// them.
			if(this.priority == o.priority) { return 0; }

			if(this.priority > o.priority) { return -1; }
			else { return 1; }
		}

		/**
		 * Equality uses id and priority only, so the same id queued at the two priorities counts
		 * as two distinct requests. addRequest's contains() check relies on this method. hashCode
		 * is not overridden, so these objects must not be used as hash keys.
		 */
		public boolean equals(Object obj)
		{
			if(obj instanceof DownloadRequest)
			{
				DownloadRequest request = (DownloadRequest)obj;

				return (this.id == request.id) && (this.priority == request.priority);
			}

			return false;
		}

		public abstract void process(EasDownloader downloader) throws SyncFailedException, 
				XmlPullParserException, ActiveRecordException;

		/** 
		 * Start processing the download request. This method is "synchronous" because it is called on the worker 
		 * thread for the EAS downloader.
		 * 
		 * @param downloader
		 * @param powerUser
		 * @throws SyncFailedException 
		 * @throws XmlPullParserException 
		 * @throws ActiveRecordException 
		 */
		public void process(EasDownloader downloader, PowerActivityUser powerUser) throws SyncFailedException, 
				XmlPullParserException, ActiveRecordException
		{
			// The power activity is attached only for the duration of the call. If process throws,
			// the reset below is skipped and the connection keeps pointing at the stopped
			// PowerActivityUser.
			connection.setPowerActivityUser(powerUser);

			process(downloader);

			connection.setPowerActivityUser(null);
		}
	}

	protected final Object lock = new Object();

	protected EasDownloaderThread thread;

	private final ShutdownPreventer shutdownPreventer;

	private ConnectionState connectionState;

	private EasTransportThread transportThread;

	public EasDownloader(EasTransportThread transportThread, ShutdownPreventer preventer)
	{
		this.transportThread = transportThread;
		this.shutdownPreventer = preventer;
	}

	/**
	 * Whether the download thread registers a network activity while it runs.
	 */
	protected boolean useNetworkActivities = true;

	/**
	 * Add a download request to the thread. If the download thread has finished processing all the current requests,
	 * a new thread is started immediately.
	 * 
	 * @param request
	 */
	public void addRequest(DownloadRequest request)
	{
		synchronized (lock) 
		{
			boolean added = false;

			// A thread that has dropped its reference after draining the queue, or has died, is
			// replaced by a new one. Only the new thread's queue gets this request, and start()
			// comes after add() so the first loop pass sees it.
			if(thread == null || !thread.isAlive()) 
			{
				// Start thread again, conn or not. It'll handle it.
				thread = new EasDownloaderThread(this, shutdownPreventer);		
				thread.requests.add(request);
				thread.start();

				added = true;
			} 
			else
			{
				// A request with the same id and priority as one still pending is dropped. The
				// running currentRequest is no longer in the queue, so it does not block a
				// duplicate.
				if(!thread.requests.contains(request))
				{
					thread.requests.add(request);

					added = true;
				}
			}

			if(added)
			{
				logger.fine("EAS download thread " + thread.getId() + " added download request: " + 
					request.id);
			}
			else
			{
				logger.fine("EAS download thread " + thread.getId() + " rejected download request: " + 
					request.id + " (probably already in queue)");
			}
		}
	}

	/**
	 * Cancel a download request. An in-progress request is flagged as cancelled; a pending request is flagged and
	 * removed from the queue.
	 * 
	 * @param requestId
	 */
	public void cancelRequest(long requestId) 
	{
		synchronized (lock) 
		{
			if(thread != null)
			{
				// If the current request is the one we're interested in, flag it as cancelled
				DownloadRequest currentRequest = thread.currentRequest;
				// An in-progress request is only flagged here. Whether it stops early depends on
				// process checking isCancelled; nothing in this class reads the flag.
				if(currentRequest != null && currentRequest.id == requestId)
				{
					currentRequest.isCancelled = true;

					logger.info("EAS download thread " + thread.getId() + 
						" cancelled in-progress download request: " + requestId);

					return;
				}

				// Iterate over a snapshot copy so the remove below does not disturb the iteration.
				// Only the first pending match is cancelled.
				Object[] requests = thread.requests.toArray();
				for(Object r : requests)
				{
					DownloadRequest request = (DownloadRequest)r;
					if(request != null && request.id == requestId)
					{
						request.isCancelled = true;
						thread.requests.remove(request);

						logger.info("EAS download thread " + thread.getId() + 
							" cancelled pending download request: " + requestId);

						return;
					}
				}
			}
		}
	}

	/**
	 * Update the connection state used to decide whether downloads can proceed.
	 * 
	 * @param state
	 */
	public void setConnectionState(ConnectionState state)
	{
		synchronized (lock) 
		{
			this.connectionState = state;
		}
	}

	/**
	 * Is the connection still open (e.g., from the service's perspective?)
	 */
	public boolean isConnected() 
	{
		synchronized (lock) 
		{
			// Before any state has been set, the downloader reports itself as disconnected.
			if(connectionState == null) { return false; }

			return EasTransport.isConnected(connectionState);
		}
	}

	/**
	 * Quit processing queued downloads once the current request finishes.
	 */
	public void quit() 
	{
		synchronized (lock) 
		{
			// The flag is read only at the top of the worker loop, so the current request runs to
			// completion. Requests still queued stay in the abandoned queue, and addRequest only
			// starts a new thread once this one has ended.
			if(thread != null) { thread.quit = true; }
		}
	}
	
	public EasTransportThread getTransportThread()
	{
		return this.transportThread;
	}

	/**
	 * Called by the EasDownloaderThread to allow the EasDownloader to clean up resources.
	 */
	private void threadFinished() 
	{
		// Callers hold lock, because the worker thread calls this under downloader.lock.
		thread = null;
	}

	static class EasDownloaderThread extends Thread {	
		/**
		 * Do not synchronize on thread, but instead the "parent" holding the resource. (e.g., EasDownloader.lock)
		 */
		PriorityQueue<DownloadRequest> requests = new PriorityQueue<DownloadRequest>();

		/**
		 * Do not synchronize on thread, but instead the "parent" holding the resource. (e.g., EasDownloader.lock)
		 */
		DownloadRequest currentRequest = null;

		/**
		 * Flags if downloading should be stopped. 
		 */
		boolean quit = false;

		private final EasDownloader downloader;

		private final ShutdownPreventer shutdownPreventer;

		/**
		 * This value is copied at construction, so a change to the downloader's flag after the
		 * thread starts does not affect it.
		 */
		private boolean useNetworkActivities = false;

		/**
		 * Thread to process download requests.
		 * 
		 * @param downloader
		 * @param preventer
		 */
		public EasDownloaderThread(EasDownloader downloader, ShutdownPreventer preventer)
		{
			super("EAS Downloader");

			this.downloader = downloader;
			this.shutdownPreventer = preventer;

			this.useNetworkActivities = downloader.useNetworkActivities;
		}

		public void run()
		{
			NetworkActivityUser networkActivityUser = null;

			if(useNetworkActivities)
			{
				networkActivityUser = new NetworkActivityUser(downloader.getClass().getSimpleName(), shutdownPreventer);
				networkActivityUser.start();
			}

			try
			{
				// Database notifications are switched off for the whole worker thread before any
				// request runs.
				Database.setNotificationsEnabled(false);

				while(!quit)
				{
					synchronized (downloader.lock)
					{
						// The empty check and the release of the thread reference happen under the
						// same lock that addRequest uses. This means a request added concurrently
						// either lands in this queue before the check or causes a fresh thread to
						// be started.
						if(this.requests.size() <= 0)
						{
							// Queue exhausted; let the downloader start a new thread next time
							downloader.threadFinished();

							return;
						}

						this.currentRequest = this.requests.remove();

						logger.fine("EAS download requests left for thread " + this.getId() + ": " + this.requests.size());
					}

					// Each request gets its own power activity id, for example the id suffix
					// "-EAS_Download-42" for request 42. The 360000 ms argument equals 6 minutes.
					String powerId = this.getClass().getName()+"-EAS_Download-"+this.currentRequest.id;
					PowerActivityUser powerActivityUser = new PowerActivityUser(powerId, shutdownPreventer, 360000L);
					try
					{
						powerActivityUser.start();
						this.currentRequest.process(downloader, powerActivityUser);
					}
					catch (ShutdownPreventerException e)
					{
						// We're shutting down. Don't crash.
					}
					catch (Exception e)
					{
						// A failed request must not end the thread; carry on with the rest of the queue.
						logger.warning("EAS download request " + this.currentRequest.id + " failed", e);
						this.currentRequest = null;
						continue;
					}
					finally
					{
						powerActivityUser.stop();
					}

					// The host is recorded only after a request completes normally.
					if(networkActivityUser != null && this.currentRequest.connection != null)
					{
						networkActivityUser.addHostUri(this.currentRequest.connection.getHostUri());
					}

					this.currentRequest = null;
				}
			}
			catch(Throwable t)
			{
				// After an unexpected error the thread reference is cleared so the next addRequest
				// starts a new thread. Requests left in this queue are abandoned.
				synchronized (downloader.lock)
				{
					logger.warning("EAS aborting downloads -- unexpected error!", t);
					downloader.threadFinished();
				}
			}
			finally
			{
				if(networkActivityUser != null)
				{
					networkActivityUser.stop();
				}
			}
		}
	}
}
