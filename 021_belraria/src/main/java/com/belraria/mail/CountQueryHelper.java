/*
 * Collects the single integer result of a count query run through ActiveRecord.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ResultSetHandler;
import com.belraria.oasis.util.ServiceLogger;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CountQueryHelper implements ResultSetHandler {
    private static ServiceLogger logger = new ServiceLogger("com.belraria.mail");
    /**
     * Kept only for the warning log.
     */
    private String query = null;
    private int count = 0;
    
    public CountQueryHelper(String query) {
        this.query = query;
    }
    
    @Override
    public void handleResultSet(ResultSet rs)  {
        // The count stays 0 on a null ResultSet, an empty result or an SQLException, so 0 can also
        // mean failure.
        if (rs == null) {
            logger.info("Got null ResultSet from ActiveRecord");
            return;
        }
        
        try {
            if (rs.next()) {
                // Reads column 1 of the first row only.
                count = rs.getInt(1);
            }
        } catch (SQLException sqlException) {
            logger.warning("Failed to get count for query '"+query+"', due to exception: ",sqlException);
        }
    }
    
    public String getQuery() {
        return query;
    }

    public int getCountResult() {
        return count;
    }
}
