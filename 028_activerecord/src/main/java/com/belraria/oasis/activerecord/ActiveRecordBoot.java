package com.belraria.oasis.activerecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.ServiceLauncher;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.SqlUtils;

/**
 * Starts the ORM at VM boot: opens the default database (integrity check, signature and
 * migrations run on the first connection), brings the localized collation up to the current
 * locale and analyses the classes stored in the database. Corruption found before the VM
 * service runs is held back and reported from finishedBoot().
 */
public class ActiveRecordBoot {
	private static final DebugLogger logger = new DebugLogger(ActiveRecordBoot.class);

	private static boolean booting = true;
	private static final List<SqlUtils.DatabaseCorruptionMsg> pending = new ArrayList<SqlUtils.DatabaseCorruptionMsg>();

	public ActiveRecordBoot() {
		try {
			Database db = Database.getDatabase();
			// The locale is brought up to date before the classes are analysed. A failure in
			// either is logged, and boot goes on.
			setLocaleInSqliteExtension(db.getPath());
			initializeClassInfo();
		} catch (ActiveRecordException e) {
			logger.severe("ActiveRecord boot failed", e);
		}
	}

	/** Called once the services are launched: sends the corruption notices held back during boot. */
	public static void finishedBoot() {
		List<SqlUtils.DatabaseCorruptionMsg> l;
		// booting flips and pending empties under the same lock that databaseCorrupt takes. Each
		// notice is then either queued and sent here or posted directly, never lost and never sent
		// twice.
		synchronized (pending) {
			booting = false;
			l = new ArrayList<SqlUtils.DatabaseCorruptionMsg>(pending);
			pending.clear();
		}
		// Posted outside the lock.
		for (SqlUtils.DatabaseCorruptionMsg m : l) {
			post(m);
		}
	}

	/** Analyses every class stored in the default database; stored classes whose version changed are migrated. */
	public static void initializeClassInfo() throws ActiveRecordException {
		Database db = Database.getDatabase();
		for (Class<? extends ActiveRecordBase> base : db.readBaseSuperClassList()) {
			List<Class<? extends ActiveRecordBase>> classes = new ArrayList<Class<? extends ActiveRecordBase>>();
			classes.add(base);
			classes.addAll(db.readSubclassList(base));
			// One session for each base class and its subclasses, released even when the analysis
			// throws.
			Session s = db.getSession();
			try {
				for (Class<? extends ActiveRecordBase> c : classes) {
					// Called for its effect of analysing, and possibly migrating, the class. The
					// result is unused.
					DatabaseClassInfo.get(s, c);
				}
			} finally {
				Session.release(s);
			}
		}
	}

	/** Sets the current locale in the collation extension, reindexing the localized indices when it changed. */
	public static void setLocaleInSqliteExtension(String path) {
		try {
			Database db = Database.getDatabase(path);
			// The first connection reads (or writes) the signature that holds the stored locale.
			Session s = db.getSession();
			try {
				// Forces the first connection, which reads or writes the signature, before
				// updateLocale.
				s.getConnection();
			} finally {
				Session.release(s);
			}
			db.updateLocale();
		} catch (ActiveRecordException e) {
			logger.warning("could not set the locale of " + path, e);
		}
	}

	/** Called (by reflection) when a service hit a corrupt database at runtime; returns the database path. */
	public static String notifyRuntimeDBCorruption() {
		Database db = Database.getDatabase();
		db.setDatabaseCorrupt(true);
		return db.getPath();
	}

	/** Reports a corrupt database that is about to be formatted. */
	public static void databaseCorrupt(String path, String reason) {
		logger.severe("Database " + path + " corrupt: " + reason);
		SqlUtils.DatabaseCorruptionMsg m = new SqlUtils.DatabaseCorruptionMsg();
		m.deletedDB = true;
		m.message = reason;
		m.dBPath = path;
		synchronized (pending) {
			// Checked under the lock, so a notice can't slip in after finishedBoot has drained
			// pending.
			if (booting) {
				pending.add(m);
				return;
			}
		}
		post(m);
	}

	private static void post(SqlUtils.DatabaseCorruptionMsg notif) {
		// With no VM thread the notice is dropped, leaving only a warning.
		if (ServiceLauncher.getVMThread() == null) {
			logger.warning("no VM thread for databaseCorruptionDetected");
			return;
		}
		SimpleMessage<SqlUtils.DatabaseCorruptionMsg> msg = new SimpleMessage<SqlUtils.DatabaseCorruptionMsg>();
		msg.setMethod("databaseCorruptionDetected");
		msg.setCategory("/");
		msg.setPayload(notif);
		ServiceLauncher.getVMThread().postMessage(msg);
	}

	public static void copyfile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[65536];
				int n;
				// read returns -1 at the end of the stream, which stops the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				// The output is closed before the input, and both are closed even when the copy
				// fails.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Copies the database built at build time over f; true when the copy is in place. */
	public static boolean copyDefaultDatabase(File f) {
		File source = new File(DatabaseManager.DEFAULT_DATABASE_COPY_LOCATION);
		// A missing source returns false and leaves f untouched.
		if (!source.exists()) {
			return false;
		}
		try {
			copyfile(source, f);
			return true;
		} catch (IOException e) {
			logger.severe("could not copy " + source + " to " + f, e);
			// A partial copy is deleted so that no truncated database is left at f.
			f.delete();
			return false;
		}
	}
}
