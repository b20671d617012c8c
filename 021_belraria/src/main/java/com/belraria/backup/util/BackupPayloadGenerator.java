/*
 * Builds the JSON strings the backup service sends as status, progress, error and preference
 * payloads. Most builders start from createJSONState, which maps a BackupState to a STATUS text
 * and sets returnValue to true. Each builder then adds its own fields and returns the serialized
 * object. On JSON errors the builders fall back to null or an empty string, depending on the
 * method, so callers must handle both. The constructor takes a service argument but keeps none of
 * it; only the two key-name fields and the logger are held.
 */
package com.belraria.backup.util;

import com.belraria.backup.BackupService.BackupState;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.util.DebugLogger;

import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class BackupPayloadGenerator {

    /**
     * Key names used only by getErrorObject.
     */
    private String ERRORCODE = "ERROR_CODE";
    private String ERRORMESSAGE = "MESSAGE";
   
 	
 	private final DebugLogger logger = 
 			DebugLogger.getLogger("BackupPayloadGenerator");
 	
    public BackupPayloadGenerator(LunaARService service) {
    	
    }
    
    /**
     * Writes {"ERROR_CODE":code,"MESSAGE":message} with JSONWriter, so the keys come out in this
     * order. The result is logged at severe level, and an empty string is returned if writing
     * fails.
     */
    public String getErrorObject(String errorcode, String errorMessage) {
    	StringWriter writer = new StringWriter();
		try {
			JSONWriter jwriter = new JSONWriter(writer);
			jwriter = jwriter.object();
			
			jwriter.key(ERRORCODE);
			jwriter.value(errorcode);
			
			jwriter.key(ERRORMESSAGE);
			jwriter.value(errorMessage);
			
			jwriter.endObject();
			
			logger.severe(writer.toString());
			return writer.toString();
		} catch (Exception ex) {
			logger.severe(ex.getMessage());
		}
		return "";
    	
    }
	
	/**
	 * Unlike the three-string overload, this one lets JSONException escape and uses the upper-case
	 * ERROR key. notify is true only for a positive duration: 0 gives notify false with duration
	 * 0, while 5 gives notify true with duration 5.
	 */
	public String getStateWithError( BackupState state, 
			String errorMessage, int notificationDuration
			) throws JSONException {
		JSONObject obj = createJSONState(state);
		obj.put("ERROR", errorMessage);
		obj.put("notify",notificationDuration > 0 ? true:false);
		obj.put("duration", notificationDuration);
		String error = obj.toString();
		logger.severe(error);
		return error;
	}

	/**
	 * For example, 40 yields an object with STATUS DataImportInProgress, returnValue true and
	 * percent 40. Returns null if building fails.
	 */
	public String getDataImportProgressPercentage(int percent) {
		try{
			JSONObject obj = createJSONState(BackupState.IMPORT_INPROGRESS);
			obj.put("percent", percent);
			String p = obj.toString();
			logger.info(p);
			return p;
		} catch (Exception ex) {
			return null;
		}
		
	}

	/**
	 * Reports preparation progress under STATUS Preparing. index is sent as total, and serialized
	 * is sent under the key "serialzied" exactly as written.
	 */
	public String getPreparationPercentage(int index, int serialized) {
		try{
			JSONObject obj = createJSONState(BackupState.PREPARE_INITIATED);
			obj.put("total", index);
			obj.put("serialzied", serialized );
			String p = obj.toString();
			logger.info(p);
			return p;
		} catch (Exception ex) {
			return null;
		}
		
	}
	/**
	 * Same shape as the import progress payload but with STATUS InProgress.
	 */
	public String getProgressPercentage(int percent) {
		try{
			JSONObject obj = createJSONState(BackupState.INPROGRESS);
			obj.put("percent", percent);
			String p = obj.toString();
			logger.info(p);
			return p;
		} catch (Exception ex) {
			return null;
		}
		
	}
	/**
	 * Uses lower-case error and errordesc keys, unlike the ERROR key of the other overload.
	 * Returns null on a JSON error.
	 */
	public String getStateWithError( BackupState state, 
			String errorcode, String errordesc) {
		try{
			JSONObject obj = createJSONState(state);
			obj.put("error", errorcode);
			obj.put("errordesc", errordesc);

			String p = obj.toString();
			logger.info(p);
			return p;
		} catch (JSONException ex) {
			return null;
		}
	}

	// STATUS notify values
	public String getState(  BackupState state, int  notification ) {
		try{
			JSONObject obj = createJSONState( state );

			// Any positive notification count gives notify true; zero or a negative count gives
			// false.
			obj.put("notify",notification>0? true:false );

			String p = obj.toString();
			logger.info(p);
			return p;
		} catch (JSONException ex) {
			return null;
		}
	}
	
	/**
	 * Plain status with no extra fields; for example, COMPLETE gives STATUS Complete and
	 * returnValue true.
	 */
	public String getState(  BackupState state ) {
		String stateStr = createJSONState( state ).toString();
		logger.info(stateStr);
		return stateStr;
	}
	
	/**
	 * A state with no branch below, or a null state, leaves STATUS as an empty string. The method
	 * returns null only if building the object throws.
	 */
	private JSONObject createJSONState( BackupState state) {
		
		try {
			JSONObject obj = new JSONObject();
			String key = "STATUS";
			String value = "";
			if ( BackupState.INPROGRESS == state) {
				value = "InProgress";
			} else if ( BackupState.PREPARE_INITIATED == state) {
				value ="Preparing";
			} else if ( BackupState.PREPARE_COMPLETE == state) {
				value = "ReadyToTransfer";
			} else if ( BackupState.SUSPEND  == state) {
				value = "Suspend";
			} else if ( BackupState.ABORT  == state) {
				value = "Abort";
			} else if ( BackupState.RESUME  == state) {
				value = "Resume";
			}  else if ( BackupState.COMPLETE  == state) {
				value = "Complete";	
			}  else if ( BackupState.FAILURE == state) {
				value = "Failed";	
			} else if ( BackupState.SUSPEND_ISSUED == state) {
				value = "Suspend triggered";	
			} else if ( BackupState.RESUME_ISSUED == state) {
				value = "Resume started";	
			} else if ( BackupState.IMPORT_INPROGRESS == state) {
				value = "DataImportInProgress";	
			}else if ( BackupState.START == state) {
				value = "restoreInProgress";	
			}
			obj.put(key, value);
			obj.put("returnValue",true);
			return obj;
		}catch(Exception ex){
			logger.severe(ex.getMessage());
		}

		return null;
	}
	
/**
 * Fixed body naming the app BKUP_SRV with an empty category; returns an empty string if writing
 * fails.
 */
public String getPreferencePayLoad() {
		
		StringWriter writer = new StringWriter();
		try {
			JSONWriter jwriter = new JSONWriter(writer);
			jwriter = jwriter.object();
			jwriter.key("appName");
			jwriter.value("BKUP_SRV");
			
			jwriter.key("category");
			jwriter.value("");
			jwriter.endObject();
			return writer.toString();
		} catch (Exception ex) {
			logger.severe(ex.getMessage());
		}
		return "";
	}

	/**
	 * A null rec is sent as "." rather than left out, and optin is passed through as given.
	 */
	public String getLastBackupTimePayLoad(String rec, String optin) {
		JSONObject object = new JSONObject();
		try {
			String value = null;
			if ( rec != null) {
				value = rec;
			} else {
				value = ".";
			}
			object.put("OptIn", optin);
			object.put("lastbackupTime",value);
			object.put("returnValue", true);
			String retValue = object.toString();
			logger.info("returning the value "+ retValue);
			return retValue;
		} catch (Exception ex) {
			logger.severe("", ex);
		}		
		return "";
	}

	/**
	 * status goes out as the strings "true" or "false", not as JSON booleans. A JSON error yields
	 * an empty string.
	 */
	public String getConnectionStatus(BackupState state, 
			boolean status, String reason) {
		try {
			JSONObject obj = createJSONState( state );
			String key = "DATACONNECTION";
			String value = status?"true":"false" ;
			obj.put(key, value);
			key = "REASON";
			value = reason;
			obj.put(key, value);
			String connStr = obj.toString();
			logger.info("Connection Status "+connStr);
			return connStr;
		}catch (JSONException je) {

		}
		return "";
	}

	/**
	 * Sets displayError and notify to true alongside the state, error type and reason, and logs
	 * with the same "Connection Status" prefix as getConnectionStatus.
	 */
	public String getUIErrorMessage(BackupState state, String errorType, String reason) {
		try {
			JSONObject obj = createJSONState( state );
			obj.put("errorType", errorType);
			obj.put("REASON", reason);
			obj.put("displayError", true);
			obj.put("notify", true);
			String connStr = obj.toString();
			logger.info("Connection Status "+connStr);
			return connStr;
		}catch (JSONException je) {

		}
		return "";
	}

	/**
	 * Returns a JSONObject rather than a string, holding Type and returnValue true, or null if
	 * building fails.
	 */
	public JSONObject getNotificationError(String type) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("Type", type);
			obj.put("returnValue", true);

			return obj;
		} catch (Exception ex) {
		}		
		return null;
	}

}
