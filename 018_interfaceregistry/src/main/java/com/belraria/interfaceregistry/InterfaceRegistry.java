/*
 * Keeps a process-wide registry that maps interface class names to lists of implementation
 * entries. The registry is built lazily on first use by parsing the configuration directory, and
 * it can later be extended from extra streams or through method calls. Every public operation
 * except createNewInstance is a static synchronized method that goes through getInstance, so the
 * single shared table is touched under the class lock. Lookups key on Class.getName and entries
 * match implementations by name, so classes are only loaded when getImplementationClasses resolves
 * them. An interface's list is created on its first add, and its key is dropped once its last
 * implementation is removed.
 */
package com.belraria.interfaceregistry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class InterfaceRegistry {	
	/** Map that keeps track of which interfaces have implementation classes and what those impl classes are **/
	protected final Hashtable<String, List<InterfaceImplementation>> registry;
	
	private static InterfaceRegistry instance;
	
	private InterfaceRegistry() {
		registry = new Hashtable<String, List<InterfaceImplementation>>();
		
		// The configuration directory is scanned here, so the first call to any method that
		// reaches getInstance pays for that scan.
		InterfaceRegistryParser parser = new InterfaceRegistryParser(this);
		parser.parse();
	}
	
	protected static synchronized InterfaceRegistry getInstance() {
		if (instance == null) {
			instance = new InterfaceRegistry();
		}
		return instance;
	}
	
	public static synchronized void addConfig(InputStream stream) {
		// Parsing appends to the existing lists, so an implementation named in two streams appears
		// twice, whereas addImplementationClass skips duplicates.
		InterfaceRegistryParser parser = new InterfaceRegistryParser(getInstance());
		parser.parseFromStream(stream);
	}
	
	public static synchronized <T> List<Class<T>> getImplementationClasses(Class<T> interfaceClass) {
		List<Class<T>> implementationClasses = new ArrayList<Class<T>>();
		String className;
		Class<T> iClass;			
		
		List<InterfaceImplementation> implementations = getInstance().registry.get(interfaceClass.getName());
		if (implementations != null ) {
			for (InterfaceImplementation implementation : implementations) {
				className = implementation.implementationClass;
				try {
					iClass = (Class<T>) Class.forName(className);
					implementationClasses.add(iClass);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return implementationClasses;
	}
	
	public static synchronized <T> JSONObject getImplementationData(Class<T> interfaceClass, Class<? extends T> implementationClass) {
		JSONObject jsonObject = null;
		// Returns null both when the pair is not registered and when it is registered without
		// data.
		InterfaceImplementation implementation = getInterfaceImplementation(interfaceClass, implementationClass);
		if (implementation != null) {
			jsonObject = implementation.jsonData;
		} 
		
		return jsonObject;
	}
	
	public static synchronized <T> void setImplementationData(Class<T> interfaceClass, Class<? extends T> implementationClass, JSONObject data) {
		InterfaceImplementation implementation = getInterfaceImplementation(interfaceClass, implementationClass);
		// Setting data for an unregistered pair is silently ignored, so the pair must first be
		// added with addImplementationClass or through configuration.
		if (implementation != null) {
			implementation.jsonData = data;
		} 
	}
	
	/**
	 * Not synchronized itself; it relies on its callers holding the class lock, and it returns the
	 * first entry whose name matches.
	 */
	private static <T> InterfaceImplementation getInterfaceImplementation(Class<T> interfaceClass, Class<? extends T> implementationClass) {
		String interfaceClassName = interfaceClass.getName();
		String implementationClassName = implementationClass.getName();
		List<InterfaceImplementation> implementations = getInstance().registry.get(interfaceClassName);
		if (implementations != null) {
			for (InterfaceImplementation implementation : implementations) {
				if (implementation.implementationClass.equals(implementationClassName)) {
					return implementation;
				}
			}
		} 
		
		return null;
	}
	
	public static synchronized <T> void addImplementationClass(Class<T> interfaceClass, Class<? extends T> implementationClass) {
		String interfaceClassName = interfaceClass.getName();
		String implementationClassName = implementationClass.getName();
		
		List<InterfaceImplementation> implementations = getInstance().registry.get(interfaceClassName);
		if (implementations == null) {
			implementations = new ArrayList<InterfaceImplementation>();
			getInstance().registry.put(interfaceClassName, implementations);
		}
		
		boolean alreadyExists = false;
		// Scans the whole list for a name match so the same implementation is not added twice
		// through this method.
		for (InterfaceImplementation implementation : implementations) {
			if (implementation.implementationClass.equals(implementationClassName)) {
				alreadyExists = true;
			}
		}
		
		if (!alreadyExists) {
			implementations.add(new InterfaceImplementation(implementationClassName));
		}
	}
	
	public static synchronized <T> void removeImplementationClass(Class<T> interfaceClass, Class<? extends T> implementationClass) {
		String interfaceClassName = interfaceClass.getName();
		String implementationClassName = implementationClass.getName();
		
		List<InterfaceImplementation> implementations = getInstance().registry.get(interfaceClassName);
		if (implementations != null) {
			ArrayList<InterfaceImplementation> toBeRemoved = new ArrayList<InterfaceImplementation>();

			// Collect first, then remove, so the list isn't modified while iterating over it.
			for (InterfaceImplementation implementation : implementations) {
				if (implementation.implementationClass.equals(implementationClassName)) {
					toBeRemoved.add(implementation);
				}
			}

			for (InterfaceImplementation implementation : toBeRemoved) {
				implementations.remove(implementation);
			}
			
			// Drops the empty key so registry.get returns null again and a later add starts a
			// fresh list.
			if (implementations.size() < 1) {
				getInstance().registry.remove(interfaceClassName);
			}
		}
	}
	
	/**
	 * Calls the no-argument constructor without taking the class lock; access or instantiation
	 * failures are printed and null is returned.
	 */
	public static <T> T createNewInstance(Class<T> klass) {
		T object = null;

		try {
			object = klass.newInstance();
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * Deletes all state from this registry.
	 */
	public static synchronized void DESTROY() {
		// Only the table is cleared and the singleton stays, so the directory is not read again
		// and the registry stays empty until entries are added. Called before anything else, it
		// first builds the instance, scanning the directory, and then clears it.
		getInstance().registry.clear();
	}
}
