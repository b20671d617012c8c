/*
 * Callback that receives a JDBC ResultSet for processing.
 */
package com.belraria.oasis.activerecord;

import java.sql.ResultSet;

public interface ResultSetHandler
{
	void handleResultSet(ResultSet rs);
}
