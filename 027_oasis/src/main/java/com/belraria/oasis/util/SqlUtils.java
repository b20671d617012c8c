package com.belraria.oasis.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Contains SQL utility functions. 
 */
public class SqlUtils {
    private static DebugLogger logger = new DebugLogger(SqlUtils.class);    

    /**
     * These are matched as prefixes of the message text, so any detail after them is ignored.
     */
    final static String MALFORMED_DATABASE_SCHEMA_PREFIX_ERROR_MSG = "malformed database schema";
    final static String MALFORMED_DATABASE_IMAGE_ERROR_MSG = "database disk image is malformed";
    final static String NOT_A_DATABASE_ERROR_MSG = "file is encrypted or is not a database";
    
    /**
     * The prefix is present when the message comes from an exception's toString() rather than
     * getMessage(). Stripping it lets both forms match.
     */
    final static String SQL_EXCEPTION_PREFIX = "java.sql.SQLException: ";    
    
    /**
     * Determines if the specified exception message is due to corruption in the database
     * @param message The message from the SQLException
     * @return true if the exception was cause by a corrupted database
     */
    public static boolean isDatabaseCorruptException(String message) {
  
    	if (message == null) {
    		return false;
    	} else if (message.startsWith(SQL_EXCEPTION_PREFIX)) {
    		// Only one leading prefix is stripped, and the match is case-sensitive.
    		// "java.sql.SQLException: file is encrypted or is not a database" returns true.
    		message = message.substring(SQL_EXCEPTION_PREFIX.length());	
    	} 
    	
    	if (message.startsWith(NOT_A_DATABASE_ERROR_MSG) || 
    			message.startsWith(MALFORMED_DATABASE_SCHEMA_PREFIX_ERROR_MSG) ||
    			message.startsWith(MALFORMED_DATABASE_IMAGE_ERROR_MSG)) {
            return true;
	   } 
	
    	return false;
    }

    /**
     * Message returned indicating that the database has been deleted and provides the path.
     */
    public static class DatabaseCorruptionMsg implements JSONString {
       /**
        * JSON key names match the field names exactly. Readers of this message depend on them.
        */
       public boolean deletedDB = false;
       public String  message = null;
       public String  dBPath = null;
    
       /* (non-Javadoc)
        * @see org.json.JSONString#toJSONString()
        */
       public String toJSONString() {
    	   final JSONObject json = new JSONObject();  
    	   try {
    		   json.put("deletedDB", deletedDB);
    		   // JSONObject.put with a null value removes the key, so an unset message or dBPath
    		   // is left out of the output.
    		   json.put("message", message);
    		   json.put("dBPath", dBPath);
    	   } catch (final JSONException e) {
    		   // On failure the keys written so far are still serialized, with the error only
    		   // logged.
    		   logger.warning("", e);
       	}
    	   
    	   return json.toString();
       }
    };
    
    /**
     * Message return indicating that an error occurred on the filesystem.
     */
    public static class FileSystemCorruptionMsg implements JSONString {
       public boolean fsckError = false;
    	    
    	   /* (non-Javadoc)
    	    * @see org.json.JSONString#toJSONString()
    	    */
    	   public String toJSONString() {
    	    	   final JSONObject json = new JSONObject();  
    	    	   try {
    	    		   // This always yields one key, for example {"fsckError":false}.
    	    		   json.put("fsckError", fsckError);
    	    	   } catch (final JSONException e) {
    	    		   logger.warning("", e);
    	       	}
    	    	   
    	    	   return json.toString();
    	   }
    };
}
