/*
 * Loads the messaging router's handler routing and default-handler settings from Java properties
 * files under /etc/messagingrouter. getWapHandlers and getSmsHandlers rescan a handler directory
 * on every call and parse each file through getHandlers. They keep only files that define both of
 * their two keys: WAP handlers are grouped into lists per application id, while each SMS regex
 * pattern maps to one handler. The defaults and Bluetooth settings files are cached in static
 * fields, and the public getters reread them only when the file's modification time differs from
 * the one recorded at the last load.
 */
package com.belraria.messagingrouter;

import com.belraria.oasis.util.ZoneLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class MessagingRouterPrefs {
	
	protected static ZoneLogger logger= MessagingRouterService.getLogger(MessagingRouterPrefs.class.getSimpleName());
	/**
	 * Ends in the platform separator, so the handler directory paths are formed by plain
	 * concatenation.
	 */
	private static final String MESSAGINGROUTER_ETC_PATH="/etc/messagingrouter"+File.separator;
	private static final String DEFAULT_SETTINGS_FILE="defaults";
    private static final String BLUETOOTH_MESSAGING_SETTINGS_FILE="bluetoothsettings";

	private static final String WAP_HANDLERS_PATH=MESSAGINGROUTER_ETC_PATH+"waphandlers"+File.separator;
	private static final String SMS_HANDLERS_PATH=MESSAGINGROUTER_ETC_PATH+"smshandlers"+File.separator;
	private static final String PROP_DEFAULTSMSHANDLER="defaultSmsHandler";
	private static final String PROP_DEFAULT_BLUETOOTH_SMSHANDLER="btServiceSMSHandler";
	private static final String PROP_DEFAULTSMSONSIMHANDLER="defaultSmsOnSimNotificationHandler";
	private static final String PROP_XWAPAPPID="xWapAppId";
	private static final String PROP_WAPHANDLER="wapHandler";
	private static final String PROP_SMSREGEXPATTERN="smsRegexPatternToMatchOn";
	private static final String PROP_SMSHANDLER="smsHandler";
	/**
	 * Modification time seen at the last load of the defaults file; the initial 0 makes the first
	 * call with an existing file load it.
	 */
	private static long defaultFileLastModifiedTime=0;
	/**
	 * Stays null until the defaults file is loaded, and becomes null again when a reload finds no
	 * such key.
	 */
	private static String defaultSmsHandler=null;
	private static String defaultSmsOnSimNotificationHandler=null;
    private static long btSettingsFileLastModifiedTime=0;
    private static String btServiceSmsHandler=null;

	
	/**
	 * Returns null when the argument is null or does not exist, or when opening fails; a directory
	 * passes exists() but FileInputStream rejects it with FileNotFoundException. If load throws
	 * IOException, the Properties object already exists, so a partly filled or empty one is
	 * returned instead of null.
	 */
	private static Properties getHandlers(File fileName){
		Properties props=null;
		if(null!=fileName && fileName.exists()){
			if(logger.getLogger().isFinerLoggable) logger.finer("Getting Handler Properties From:" + fileName.getAbsoluteFile());
			FileInputStream fileContents;
			try {
				fileContents = new FileInputStream(fileName);
				props=new Properties();
				props.load(fileContents);
				fileContents.close();
			} catch (FileNotFoundException e) {
				logger.severe("Can't Find Defaults", e);
			} catch (IOException e) {
				logger.severe("Can't Read defaults", e);
			}
		}
		return props;
	}
	
	/**
	 * Returns null when the directory is absent (listFiles gives null) or when no file yields both
	 * keys. Several files may share an application id: files with X=A and X=B give {X=[A, B]}, in
	 * whatever order listFiles returns them.
	 */
	public static Hashtable<String, ArrayList<String>> getWapHandlers(){
		Hashtable<String, ArrayList<String>>wapHandlers=null;
		File wapHandlerDir=new File(WAP_HANDLERS_PATH);
		File[] handlerFiles=wapHandlerDir.listFiles();
		if(null!=handlerFiles){
			wapHandlers=new Hashtable<String, ArrayList<String>>();
			for(File wapHandlerFile:handlerFiles){
				Properties props=getHandlers(wapHandlerFile);
				if(null!=props){
					String xWapAppId=props.getProperty(PROP_XWAPAPPID);
					String wapHandler=props.getProperty(PROP_WAPHANDLER);
					// Hashtable rejects null keys and values, so both properties must be present
					// before insertion.
					if(null!=xWapAppId && null!=wapHandler){
						logger.finer("Found WAP Handlers Values appId:"+xWapAppId+" and Handler:"+wapHandler);
						ArrayList<String> listOfHandlers=wapHandlers.get(xWapAppId);
						if(null==listOfHandlers){
							listOfHandlers=new ArrayList<String>(1);
							wapHandlers.put(xWapAppId, listOfHandlers);
						}
						listOfHandlers.add(wapHandler);
					}
				}
			}
			// An empty result is collapsed to null, so callers have a single no-handlers case to
			// test.
			if(0==wapHandlers.size()) wapHandlers=null;
		}
		return wapHandlers;
		
	}
	
	/**
	 * Same scan as getWapHandlers, but each pattern keeps one handler: when two files use the same
	 * pattern, the file listed later replaces the earlier entry.
	 */
	public static Hashtable<String, String> getSmsHandlers(){
		Hashtable<String, String> smsHandlers=null;
		File smsHandlerDir=new File(SMS_HANDLERS_PATH);
		File[] handlerFiles=smsHandlerDir.listFiles();
		if(null!=handlerFiles){
			smsHandlers=new Hashtable<String, String>();
			for(File smsHandlerFile:handlerFiles){
				Properties props=getHandlers(smsHandlerFile);
				if(null!=props){
					String smsRegexPattern=props.getProperty(PROP_SMSREGEXPATTERN);
					String smsHandler=props.getProperty(PROP_SMSHANDLER);
					if(null!=smsRegexPattern && null!=smsHandler){
						logger.finer("Found SMS Handlers Values regex pattern:"+smsRegexPattern+" and Handler:"+smsHandler);
						smsHandlers.put(smsRegexPattern,smsHandler);
					}
				}
			}
			if(0==smsHandlers.size()) smsHandlers=null;
		}
		return smsHandlers;
	}
	
	private static void readDefaultsFromFile(){
		File defaultsFile=new File(MESSAGINGROUTER_ETC_PATH+"/"+DEFAULT_SETTINGS_FILE);
		// A missing file leaves the previously cached values in place. A changed timestamp
		// replaces both values together, even if only one key changed.
		if(defaultsFile.exists() && defaultFileLastModifiedTime!=defaultsFile.lastModified()){
			defaultFileLastModifiedTime=defaultsFile.lastModified();
			FileInputStream fileContents;
			try {
				fileContents = new FileInputStream(defaultsFile);
				Properties props=new Properties();
				props.load(fileContents);
				defaultSmsHandler=props.getProperty(PROP_DEFAULTSMSHANDLER);
				defaultSmsOnSimNotificationHandler=props.getProperty(PROP_DEFAULTSMSONSIMHANDLER);
				logger.finer("Properties: Default Sms Handler:" + defaultSmsHandler+" Default Sms On Sim Handler:" + defaultSmsOnSimNotificationHandler);
				fileContents.close();
			} catch (FileNotFoundException e) {
				logger.severe("Can't Find Defaults", e);
			} catch (IOException e) {
				logger.severe("Can't Read defaults", e);
			}
		}
	}

    private static void readBluetoothSettingsFromFile() {
        File btSettingsFile=new File(MESSAGINGROUTER_ETC_PATH+"/"+BLUETOOTH_MESSAGING_SETTINGS_FILE);
        if(btSettingsFile.exists() && btSettingsFileLastModifiedTime!=btSettingsFile.lastModified()){
            btSettingsFileLastModifiedTime=btSettingsFile.lastModified();
            FileInputStream fileContents;
            try {
                fileContents = new FileInputStream(btSettingsFile);
                Properties props=new Properties();
                props.load(fileContents);
                btServiceSmsHandler=props.getProperty(PROP_DEFAULT_BLUETOOTH_SMSHANDLER);
                logger.finer("Properties: Bluetooth SMS Handler:" + btServiceSmsHandler);
                fileContents.close();
            } catch (FileNotFoundException e) {
                logger.severe("Can't Find Defaults", e);
            } catch (IOException e) {
                logger.severe("Can't Read defaults", e);
            }
        }
    }

    /**
     * Each call checks the settings file, so an edited file takes effect on the next call without
     * a restart.
     */
    public static String getBluetoothServiceSmsHandler() {
        readBluetoothSettingsFromFile();
        logger.finest("Bluetooth Sms Handler:"+btServiceSmsHandler);
        return btServiceSmsHandler;
    }

    public static String getDefaultSmsHandler(){
		readDefaultsFromFile();
		logger.finest("Default Sms Handler:"+defaultSmsHandler);
		return defaultSmsHandler;
	}

	/**
	 * Shares the defaults file and its cache with getDefaultSmsHandler; whichever getter notices
	 * the change first reloads both values.
	 */
	public static String getDefaultSmsOnSimNotificationHandler(){
		readDefaultsFromFile();
		logger.finest("Default Sms On Sim Notification Handler:"+defaultSmsOnSimNotificationHandler);
		return defaultSmsOnSimNotificationHandler;
	}
	
	
}
