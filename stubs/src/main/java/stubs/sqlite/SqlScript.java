/*
 * Stands in for the sqlite3 command-line shell reading a script ("sqlite3 file.db3 < script.sql"):
 * runs a SQL script into a new SQLite file through sqlite-jdbc. Used to make the carrier settings
 * database (011_carriernetworksettings/conf/CarrierNetworkSettings.sql) in the working folder.
 *   java stubs.sqlite.SqlScript <script.sql> <database file>
 * An existing database file is replaced. Lines starting with "--" are comments; a statement ends
 * with the line that ends in ";" (a CREATE TRIGGER with the line that ends in "END;").
 */
package stubs.sqlite;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlScript {

	private SqlScript() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: SqlScript <script.sql> <database file>");
			System.exit(2);
		}
		run(new File(args[0]), new File(args[1]));
	}

	/** Makes db (its folder too) from the statements of script. */
	public static void run(File script, File db) throws IOException, SQLException {
		File dir = db.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		for (String suffix : new String[] { "", "-wal", "-shm", "-journal" }) {
			new File(db.getPath() + suffix).delete();
		}
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
		try {
			Statement s = c.createStatement();
			StringBuilder sql = new StringBuilder();
			for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
				String t = sql.toString().trim();
				boolean trigger = t.toUpperCase().startsWith("CREATE TRIGGER");
				// The sqlite3 shell ends a statement at any semicolon that completes it; here only
				// a line ending in ";" ends one.
				if (t.endsWith(";") && (!trigger || t.toUpperCase().endsWith("END;"))) {
					s.execute(t);
					sql.setLength(0);
				}
			}
			s.close();
		} finally {
			c.close();
		}
	}
}
