package com.belraria.oasis.activerecord;

/**
 * Base for database access models bound to a session.
 */

public abstract class DatabaseModel {

    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String RESET = "reset";

    
	/**
	 * Session this model was created for; 0 until set by the constructor.
	 */
	long sessionId = 0;

	/**
	 * Create this model for a session id
	 */
    public DatabaseModel(long sessionId) {
    	this.sessionId = sessionId;
    }

    protected long getLongId(String suid){
    	return ActiveRecord.getIdAsLong(suid);
    }

}
