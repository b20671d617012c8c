/*
 * Stands in for the platform's native sqlite service (com.belraria.sqlite.Service), used only
 * when the ORM setting sqlite.service is on. It keeps the opened database file and runs
 * "db/query" statements on it through sqlite-jdbc.
 */
package com.belraria.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONException;
import org.json.JSONObject;

public final class Service {
	private static Connection connection;

	private Service() {
	}

	public static synchronized void Start() {
	}

	/** Runs db/open {"file"} or db/query {"query"}; returns the reply as JSON text. */
	public static synchronized String InvokeMethod(String method, String params) {
		try {
			JSONObject p = new JSONObject(params);
			if (method.equals("db/open")) {
				if (connection != null)
					connection.close();
				connection = DriverManager.getConnection("jdbc:sqlite:" + p.getString("file"));
				stubs.sqlite.PalmExtension.register(connection);
				return "{\"returnValue\":true}";
			}
			if (method.equals("db/query") && connection != null) {
				Statement s = connection.createStatement();
				try {
					s.execute(p.getString("query"));
				} finally {
					s.close();
				}
				return "{\"returnValue\":true}";
			}
			return "{\"returnValue\":false,\"errorText\":\"unknown method or no database\"}";
		} catch (JSONException e) {
			return "{\"returnValue\":false,\"errorText\":" + JSONObject.quote(e.getMessage()) + "}";
		} catch (SQLException e) {
			return "{\"returnValue\":false,\"errorText\":" + JSONObject.quote(e.getMessage()) + "}";
		}
	}
}
