/*
 * Stands in for the native SQLite extension sqlite3_palm_extension.so, which cannot be had here:
 * the LOCALIZED collations (over java.text.Collator of the current locale) and the palm_*
 * functions that the SQL uses, registered on each new connection through sqlite-jdbc.
 */
package stubs.sqlite;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Locale;

import org.sqlite.Collation;
import org.sqlite.Function;

public final class PalmExtension {
	private static volatile Locale locale = Locale.getDefault();

	private PalmExtension() {
	}

	/** Sets the locale the LOCALIZED collations compare by (for connections registered later). */
	public static void setLocale(Locale l) {
		locale = l;
	}

	public static Locale getLocale() {
		return locale;
	}

	/** Name and version of the collation rules in use, as stored in the database signature. */
	public static String getLocaleName() {
		return locale.toString();
	}

	public static String getLocaleVersion() {
		return "java-" + Runtime.version().feature();
	}

	public static void register(Connection conn) throws SQLException {
		collation(conn, "LOCALIZED", Collator.TERTIARY);
		collation(conn, "LOCALIZED_PRIMARY", Collator.PRIMARY);
		collation(conn, "LOCALIZED_SECONDARY", Collator.SECONDARY);
		collation(conn, "LOCALIZED_TERTIARY", Collator.TERTIARY);
		// Profiling of the native extension: there is none here, so it reports it is off.
		Function.create(conn, "palm_profile", new Function() {
			@Override
			protected void xFunc() throws SQLException {
				result(0);
			}
		});
		// The native extension's change notifiers do not exist here: nothing to reset.
		Function.create(conn, "palm_reset_notifiers", new Function() {
			@Override
			protected void xFunc() throws SQLException {
				result(0);
			}
		});
	}

	private static void collation(Connection conn, String name, int strength) throws SQLException {
		final Collator collator = Collator.getInstance(locale);
		collator.setStrength(strength);
		Collation.create(conn, name, new Collation() {
			@Override
			protected int xCompare(String a, String b) {
				synchronized (collator) {
					return collator.compare(a, b);
				}
			}
		});
	}
}
