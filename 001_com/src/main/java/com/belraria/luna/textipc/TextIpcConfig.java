package com.belraria.luna.textipc;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Singleton that loads initial configuration options for text ipc and
 * exposes the configurations in a simple format.
 */
public class TextIpcConfig {
	
	private static final String nfs = "/exported/joplin_root";
	private static final String palmIpcInterfaces = "/etc/palmipcinterfaces.conf";
	private static final String windowsPalmIpcInterfaces = "palmipcinterfaces.conf";
	private static final String palmIpcGeneral = "/etc/palmipcgeneral.conf";
	private static final String windowsPalmIpcGeneral = "palmipcgeneral.conf";
	
	//general settings
	private Hashtable<String, Hashtable<String, String>> palmipcgeneral;
	
	//broker interface settings
	private Hashtable<String, Hashtable<String, String>> palmipcinterfaces;
	
	private static TextIpcConfig instance;
	
	/**
	 * The constructor stores itself in instance before loading files, so getInstance returns the
	 * same object on later calls; a failed load leaves empty tables rather than null.
	 */
	private TextIpcConfig() {
		instance = this;
		
		initializePalmIpcGeneral();
		initializePalmIpcInterfaces();
	}
	
	/**
	 * Synchronized so that two threads cannot both see a null instance and build two
	 * configurations.
	 */
	public synchronized static TextIpcConfig getInstance() {
		if(instance == null)
			return new TextIpcConfig();
		else
			return instance;
	}
	
	/**
	 * <p> Returns the Hashtable mapping all the options for a specific group
	 * in the palmipcgeneral.conf configuration file onto the String values for each.
	 * @param groupName Name of the group to retrieve.
	 * @return Hashtable mapping all the options in the grouo onto their values. Null
	 * if groupname does not exist or configuration processing encountered a problem.
	 */
	public Hashtable<String, String> getIpcGeneralGroup(String groupName) {
		// Null is returned both for an unknown group and for a table that was never set.
		if(palmipcgeneral != null)
			return palmipcgeneral.get(groupName);
		else
			return null;
	}
	
	/**
	 * <p> Returns the Hashtable mapping all the options for a specific group
	 * in the palmipcinterfaces.conf configuration file onto the String values for each.
	 * @param groupName Name of the group to retrieve.
	 * @return Hashtable mapping all the options in the grouo onto their values. Null
	 * if groupname does not exist or configuration processing encountered a problem.
	 */
	public Hashtable<String, String> getIpcInterfacesGroup(String groupName) {
		if(palmipcinterfaces != null)
			return palmipcinterfaces.get(groupName);
		else
			return null;
	}
	
	/**
	 * Lookup order is the absolute path, then the same path under the nfs prefix, then a relative
	 * file in the working directory; the first one that opens wins.
	 */
	private void initializePalmIpcInterfaces() {
		palmipcinterfaces = new Hashtable<String, Hashtable<String, String>>();
		BufferedReader fileReader = null;

		try {
			fileReader = new BufferedReader(new FileReader(palmIpcInterfaces));
		} catch (FileNotFoundException e) {
			try {
				fileReader = new BufferedReader(new FileReader(nfs + palmIpcInterfaces));
			} catch (FileNotFoundException e1) {			
				try {
					fileReader = new BufferedReader(new FileReader(windowsPalmIpcInterfaces));
				} catch (FileNotFoundException e2) {}
			}
		}
		
		// If no file opened, fileReader is still null here and is handed to ConfigReader as is.
		try {
			ConfigReader reader = new ConfigReader();
			// On an IOException the table keeps the empty value from the start of this method, so
			// lookups return null per group instead of failing.
			palmipcinterfaces = reader.getAllGroupKeyValues(fileReader);
		} catch (IOException e) {
			//do nothing
		} finally {
			// Closing runs whether parsing succeeded or not; the null check covers the case where
			// every path was missing.
			try {
				if(fileReader != null)
					fileReader.close();
			} catch (IOException e) {
				//shouldn't happen
			}
		}
	}
	
	/**
	 * Same three-step lookup and error handling as initializePalmIpcInterfaces, applied to the
	 * general configuration file.
	 */
	private void initializePalmIpcGeneral() {
		palmipcgeneral = new Hashtable<String, Hashtable<String, String>>();
		BufferedReader fileReader = null;
		
		try {
			fileReader = new BufferedReader(new FileReader(palmIpcGeneral));
		} catch (FileNotFoundException e) {
			try {
				fileReader = new BufferedReader(new FileReader(nfs + palmIpcGeneral));
			} catch (FileNotFoundException e1) {			
				try {
					fileReader = new BufferedReader(new FileReader(windowsPalmIpcGeneral));
				} catch (FileNotFoundException e2) {}
			}
		}
		
		try {
			ConfigReader reader = new ConfigReader();
			palmipcgeneral = reader.getAllGroupKeyValues(fileReader);
		} catch (IOException e) {
			//do nothing
		} finally {
			try {
				if(fileReader != null)
					fileReader.close();
			} catch (IOException e) {
				//shouldn't happen
			}
		}
	}
}
