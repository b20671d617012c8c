/*
 * Pairs an implementation class name, kept as a string and loaded only on lookup, with optional
 * JSON data that is null when absent.
 */
package com.belraria.interfaceregistry;

import org.json.JSONObject;

class InterfaceImplementation {
	String implementationClass;
	JSONObject jsonData;
	
	InterfaceImplementation(String implementationClass) {
		this.implementationClass = implementationClass;
		jsonData = null;
	}
	
	InterfaceImplementation(String implementationClass, JSONObject jsonData) {
		this.implementationClass = implementationClass;
		this.jsonData = jsonData;
	}
}
