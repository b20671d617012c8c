/*
 * Keeps the device's current carrier identity (mcc, mnc, operator short name), phone number and
 * CDMA GPS flags as a stored prefs record, and resolves that identity to a CarrierNetworkSettings
 * record and its APNs. A lookup first tries a matching override record in the default store and
 * falls back to the carrier database file only when no override is in use, retrying on database
 * errors. The working copy of that file lives in /var/luna/data. When it is missing,
 * findCarrierNetworkSettingsDatabase copies in the packaged or customization copy, and a corrupt
 * or near-empty working copy is deleted and copied in again. The resolved record is cached in
 * carrierNetworkSettings, which getApnRecord and getPrimarySecondaryRecord read, while the static
 * secApnData and secExists fields carry the secondary APN from the last lookup across all
 * instances.
 */
package com.belraria.data.carriernetworksettings;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.activerecord.Scope;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.oasis.util.ZoneLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ActiveCarrierNetworkPrefs extends PrefsRecord {

	static final long serialVersionUID = 2L;

      
	/**
	 * Matched against ActiveRecordException messages in initCarrierNetworkSettingsTry. The image
	 * message must match exactly, while the schema and not-a-database messages are prefix matches,
	 * so trailing detail after them still counts.
	 */
	static final String MALFORMED_DATABASE_SCHEMA_PREFIX_ERROR_MSG = "malformed database schema";
	static final String MALFORMED_DATABASE_IMAGE_ERROR_MSG = "database disk image is malformed";
	static final String NOT_A_DATABASE_ERROR_MSG = "file is encrypted or is not a database";

	/**
	 * setCarrierIdentification limits mcc and mnc to 0..999, and both being zero together is
	 * rejected before any carrier db query. shortName narrows a query only when mnc is 0.
	 */
	protected int mcc;
	protected int mnc;
	protected String shortName                  = "";
	protected String carrierDbBuildNumber;
	protected String phoneNumber;
	
	/**
	 * Cached result of the last successful lookup, which may be an override record or a carrier db
	 * record. It is null until then and is cleared by requeryCarrierSettings.
	 */
	private transient CarrierNetworkSettings carrierNetworkSettings = null;
	/**
	 * Set when findCarrierNetworkSettingsDatabase copies a database in. setCarrierIdentification
	 * treats it as a reason to run the lookup again even for an unchanged identity, and clears it
	 * only after a lookup succeeds.
	 */
	private transient boolean newCarrierDbCopiedIn = false;
	
	/**
	 * Stays null until setLogger is called, and the log helpers below drop every message while it
	 * is null.
	 */
	private transient ZoneLogger zoneLogger;
	private static final String carrierDbFilename  = "CarrierNetworkSettings.db3";
	private static final String carrierDbInfoFilename  = "palm-carriernetworksettings-info";
	/**
	 * Counts failed attempts in the current lookup round. initCarrierNetworkSettings resets it to
	 * 0, and the round gives up once it passes retryLimit, so at most four attempts run.
	 */
	private transient int retries = 0;
	private static int retryLimit = 3;

	// if an upgraded carrier db can't be found in /var/luna/data then default back to package
	private static final String defaultCarrierDbOriginalPath  = "/usr/lib/luna/";
	/**
	 * Customization copy, taken over the packaged one only when it passes the schema and build
	 * checks in findCarrierNetworkSettingsDatabase.
	 */
	private static final String defaultCarrierDbCustPackagePath  = "/usr/lib/luna/customization/carrierdb/";
	/**
	 * Working copy location; the file here is the one checked, deleted and overwritten by the
	 * methods below.
	 */
	private static final String defaultCarrierDbPath           = "/var/luna/data/";
	/**
	 * Path handed to Database.getDatabase. It may point to the working copy or, in the simulator
	 * case, to an absolute path under the process working directory.
	 */
	private String carrierDbFilePath;
	
	//used for prev && next APNs selection in method
	protected static DataConnectionSettings    secApnData = null;
	/**
	 * Both fields are static, so the secondary APN picked by one getPrimarySecondaryRecord call is
	 * shared by every instance until the next such call changes it. The wap and tethered lookups
	 * leave them untouched.
	 */
	protected static boolean     secExists   = false;
	
	//CDMA specific fields
	protected boolean isCdma = false;
	/**
	 * Boxed, so it stays null until setGpsSettings runs; getGpsAllowedCdma unboxes it and throws
	 * NullPointerException in that state.
	 */
	protected Boolean gpsAllowedCdma;
	protected int msAssistedAllowedCdma;
	protected String priData;
    protected String msAllowedApps;

	
	protected void logFinest(String msg) {
		if (null != zoneLogger) {
			zoneLogger.finest(msg);
		}
	}

	protected void logInfo(String msg) {
		if (null != zoneLogger) {
			zoneLogger.info(msg);
		}
	}
	
	protected void logWarning(String msg) {
		if (null != zoneLogger) {
			zoneLogger.warning(msg);
		}
	}

	/**
	 * Creates a new ZoneLogger tagged with this class name on each call.
	 */
	public void setLogger(ServiceLogger serviceLogger) {
		this.zoneLogger = new ZoneLogger(serviceLogger, "ActiveCarrierNetworkPrefs");
	}
	
	public void setPriData(String priData) {
		this.priData = priData;
	}

	public String getPriData() {
		return this.priData;
	}
    
	/**
	 * Ordinals double as the service codes stored in DataConnectionSettings: internet=1, wap=2,
	 * mms=4, tethered=5. The padding constants keep those numbers fixed, and getApnRecord rejects
	 * them.
	 */
	public static enum ApnType {
        ENUM_PADDING_0, // padding so the ordinals line up with the stored APN type values
		internet, wap, ENUM_PADDING_3, mms, tethered, unknown;
	};

	/**
	 * Starts at the working copy path, the same value that setCarrierDbFilePath(null) restores.
	 */
	public ActiveCarrierNetworkPrefs() {
		// set to default
		this.carrierDbFilePath = "/var/luna/data/CarrierNetworkSettings.db3";
		return;
	}

	// manages migrations for all versions
	public static void handleMigration(Migration<ActiveCarrierNetworkPrefs> migration) throws ActiveRecordException {
        // Only stores older than version 2 are changed, with both statements run in one batch. The
        // first adds the msAllowedApps column. The second turns a null msAssistedAllowedCdma into
        // 0 on rows that have an mcc, the same 0 that setGpsSettings stores for values other than
        // allowed and restricted.
        final long oldVersion = migration.getOldVersion();
        final String tableName = ActiveRecord.tableName(ActiveCarrierNetworkPrefs.class);
        if(oldVersion < 2) {
            Batch b = Batch.create();
            b.sqlWrite("ALTER TABLE "+tableName+" ADD COLUMN msAllowedApps TEXT");
            b.sqlWrite("UPDATE "+tableName+" SET msAssistedAllowedCdma = ? WHERE (msAssistedAllowedCdma IS NULL AND mcc IS NOT NULL)", 0);
            b.execute();
        }
    }

	/**
	 * Overwrites toFile in 1024-byte chunks, and the loop stops when read returns -1 at the end of
	 * the stream. Returns toFile.
	 */
	private File copyfile(File fromFile, File toFile) throws IOException {
		InputStream in = new FileInputStream(fromFile);
		OutputStream out = new FileOutputStream(toFile);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		
		return toFile;
	}
	
	/**
	 * Queries whichever database scope is current: outside a scope it reads the default store,
	 * where override records live, and between Scope.use(carrierDb) and leave it reads that
	 * carrier db. It never returns null, because a miss throws UnknownMccMncException.
	 */
	public CarrierNetworkSettings  queryForMatchingRecord(int mcc, int mnc, String shortName) 
	throws ActiveRecordException, UnknownMccMncException {
		SqlFind<CarrierNetworkSettings> options;
		CarrierNetworkSettings returnRecord = null;
		
		// For example, (1, 0, "ABC") adds qOperatorShortName=ABC to the filter, while for (310, 4,
		// "ABC") the name is ignored and only mcc and mnc are matched.
		if ((mnc == 0) && (shortName != null) && (shortName.length() > 0)) {
			// check short name in case of "001/00" inserted  
			options = Sql.all(CarrierNetworkSettings.class).where(
					"mcc=? AND mnc=? AND qOperatorShortName=?", mcc, mnc, shortName);

			returnRecord = ActiveRecord.findFirst(options);
		} else {
		    options = Sql.all(CarrierNetworkSettings.class).where(
					"mcc=? AND mnc=?", mcc, mnc);

			returnRecord = ActiveRecord.findFirst(options);
		}
		
		if (null != returnRecord) {
			logInfo("carrier db record found " + mcc + "," + mnc + "," + shortName);
		} else {
			logInfo("invalid mcc/mnc pair " + mcc + "," + mnc + "," + shortName);
			throw new UnknownMccMncException("mcc/mnc/shortName " + mcc + ", " + mnc 
					+ ", " + shortName + " not found");
		}
		
		return returnRecord;
	} 

	/**
	 * Picks the carrier db in three steps. An existing working copy wins. Otherwise the packaged
	 * copy, or a newer customization copy, is copied into the working directory along with its
	 * info file. Otherwise a simulator file under the process working directory is used, and
	 * FileNotFoundException is thrown if it is absent. The chosen path is saved with this record
	 * before the database is opened.
	 */
	public Database findCarrierNetworkSettingsDatabase() 
	throws FileNotFoundException, IOException, ActiveRecordException {
		
		File file;
		File normalCarrierDbInfo = new File(defaultCarrierDbPath + carrierDbInfoFilename);
		File normalDefaultCarrierDb = new File(defaultCarrierDbPath + carrierDbFilename);
		
		File originalDefaultCarrierDb = new File(defaultCarrierDbOriginalPath + carrierDbFilename);
		
		if ((null != normalDefaultCarrierDb) && normalDefaultCarrierDb.exists()) {
			logFinest("switching back to default carrier db in " 
					+ defaultCarrierDbPath + carrierDbFilename);
			// reset back to original, in case db on device is corrupt, fixed
			carrierDbFilePath = defaultCarrierDbPath + carrierDbFilename;
		} else if ((null != originalDefaultCarrierDb) && originalDefaultCarrierDb.exists()) {
			// default exists, copy in to /var/luna/data
			
		    // first make sure to remove carrierdb info file, since we are copying in db
		    // this is so since it is possible that this could be stale on a FDR,
		    // we want to always use the real carriernetworksettings.db3 in this case.
			if (normalCarrierDbInfo.exists()) { 
				normalCarrierDbInfo.delete();
			}
				
			// Records whether the customization copy was taken, so the packaged copy is copied
			// only as the fallback.
			boolean dbSet = false;
		    File customizationDefaultCarrierDb = new File(defaultCarrierDbCustPackagePath + carrierDbFilename);
			File customizationCarrierDbInfo = new File(defaultCarrierDbCustPackagePath + carrierDbInfoFilename);
			
			File originalCarrierDbInfo = new File(defaultCarrierDbOriginalPath + carrierDbInfoFilename);
			// Defaults used when the packaged info file is absent; a build of "local" then blocks
			// the customization copy below.
			String originalSchema = "0";
			String originalBuildNum = "local";
			
			if ((null != originalCarrierDbInfo) && originalCarrierDbInfo.exists()) {
				Properties originalProps = new Properties();
				originalProps.load(new FileInputStream(originalCarrierDbInfo));
				originalSchema = originalProps.getProperty("schema");
				originalBuildNum = originalProps.getProperty("build");
			} 

			// first check to see if customized carrier db is present
			if ((null != customizationDefaultCarrierDb) && customizationDefaultCarrierDb.exists() &&
				(null != customizationCarrierDbInfo) && customizationCarrierDbInfo.exists() && 
				!originalBuildNum.equals("local")) {
					
				// in order to use this carrier db, make sure that carrierdb build and schema
				// are the same
				
				logFinest("comparing cust and orig carrierDb's schema and version");
				
				Properties custProps = new Properties();
				custProps.load(new FileInputStream(customizationCarrierDbInfo));
			
				// Schema strings must match exactly, and build numbers are compared as integers,
				// with a customization build of "local" always accepted. Example: original build
				// 120 with customization build 125 copies the customization db, while
				// customization build 110 falls through to the packaged copy.
				if (originalSchema.equals(custProps.getProperty("schema"))) {
					
					String custBuildNum = custProps.getProperty("build");
				
					if (custBuildNum.equals("local") ||
							(new Integer(custBuildNum).intValue() > 
						 	new Integer(originalBuildNum).intValue())) {
				
							//The schema of the default db file and the db file on the update package are the same, 
							//and the buildnumber of the db file on the update package is greater than the default
							//file buildnumber, copies the db file on the update package to the working directory and
							//sets it as default carrier settings file  
							logInfo("copying in carrier db from " +
									customizationDefaultCarrierDb);
							copyfile(customizationDefaultCarrierDb, 
										normalDefaultCarrierDb);
							copyfile(customizationCarrierDbInfo, 
										normalCarrierDbInfo);
							carrierDbFilePath = defaultCarrierDbPath + carrierDbFilename;
							carrierDbBuildNumber = custBuildNum;
							dbSet = true;
							// Makes setCarrierIdentification run its lookup on the next call even
							// if the identity is unchanged.
							newCarrierDbCopiedIn = true;
					}
				} 
			}
			if (!dbSet) {
				logInfo("copying in carrier db from " +
						originalDefaultCarrierDb);
				copyfile(originalDefaultCarrierDb, 
									normalDefaultCarrierDb);
				copyfile(originalCarrierDbInfo, normalCarrierDbInfo);
				carrierDbFilePath = defaultCarrierDbPath + carrierDbFilename;
				carrierDbBuildNumber = originalBuildNum;
				newCarrierDbCopiedIn = true;
			}
		} else {
			
		    // default carrier db not found, look in Staging for simulator default
			logFinest("looking for carrier db file in Staging for simulator");
			// The path is relative, resolved against the process working directory. The build
			// number is set even when the file turns out to be missing.
			file = new File("CarrierNetworkSettings/CarrierNetworkSettings.db3");
			carrierDbBuildNumber = "SimulatorCarrierDb";
			
			if ((null != file) && file.exists()) {
				this.carrierDbFilePath = file.getAbsolutePath();
			} else {
				throw new java.io.FileNotFoundException();
			}
		}

		// Saves this record, now holding the updated path and build number, before the database is
		// opened.
		save();
		logFinest("defaulting to backup path to CarrierDb " + this.carrierDbFilePath);	
		return Database.getDatabase(this.carrierDbFilePath);
	}
	
	/**
	 * Override first: a matching record in the current scope that has its use flag set replaces
	 * the carrier db lookup entirely. A miss or an unused override falls through to the carrier db
	 * with a fresh retry count.
	 */
	private void initCarrierNetworkSettings() 
	throws IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException {
		boolean foundOverride = false;
		
		CarrierNetworkSettings override;
		try {
			override = queryForMatchingRecord(mcc, mnc, shortName);
			if ((null != override) && override.getUseThisOverrideRecord()) {
				this.carrierNetworkSettings = override;
				foundOverride = true;
			} else {
				logFinest("override record not in use");
			}
		} catch (UnknownMccMncException e) {
			logFinest("no override record, looking in carrier db");
		}
		
		if (!foundOverride) {
			retries = 0;
			initCarrierNetworkSettingsWithRetry();
		}
	}
	
	/**
	 * Retries by recursion: each ActiveRecordException raises retries and waits 50 ms, and the
	 * exception is rethrown once retries exceeds retryLimit. With the limit of 3, failures leave
	 * retries at 1, 2, 3 and then 4, so the fourth failure is rethrown. Other exception types are
	 * not retried.
	 */
	private void initCarrierNetworkSettingsWithRetry() 
	throws IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException {
		
		try {
		    initCarrierNetworkSettingsTry();
		} catch (ActiveRecordException e) {
			// try a few times to retrieve db
		    retries++;
		    
			// An interrupted sleep is only printed, and the retry goes ahead.
			try {
			    Thread.sleep(50);
		    } catch (InterruptedException e1) {
			   e1.printStackTrace();
		    }
			
			if (retries > retryLimit) {
               throw e; 
			} else {
				initCarrierNetworkSettingsWithRetry();
			}
			
		}
		
	}
		
	/**
	 * One attempt against the carrier db: open or restore the file, query it within its scope, and
	 * on signs of corruption delete it and copy it in again before querying once more.
	 */
	private void initCarrierNetworkSettingsTry()
	throws IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException {

		logFinest("initializing mcc/mnc pair");
		
		if ((mcc == 0) && (mnc == 0)) { // mcc and mnc can't both be zero.
			logFinest("mnc mcc must have value");
			throw new IllegalMccMncException("mcc, mnc have illegal values: " + mcc + ", " + mnc);
		} else {
			Scope scope = null;
			Database carrierDb = Database.getDatabase(carrierDbFilePath);
			try {
							
				// A missing file is restored through findCarrierNetworkSettingsDatabase, which may
				// copy files and change carrierDbFilePath.
				if (!carrierDb.exists()) {
					// try to find & copy back in carrierdb first
					carrierDb = findCarrierNetworkSettingsDatabase();
				}
				
				if (carrierDb == null) {
					logWarning("CarrierDB missing - unable to retrieve Carrier Network Settings");  
					throw new UnknownMccMncException("Carrier DB Missing");
				}
	
				// Queries up to scope.leave in the finally block go to the carrier db rather than
				// the default store.
				scope = Scope.use(carrierDb);
				
				boolean attemptRecovery = false;
				try {
					this.carrierNetworkSettings = queryForMatchingRecord(mcc, mnc, shortName);
				} catch (ActiveRecordException e) {
					String errorMessage = e.getMessage();
				    
					// Only the three listed messages start a recovery; any other database error is
					// rethrown to the retry loop.
					if (errorMessage.equals(MALFORMED_DATABASE_IMAGE_ERROR_MSG) ||
							errorMessage.startsWith(MALFORMED_DATABASE_SCHEMA_PREFIX_ERROR_MSG) ||
							errorMessage.startsWith(NOT_A_DATABASE_ERROR_MSG)) {
						logInfo("CarrierNetowrkSettings.db3 appears to be corrupt, attemp recorver");
						attemptRecovery = true;
					} else {
						throw e;
					}
				} catch (UnknownMccMncException e) {
					// do a sanity check on carrierdb
					logFinest("unable to find carrier db record, check to make sure its populated");
					// A miss is accepted only if the table looks populated. For example, a table
					// with 2 rows starts a recovery, while one with 500 rows rethrows the miss.
					SqlFind<CarrierNetworkSettings>options = Sql.all(CarrierNetworkSettings.class);
					int numRecords = ActiveRecord.count(options);
					logFinest("numrecords : " +  numRecords);
					
					if (numRecords < 3) { // shouldn't have such a small # records, not a legit db
					    logInfo("CarrierNetworkSettings.db3 appears to have been cleared out, attempt recovery");
						attemptRecovery = true;
					} else {
						throw e;
					}
					
				}
				
				// With the working copy deleted, findCarrierNetworkSettingsDatabase takes its copy
				// branch and brings the packaged or customization db back. A miss or error from
				// the second query propagates with no further recovery.
				if (attemptRecovery) {
					
					logInfo("deleting CarrierNetworkSettings.db3");
					//delete db file, its possibly corrupt
					carrierDb.delete();
					logInfo("re copying in safe version of CarrierNetworkSettings.db3");
					// try to find and copy back in carrierdb first, now should be able to find it
					carrierDb = findCarrierNetworkSettingsDatabase();
					
					if (carrierDb != null) {
						logInfo("querying for matching record again");
						this.carrierNetworkSettings = queryForMatchingRecord(mcc, mnc, shortName);
						
					}
				
				}
				
			} catch (ActiveRecordException e) {
				// Rethrown so that initCarrierNetworkSettingsWithRetry counts it as a failed
				// attempt.
				logWarning("unable to load carrier db and find a matching mcc/mnc record");
				throw e;
			} finally {
				// Leaving the scope on every exit keeps later queries on the default store.
				if (scope != null) {
					scope.leave();
				}
			}
			
		}
		
		
	}
	
	/**
	 * Null restores the working copy path. The lookup runs at once and every failure is swallowed,
	 * so carrierNetworkSettings keeps its previous value when the lookup fails.
	 */
	public void setCarrierDbFilePath(String newCarrierDbFilePath) {
		
		if (newCarrierDbFilePath == null) {
			this.carrierDbFilePath = defaultCarrierDbPath + carrierDbFilename;
		} else {
			this.carrierDbFilePath = newCarrierDbFilePath;
		}
		try {
			initCarrierNetworkSettings();
		} catch (IllegalMccMncException e) {
			
		} catch (UnknownMccMncException e) {
			
		} catch (IOException e) {
			
		} catch (ActiveRecordException e) {
			
		}
	}

	public String getCarrierDbFilePath() {
		return this.carrierDbFilePath;
	}
	
	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public String getShortName() {
		return shortName;
	}

	public String getCarrierDbBuildNumber() {
		return carrierDbBuildNumber;
	}

	/**
	 * The argument must not be null, since equals is called on it. The SIM read-failure marker
	 * bad_file_on_sim is stored as an empty string.
	 */
	public void setPhoneNumber(String phoneNumber) {
		
		if (phoneNumber.equals("bad_file_on_sim")) {
			logFinest("cant read sim phon enumber settign to blank");
			this.phoneNumber = "";
		} else {
			logFinest("setting phone number " + phoneNumber);
			
			this.phoneNumber = phoneNumber;
		}
	}
	
	public String getPhoneNumber() {
		logFinest("getPhoneNumber");
		return this.phoneNumber;
	}

	/**
	 * The range check is inclusive, so 0 and 999 pass while -1 or 1000 throws
	 * IllegalMccMncException. shortName must not be null, since equals is called on it. Returns
	 * true only when a new lookup ran and succeeded, and false when nothing needed to change.
	 */
	public boolean setCarrierIdentification(int mcc, int mnc, String shortName) 
	throws IllegalMccMncException, UnknownMccMncException, 
	IOException, ActiveRecordException {
		
		if ((mcc < 0) || (mcc > 999) || (mnc < 0) || (mnc > 999))  {
			
			throw  new IllegalMccMncException("mcc or mnc values are out of bounds: " + mcc + ", " + mnc);
			
		} else {
			boolean newMccAndMnc = false;
			
			// dont attempt to init, unless we've changed to a new mcc/mnc pair
			File normalDefaultCarrierDb = new File(defaultCarrierDbPath + carrierDbFilename);
			
			// A lookup is forced when the working copy is missing, when a db was newly copied in,
			// or when any of the three identity values differs.
			if (!normalDefaultCarrierDb.exists() || 
					newCarrierDbCopiedIn ||
					(mcc != this.mcc) || (mnc != this.mnc) ||
					!shortName.equals(this.shortName)) {
				newMccAndMnc = true;
			}
			
			if (newMccAndMnc) {
				logInfo("+++++++++++++++setting mcc/mnc to new values");
				// The fields are assigned before init. If init throws, the new values stay, and
				// newCarrierDbCopiedIn, set before init, stays true so the next call retries.
				this.mcc = mcc;
				this.mnc = mnc;
				this.shortName = shortName;
			
				newCarrierDbCopiedIn = true;
				initCarrierNetworkSettings();
				newCarrierDbCopiedIn = false;
				return true;
			} else {
				return false;
			}
		}
	}

	public void setIsCdma(boolean isCdma) {
		this.isCdma = isCdma;
	}

	/**
	 * Both arguments must be non-null. gpsAllowed of exactly none stores true and any other value
	 * stores false. msAssistedAllowed maps allowed to 1, restricted to 2 and any other string to
	 * 0.
	 */
	public void setGpsSettings(String gpsAllowed, String msAssistedAllowed) {
		if (gpsAllowed.equals("none")) {
			gpsAllowedCdma = true;
		} 
		else {
			gpsAllowedCdma = false;
		}
		if (msAssistedAllowed.equals("allowed")) {
			msAssistedAllowedCdma = 1;
		} 
		else if(msAssistedAllowed.equals("restricted")){
			msAssistedAllowedCdma = 2;
		}
		else{ 
			msAssistedAllowedCdma = 0;
		}
		
	}

	public boolean getIsCdma() {
		return isCdma;
	}

	public boolean getGpsAllowedCdma() {
		return gpsAllowedCdma;
	}
	
	public int getMsAssistedAllowedCdma() {
		return msAssistedAllowedCdma;
	}
	
	/**
	 * Lazy load that lets ActiveRecordException through, unlike getCarrierNetworkSettings below.
	 */
	protected CarrierNetworkSettings getCarrierNetworkSettingsInternal() 
	throws IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException {
		
		if (this.carrierNetworkSettings == null) {
			initCarrierNetworkSettings();
		}
		
		return this.carrierNetworkSettings;
	}
	
	/**
	 * Lazy load that swallows ActiveRecordException, so a failed first lookup returns null; the
	 * other lookup exceptions still propagate.
	 */
	public CarrierNetworkSettings getCarrierNetworkSettings() 
	throws IllegalMccMncException, UnknownMccMncException, IOException  {
		
		if (this.carrierNetworkSettings == null) {
			try {
				initCarrierNetworkSettings();
			} catch (ActiveRecordException e) { 
				// wide catch but don't need to handle this here, just need to return null if failure
			}
		}
		
		return this.carrierNetworkSettings;
	}

	
	/**
	 * Reads carrierNetworkSettings without a null check, so it must already be loaded, as
	 * getApnRecord ensures. The primary is the first APN whose serviceDefault equals the type's
	 * ordinal. If there is none, the first APN that merely supports the type is returned and
	 * secApnData is left as it was. Otherwise secApnData becomes the first supporting APN with
	 * serviceDefault 0, or null if there is none.
	 */
	public DataConnectionSettings getPrimarySecondaryRecord(ApnType apnType) 
	throws ActiveRecordException, IllegalMccMncException, UnknownMccMncException, IOException {
	
		SqlFind<DataConnectionSettings> sqlPrimary = null;
		SqlFind<DataConnectionSettings> sqlSecondary = null;
		DataConnectionSettings primaryDcs = null;
		String apnTypeStr = null;
		
		// Only internet and mms have a primary/secondary pair; the other types return null before
		// the shared flags are touched.
		if (apnType == ApnType.internet) { // data connection Apn
			apnTypeStr = "Internet";
		} else if (apnType == ApnType.mms) {
			apnTypeStr = "MMS";
		} else {
			// (we reach here only for apnType == wap, apnType == tethered and apnType == unknown)
			return null;
		}
		//reset the flag
		secExists = false;
		//Get primary APN record
	    sqlPrimary = carrierNetworkSettings.dataConnectSetting.sqlAll().where("serviceDefault=?", apnType.ordinal());
	    sqlSecondary = carrierNetworkSettings.dataConnectSetting.sqlAll().where("supportedService=?", apnType.ordinal());
        
	    // Example for internet (ordinal 1): APN A with serviceDefault 1 and APN B with
	    // serviceDefault 0, both supporting 1, give primary A and secondary B, with secExists
	    // true.
	    if(ActiveRecord.count(sqlPrimary) == 0) {
			logFinest(apnTypeStr + ": no matching default service use first match supported");
			primaryDcs = ActiveRecord.findFirst(sqlSecondary);
		} else {
		    // Primary Apn
			primaryDcs = ActiveRecord.findFirst(sqlPrimary);
            logFinest("Primary " + apnTypeStr + " APN: " +  primaryDcs);
            // Secondary Apn
            List<DataConnectionSettings> allDcs = ActiveRecord.find(sqlSecondary);
            int size = allDcs.size();
            logFinest("***** size="+size);
            logFinest("***** allDcs="+allDcs);      	
        	// When no APN supports the type at all, secApnData keeps its value from an earlier
        	// call while secExists stays false.
        	if (size > 0) {
        		// Get to next secondary APN, where "serviceDefault" = 0
        		DataConnectionSettings tmpDcs=null;
        		for (Iterator<DataConnectionSettings> it = allDcs.iterator(); it.hasNext();) {	
        			tmpDcs = it.next();
        			logFinest("---> "+ tmpDcs);
        			if (tmpDcs.serviceDefault == 0) {
        				//Found the 1st secondary APN with default 0, using this 1st secondary APN!!!!!!
        				secExists = true;
        				secApnData = tmpDcs;
        				logFinest("=====> Secondary " + apnTypeStr + " APN: " + secApnData);
        				break;
        			}
        		}
        		//Unfortunately, still cannot find a secondary APN record. Just report that it is null
        		if (!secExists) {
        			secApnData = null;
        			logFinest("!!!!! " + apnTypeStr + ": no secondary defined, only primary APN exists\n");
        		}
        	}
		}
		return primaryDcs;

	}
	
	/**
	 * Loads the settings first and lets lookup failures propagate. internet, and mms when no fixed
	 * MMS APN id is set, use the primary/secondary search. wap and tethered take the default APN
	 * for the type, or else the first APN that supports it. A null result means no APN matched.
	 */
	public DataConnectionSettings getApnRecord(ApnType apnType) 
	throws ActiveRecordException, IllegalMccMncException, UnknownMccMncException, IOException {
	
		SqlFind<DataConnectionSettings> sqlFind;
		DataConnectionSettings dataConnectionSettings = null;

		logFinest("+++++getApnRecord");
		carrierNetworkSettings = getCarrierNetworkSettingsInternal();
		if (null == carrierNetworkSettings) {
			logFinest("getApnRecord:: no carrier network setting available");
			return null;
		}
		
		// The two padding constants reach the default branch and throw IllegalArgumentException.
		switch (apnType) {
			
	    case internet: 
            logFinest("getApnRecord:: looking up internet APN");
            dataConnectionSettings = getPrimarySecondaryRecord(apnType);
			
			break;
		case wap:
			logFinest("getApnRecord:: looking up wap APN");
			sqlFind = carrierNetworkSettings.dataConnectSetting.sqlAll().where("serviceDefault=?", apnType.ordinal());
			if (ActiveRecord.count(sqlFind) == 0) {
			    logFinest("no matching default service use first match supported");
				sqlFind = carrierNetworkSettings.dataConnectSetting.sqlAll().where("supportedService=?", apnType.ordinal());
			}
		    dataConnectionSettings = ActiveRecord.findFirst(sqlFind);
			break;
		case mms:
			logFinest("getApnRecord:: looking up mms APN");
			// A nonzero mmsApnId pins the MMS APN by its apnid, which getOverrideRecord sets to 4.
			int mmsApnId = carrierNetworkSettings.getMmsApnId(); 
			if (0 != mmsApnId) {
				sqlFind = carrierNetworkSettings.dataConnectSetting.sqlAll().where("apnid=?", mmsApnId);
				dataConnectionSettings = ActiveRecord.findFirst(sqlFind);
				secExists = false; // no secondary here, not the one a previous lookup left
				break;
			}
			//if we reach this point then the mmsApnId was 0, look up the primary mms APN instead
			dataConnectionSettings = getPrimarySecondaryRecord(apnType);
			break;
		case tethered:
			logFinest("getApnRecord:: looking up tethered APN");
			sqlFind = carrierNetworkSettings.dataConnectSetting.sqlAll().where("serviceDefault=?", apnType.ordinal());
			if (ActiveRecord.count(sqlFind) == 0) {
			    logFinest("no matching default service use first match supported");
				sqlFind = carrierNetworkSettings.dataConnectSetting.sqlAll().where("supportedService=?", apnType.ordinal());
			}
			
			dataConnectionSettings = ActiveRecord.findFirst(sqlFind);
			break;  
		case unknown:
			dataConnectionSettings = null;
			break;
		default:
		    throw new java.lang.IllegalArgumentException("Invalid APN Type: " + apnType.toString());
		}
		return dataConnectionSettings;
	}
	
	
	/**
	 * Deletes only the working copy, then runs the lookup again so the file is copied back in. If
	 * a matching override is in use, the lookup stops there, and the working copy stays deleted
	 * until a later carrier db lookup restores it.
	 */
	public void resetCarrierDb() 
	throws IOException, IllegalMccMncException, UnknownMccMncException, ActiveRecordException {
		
		logFinest("+++resetCarrierDb");

		File normalDefaultCarrierDb = new File(defaultCarrierDbPath + carrierDbFilename);
		
		if ((null != normalDefaultCarrierDb) && normalDefaultCarrierDb.exists()) {
			logFinest("deleting old Carrier Db : " + defaultCarrierDbPath + carrierDbFilename);
			normalDefaultCarrierDb.delete();
			
		}
		
		initCarrierNetworkSettings();
	
	}

	/**
	 * Clearing the cache first means a failed lookup leaves carrierNetworkSettings null, so
	 * getCarrierNetworkSettings tries again on its next call.
	 */
	public void requeryCarrierSettings() 
	throws IllegalMccMncException, UnknownMccMncException, IOException, ActiveRecordException {
	
		logFinest("+++requeryCarrierSettings");
		carrierNetworkSettings = null;
	
		initCarrierNetworkSettings();
		
	}

	/**
	 * Edits the APN with the given apnid inside the override record and saves it, while a null
	 * record is only logged. A missing APN is reported as IllegalMccMncException.
	 */
	public void setOverrideApn(CarrierNetworkSettings overrideRecord, 
			int apnId, String apnName, String username, String password)
	throws ActiveRecordException, IllegalMccMncException {
		
		if (overrideRecord == null) {
			logWarning("invalid null record");
			return;
			
		} else {
			SqlFind<DataConnectionSettings> sqlFind = overrideRecord.dataConnectSetting.sqlAll().where("apnid=?", apnId);
		
			DataConnectionSettings overrideApn = ActiveRecord.findFirst(sqlFind);
			
			if (overrideApn == null) {
				logWarning("unable to find APN with id " + apnId);
				throw new IllegalMccMncException("no matching APN");
			} else {
				overrideApn.apn = apnName;
				overrideApn.cshnUserName = username;
				overrideApn.cshnPassword = password;
				
				overrideApn.save();
			}
		}


	}

	/**
	 * Returns an existing matching override, whether or not it is in use. Otherwise it builds one
	 * from the matching carrier db record. The new record is a copy with no MMSC gateway, MMS
	 * pinned to apnid 4, the use flag set and two added APNs, for internet (id 1) and mms (id 4).
	 * It is saved after the carrier db scope is left. A miss in the carrier db throws
	 * UnknownMccMncException.
	 */
	public CarrierNetworkSettings getOverrideRecord(int mcc, int mnc, String shortName)
	throws FileNotFoundException, IOException, ActiveRecordException, UnknownMccMncException {
		CarrierNetworkSettings original;
		CarrierNetworkSettings override = null;
		
		try {
			override = queryForMatchingRecord(mcc, mnc, shortName);
		} catch (UnknownMccMncException e) {
			// expected if there was no override already
			logFinest("override does not already exist");
		}
		
		if (override == null) {
			
			// As a side effect this can copy the carrier db into the working directory and save
			// this record.
			Database carrierDb = findCarrierNetworkSettingsDatabase();
			
			Scope scope = Scope.use(carrierDb);
			original = null;
		
			try {
				original = queryForMatchingRecord(mcc, mnc, shortName);
			} finally {
				scope.leave();
			}
			
			// The ordinals give 1 for internet and 4 for mms, so each added APN is the default
			// for, supports, and is keyed by its own type code.
			int internetApnId = ApnType.internet.ordinal();
			int mmsApnId = ApnType.mms.ordinal();
			
			if (original != null) {
				override = ActiveRecord.duplicate(original);
				override.mmscWapGateway = null;
				override.mmsApnId = mmsApnId;
			} else {
				override = new CarrierNetworkSettings();
			}
			
			override.setUseThisOverrideRecord(true);
			
			DataConnectionSettings overrideInternetApn = new DataConnectionSettings();
			
			overrideInternetApn.serviceDefault = internetApnId;
			overrideInternetApn.supportedService = internetApnId;
			overrideInternetApn.apnid = internetApnId; 
			override.dataConnectSetting.push(overrideInternetApn);
			
			DataConnectionSettings overrideMmsApn = new DataConnectionSettings();
			overrideMmsApn.serviceDefault = mmsApnId;
			overrideMmsApn.supportedService = mmsApnId;
			overrideMmsApn.apnid = mmsApnId;
			override.dataConnectSetting.push(overrideMmsApn);
            
			override.save();
		}
	
		return override;
	}
	

	/**
	 * Changes only the stored flag, which takes effect at the next lookup, such as
	 * requeryCarrierSettings; the cached settings stay as they are. A missing override throws
	 * UnknownMccMncException.
	 */
	public void setUseOverrideRecord(int mcc, int mnc, String shortName, boolean useOverride)
	throws ActiveRecordException, UnknownMccMncException {
		CarrierNetworkSettings override = null;

		override = queryForMatchingRecord(mcc, mnc, shortName);
	
		if (override != null) {
		
			override.setUseThisOverrideRecord(useOverride);
			override.save();
			
		}
		
	}
	
	
	/**
	 * Deletes the matching record in the current scope, and a miss throws UnknownMccMncException.
	 * The cached carrierNetworkSettings is not cleared.
	 */
	public void deleteOverrideRecord(int mcc, int mnc, String shortName)
	throws ActiveRecordException, UnknownMccMncException {
		CarrierNetworkSettings override = null;

		override = queryForMatchingRecord(mcc, mnc, shortName);
	
		if (override != null) {
		
			override.delete();
			
		}

	}
	
	/**
	 * Writes one finest message, which is dropped while no logger is set.
	 */
	public void testZoneLogger() {
		logFinest("testZoneLogger");	
	}
	
}
