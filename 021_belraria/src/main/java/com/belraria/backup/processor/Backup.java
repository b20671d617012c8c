package com.belraria.backup.processor;

import com.belraria.backup.BackupService;
import com.belraria.backup.BackupService.BackupState;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.DebugLogger;

/**
 * This class starts and coordinates the backup operation. Start and resume 
 * of a backup operation are driven by the input message to this class.
 */
public class Backup extends Thread {
	/**
	 * Current backup service reference
	 */
	public BackupService mService = null;

	/**
	 * Backup message associated with this backup operation
	 */
	private ServiceMessage mMessage = null;

	/**
	 * Type of backup operation - backup (0) or resume (1)
	 */
	private int mType = 0;
	
	/**
	 * Default backup type 
	 */
	private static final int BACKUP = 0;
	
	/**
	 * Resume backup type 
	 */
	private static final int RESUME = 1;
	
	/**
	 * Service reference for a backup operation that needs to be performed now or next
	 */
	private static BackupService sService = null;

	/**
	 * Service message for a backup operation that needs to be performed now or next
	 */
	private static ServiceMessage sMessage = null;
	
	/**
	 * Operation type of the current operation that needs to be performed now or next
	 */
	private static int sType = 0;
	/**
	 * Flag indicating whether a backup thread is currently running
	 */
	private static boolean isInProgress = false;
	
	/**
	 * Current instance of the backup operation being run
	 */
	private static Backup mCurrentInstance = null;
	
	/**
	 * Logging utility for backup operations
	 */
	private final DebugLogger logger = DebugLogger.getLogger("BackupThread");

	/**
	 * Constructor that creates a backup thread for the given service, message and type
	 */
	private Backup(BackupService service, ServiceMessage message, int type) {
		mService = service;
		mMessage = message;
		mType = type;
	}

	/**
	 * Starts a backup operation based on the service inputs specified
	 */
	private synchronized static void startABackupSession() {
		// isInProgress is set here before the new thread starts, so a second request cannot
		// start another thread.
		if (!isInProgress) {
			Backup b = new Backup(sService, sMessage, sType);
			isInProgress = true;
			b.start();
			try {
				synchronized (Backup.class) {
					// Waits until run() has copied the static fields and calls notify, for at most
					// 100000 ms despite the log text; the fields are cleared either way once the
					// wait ends.
					Backup.class.wait(100000);
				}
			} catch (InterruptedException ie) {
				DebugLogger.getLogger("BackupThread").severe(
						"Hasn't received the return value in 10 seconds");
			}
			resetBackupQueue();
		} else {
			// The request is not queued here; its inputs stay in the static fields and are used
			// only if the running thread starts another session when it finishes.
			DebugLogger.getLogger("BackupThread").info(
					"Put this request into queue???");
		}
	}

	
	/**
	 * Clears up the static backup session data
	 * 
	 */
	public static void resetBackupQueue() {
		sService = null;
		sMessage = null;
		sType = 0;
	}
	
	/**
	 * Starts a backup operation based on the service inputs specified
	 * 
	 * @param service
	 *            reference and input messages for the sync operation
	 */
	public synchronized static void processBackup(BackupService service, ServiceMessage message, int type) {
		sService = service;
		sMessage = message;
		sType = type;
		startABackupSession();
	}				
	
	private static boolean requestToSuspend = false;
	
	/**
	 * Waits for a running backup operation to finish
	 */
	public static boolean requestSuspend() {	
		
		// Returns true immediately when nothing is running; otherwise it waits up to 300000 ms for
		// the running thread's final notify, and returns true in every case.
		if(!isInProgress){
			return true;
		}
		
		if (mCurrentInstance != null) {
			synchronized (mCurrentInstance) {
				try {
					if (isInProgress) {               
						mCurrentInstance.wait(300000);
					}
				} catch (InterruptedException ie) {
					DebugLogger.getLogger("BackupThread").severe(
							"Interrupted exception when performing a optout");
				}
			}
		}		
		return true;
	}
	
	/**
	 * When a suspend has been requested, the pending service is cleared so that no follow-up
	 * session is started.
	 */
	public static boolean continueAfterPrepare() {
		if (requestToSuspend) {
			sService = null;
		}
		return !requestToSuspend;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The inputs are copied from the static fields before notify, because the starter clears
		// them as soon as its wait ends.
		ServiceMessage message = sMessage;
		BackupService bService = sService;
		int type = sType;
		
		try {
			synchronized (Backup.class) {
				mCurrentInstance = this;
				Backup.class.notify();
			}
			requestToSuspend = false;
			isInProgress = true;
			mCurrentInstance = this;			
			long runner = System.nanoTime();

			boolean fCompleted = false;
			// Backup preparation is always done with type 0, even for a resume.
			bService.prepareSync(BACKUP);
			this.setPriority(Thread.MIN_PRIORITY);
			this.setName("BackupThread" + System.nanoTime());

			bService.setBackupState(BackupService.BackupState.INPROGRESS);
			message.respond(bService.getPayLoadGenerator().getState(
					BackupService.BackupState.INPROGRESS));

			if (type == BACKUP) {
				logger.info("calling start backup");				
				fCompleted = bService.getBackupController().startBackup(mMessage);				
			} else if (type == RESUME) {
				logger.info("calling resume backup");
				fCompleted = bService.getBackupController().resumeBackup(mMessage);
				if (!fCompleted) {
					message.respond(bService.getPayLoadGenerator()
							.getErrorObject("412",
									"Backup already completed or failed to resume."));	
				} 
			}
			
			// A state cannot equal SUSPEND and ABORT at the same time, so this assignment never
			// runs.
			if (bService.getBackupState() == BackupState.SUSPEND &&  bService.getBackupState() == BackupState.ABORT) {
				bService.setBackupState(BackupState.COMPLETE);
			} 
			logger.info("return value of backup============" + fCompleted + "--" + mService.getBackupState());
			if(fCompleted){
				bService.unregisterConnectionStatusNotification("BACKUP");	
			}
			logger.info("End of the backup thread" + mType + "--" + runner);
		} catch (LSException ex) {
			logger.severe("LSException starting a backup", ex);
			message = null;
		} catch (Exception ex) {
			logger.severe("Exception starting a backup", ex);						
		} finally {
			bService.endSync();
			if (mCurrentInstance != null) {
				synchronized (mCurrentInstance) {
					isInProgress = false;
				}				
				// Starts the next session whenever a new request has filled sService, since a
				// state cannot be both COMPLETE and FAILURE and so the second test is almost
				// always true.
				if (sService != null && (bService.getBackupState() != BackupState.COMPLETE || mService.getBackupState() != BackupState.FAILURE)) {
					startABackupSession();
				} else {
					logger.info("clearing the instance" + bService.getBackupState());
					resetBackupQueue();
					if (mService != null) {
						try {
							mService.clearSessionInfo();
						} catch (Exception ex) {
							logger.info("Exception clearing the backup instance" + ex.getMessage());
						}						
					} 
				}
				bService = null;

				// Wakes the thread waiting in requestSuspend.
				synchronized (this) {
					logger.info("EXITING FROM BACKUP THREAD");					
					this.notify();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
			}
			System.out.println("notified that backup thread is shutdown");					
			synchronized (Backup.class) {
				if (mCurrentInstance == this) {
					mCurrentInstance = null;
				}
			}
		}
	}
}
