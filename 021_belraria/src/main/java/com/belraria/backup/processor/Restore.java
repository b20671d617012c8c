package com.belraria.backup.processor;

import com.belraria.backup.BackupService;
import com.belraria.backup.util.BackupRegistry;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.DebugLogger;

/**
 * This class starts and coordinates the restore operation.
 *
 */
public class Restore extends Thread {
	/**
	 * Static service data needed for a restore operation
	 */
	private static BackupService sService = null;

	/**
	 * Static message data needed for a restore operation
	 */
	private static ServiceMessage sMessage = null;
	/**
	 * Static type of restore operation
	 */
	private static int sType;
	
	/**
	 * Logging utility for restore logs
	 */
	private final DebugLogger	logger = new DebugLogger(this.getClass());
	
	/**
	 * Boolean flag to indicate if restore is currently in progress or not
	 */	
	private static boolean isInProgress = false;

	/**
	 * Constructor to process a restore operation
	 * 
	 * @param service
	 *            reference and input messages for the sync operation
	 */
	private Restore(BackupService service, ServiceMessage message, int type) {
		// The constructor writes the static fields again with the values it was given.
		sService = service;
		sMessage = message;
		sType = type;
	}

	/**
	 * Starts a restore operation based on the service inputs specified.
	 * Note: Only one synch operation will run at any point in time.
	 * 
	 * @param service
	 *            reference and input messages for the sync operation
	 */
	public synchronized static void processRestore(BackupService service, ServiceMessage message, int type) {
		sService = service;
		sMessage = message;
		sType = type;
		startARestoreSession();
	}
	

	/**
	 * Start a new restore process thread if restore is not already in progress
	 */
	private static void startARestoreSession() {
		if (!isInProgress){
			Restore r = new Restore(sService, sMessage, sType);
			isInProgress = true;
			r.start();				
			try {
				synchronized (Restore.class) {
					Restore.class.wait(100000);
				}
			} catch (InterruptedException ie) {
				(new DebugLogger(Restore.class)).severe("Hasn't received the return value in 10 seconds");			
			}
			resetRestoreQueue();
		} else {
			DebugLogger.getLogger("BackupThread").info("Put this request into queue???");
		}
	}
	
	/**
	 * Reset the static variables for the service functionality
	 * 
	 */
	public static void resetRestoreQueue() {
		sService = null;
		sMessage = null;
		// After a reset the type is 1, which run() treats as a resume; any value other than 0
		// means resume.
		sType = 1;
	}
	

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		ServiceMessage message = sMessage;
		BackupService rService = sService;
		int type = sType;
		
		long startTime = System.currentTimeMillis();
		try {
			// isInProgress is set before notify, so a caller that was waiting sees it set as soon
			// as it wakes.
			isInProgress = true;
			synchronized (Restore.class) {
				Restore.class.notify();
				System.out.println("Notified.....");
			}
			rService.setRestoreState(BackupService.BackupState.INPROGRESS);
			
			boolean result = false;
			// Preparation is always done with type 1 for restore.
			rService.prepareSync(1);
			if (type != 0) {
				logger.info("Resume of a restore from controller");
				result = rService.getBackupController().resumeRestore(message);
			} else {
				logger.info("Start of restore from controller");
				result = rService.getBackupController().startRestore(message);
				logger.info("Result of backup =" + result);
			}
			message = null;
			if(result) {
				// Notifications are unregistered only when the restore succeeded and can no longer
				// be resumed.
				if(!rService.getBackupController().isResumable(BackupController.TYPE_RESTORE)){
					logger.info("RESTORE SESSION IS OVER");
					rService.unregisterConnectionStatusNotification("RESTORE");
				}
			}				
			logger.info("Total time taken " + (System.currentTimeMillis() - startTime));							
		} catch (Exception ex) {
			logger.severe("Exception in restore", ex);
		} finally {
			logger.info("EXITING FROM RESTORE THREAD");
			rService.endSync();
			// Only the decision is taken under the lock: the post-restore callback and
			// clearSessionInfo lock the service, whose thread may be waiting in processRestore.
			boolean startNext;
			synchronized (Restore.class) {
			isInProgress = false;
			// Another session starts when a request is queued and this restore neither completed
			// nor failed.
			startNext = sService != null && (rService.getRestoreState() != BackupService.BackupState.COMPLETE && rService.getRestoreState() != BackupService.BackupState.FAILURE);
			if (startNext) {
				startARestoreSession();
			} else {
				resetRestoreQueue();
			}
			}
			if (startNext) {
				rService = null;
			} else {
				if(rService !=null && rService.getRestoreState() == BackupService.BackupState.COMPLETE) {
					try{
						// callback 3 is the post-restore hook
						rService.getBackupController().getRegistry().performCallback(BackupRegistry.CALLBACK_POSTRESTORE, rService,false);
					} catch(Exception ex) {
						logger.severe("Exeception in invoking postRestore", ex);
					}
				}
				// rService is not null on this path, since the try block above would already have
				// failed if it were.
				logger.info("clearing the instance" + rService.getRestoreState());
				if (rService != null) {
					try {
						rService.clearSessionInfo();
					} catch (Exception ex) {
						logger.info("Exception clearing the backup instance" + ex.getMessage());
					}						
				}
			}
		}
	}
}
