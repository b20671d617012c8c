/*
 * Stands in for kSOAP2's org.ksoap2.serialization.SoapPrimitive (library not served): the text of
 * a simple element read from a response, with its xsi:type (namespace, name) when one was given.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

	String namespace;
	String name;
	String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
