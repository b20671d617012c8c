/*
 * Boots the VM's services. It records a start time, installs a handler for uncaught exceptions on
 * all threads, starts the active-record layer, and sets network timeout and DNS caching
 * properties. It then starts a daemon launcher thread and asks it to launch each service by bus
 * name and class name. After it marks the active-record boot finished, the main thread waits on a
 * shared lock until shutDown notifies it or it is interrupted, and then main returns. When
 * debugBootTime is set, printTimeElapsed reports how long each step took, measured from
 * lastTimestamp.
 */
package com.belraria.serviceboot;

import com.belraria.luna.message.RdxReport;
import com.belraria.luna.service.ServiceLauncher;
import com.belraria.oasis.activerecord.ActiveRecordBoot;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.UptimeClock;

public class ServiceBoot {
	private static DebugLogger logger = null;
	
	/**
	 * When true, printTimeElapsed prints each boot step's duration to stderr.
	 */
	public static boolean debugBootTime = false;
	/**
	 * Millisecond reading of the monotonic clock at the end of the previous timed step;
	 * printTimeElapsed measures from it and then moves it forward.
	 */
	private static long lastTimestamp;
	/**
	 * Monotonic-clock milliseconds when main began, not wall-clock time; it stays 0 until main
	 * runs.
	 */
	public static long bootStartTime = 0;	//milliseconds
	
	/**
	 * Monitor the main thread waits on after boot; shutDown notifies it so that main can return.
	 */
	private static Object shutdownLock = new Object();
	
	public static void main(String[] args) {
		try {
			System.out.println("THIS SOFTWARE IS CONFIDENTIAL -- Copyright (C) 2000-2008 Example Corp.  All rights reserved.");
			
			// Both readings are taken before the logger exists, so the first printTimeElapsed call
			// includes the cost of building the logger.
			lastTimestamp = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
			bootStartTime = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;

			logger = new DebugLogger(ServiceBoot.class);
			printTimeElapsed("instantiated DebugLogger");
						
			// Installed as the default for every thread, so an exception that escapes any thread
			// without its own handler is printed and reported as fatal together with that thread.
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable ex) {
					System.out.println("uncaught exception:");
					ex.printStackTrace();
					RdxReport.ReportAppFatal(ex, t);
				}
			};
			Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);			
	
			new ActiveRecordBoot();
			printTimeElapsed("started active record");
	
			// Timeouts for net connections
			System.setProperty("sun.net.client.defaultConnectTimeout", "60000");
			System.setProperty("sun.net.client.defaultReadTimeout", "600000");
			
			// A TTL of 0 turns off caching of both successful and failed DNS lookups, so each
			// lookup resolves again.
			System.setProperty("networkaddress.cache.ttl", "0");
			System.setProperty("networkaddress.cache.negative.ttl", "0");
			
			ServiceLauncher launcher = new ServiceLauncher("com.belraria.vm");
			// As a daemon, the launcher thread does not keep the VM alive by itself; main's wait
			// below does that.
			launcher.setDaemon(true);
			launcher.start();
						
			// Each call pairs a service name with the class to load, and launch requests are made
			// in the order listed.
			launcher.launch("com.belraria.taskScheduler", "com.belraria.luna.scheduler.SchedulerService");
			launcher.launch("com.belraria.data.carriernetworksettings", "com.belraria.data.carriernetworksettings.CarNetSetsService");
			launcher.launch("com.belraria.telephony", "com.belraria.telephony.TelephonyServer");
			launcher.launch("com.belraria.location", "com.belraria.location.LocationService");
			launcher.launch("com.belraria.customization", "com.belraria.customization.CustomizationService");
			launcher.launch("com.belraria.messagingrouter", "com.belraria.messagingrouter.MessagingRouterService");			
			launcher.launch("com.belraria.accounts", "com.belraria.accounts.AccountsService");			
			
			launcher.launch("com.belraria.vmstatus", "com.belraria.serviceboot.VMStatusService");
			launcher.launch("com.belraria.tasks", "com.belraria.tasks.TasksService");			
			launcher.launch("com.belraria.packageinfo", "com.belraria.packageinfo.services.PackageInfo");
			launcher.launch("com.belraria.superlog", "com.belraria.superlog.SuperlogServer");
			launcher.launch("com.belraria.mediaevents", "com.belraria.mediaevents.service.MediaEventsService");
			launcher.launch("com.belraria.findapps", "com.belraria.findapps.FindAppsService");
			launcher.launch("com.belraria.accountservices", "com.belraria.accountservices.NovaAccountService");
			launcher.launch("com.belraria.deviceprofile", "com.belraria.deviceprofile.DeviceProfileService");
			launcher.launch("com.belraria.messaging", "com.belraria.messaging.services.MessagingService");
			launcher.launch("com.belraria.mail", "com.belraria.mail.MailService");
			launcher.launch("com.belraria.backup", "com.belraria.backup.BackupService");
			launcher.launch("com.belraria.devicewipe", "com.belraria.devicewipe.DeviceWipeService");
			launcher.launch("com.belraria.calendar", "com.belraria.calendar.CalendarService");
			launcher.launch("com.belraria.contacts", "com.belraria.contacts.ContactsService");
			launcher.launch("com.belraria.notes", "com.belraria.notes.NotesService");
			launcher.launch("com.belraria.dataimport", "com.belraria.dataimport.DataImportService");
			launcher.launch("com.belraria.pimsync", "com.belraria.pimsync.PIMSyncService");
			launcher.launch("com.belraria.facebook", "com.belraria.facebook.FacebookService");
			launcher.launch("com.belraria.photos", "com.belraria.photos.PhotoService");

			// Tells the active-record layer that every launch request has been made.
			ActiveRecordBoot.finishedBoot();
			
			// Blocks main until shutDown calls notifyAll; an interrupt instead goes to the
			// InterruptedException handler below.
			synchronized (shutdownLock) {
				shutdownLock.wait();
			}
			
		} catch (NumberFormatException e1) {
			logger.severe("Formating issue", e1);
			RdxReport.ReportAppFatal(e1);
		} catch (InterruptedException e2) {
			logger.severe("ServiceBoot interrupted, exiting the VM", e2);
			RdxReport.ReportAppFatal(e2);
		}
		System.out.println("Exiting the VM");
	}

	/**
	 * Logs the shutdown and wakes main from its wait, after which main prints its exit line and
	 * returns; this method does not stop the launcher or the services itself.
	 */
	protected static void shutDown() {
		System.err.println("##### SHUTTING DOWN THE VM #####");
		logger.warning("Shutting down the VM");
		synchronized (shutdownLock) {
			shutdownLock.notifyAll();
		}
	}	
	
	/**
	 * Example: if lastTimestamp is 1000 and now is 1250, it prints 250ms with the message and the
	 * uptime derived from now, then takes a fresh reading so the next step is timed from here.
	 */
	private static void printTimeElapsed(String message) {
		if (debugBootTime) {
			long now = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
			long timeElapsed = now - lastTimestamp;
			System.err.println("BOOT: " + timeElapsed + "ms \t- " + message + "  (uptime " + UptimeClock.convertMillisToUptime(now) + ")");
			lastTimestamp = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		}
	}
}
