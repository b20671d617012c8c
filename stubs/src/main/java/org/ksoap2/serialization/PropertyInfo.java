/*
 * Stands in for kSOAP2's org.ksoap2.serialization.PropertyInfo (library not served): the name,
 * namespace and value of one child element of a SoapObject.
 */
package org.ksoap2.serialization;

/**
 * Holds no type, unlike kSOAP2's PropertyInfo.
 */
public class PropertyInfo {

	public String name;

	/** The element's namespace; null writes it unqualified. */
	public String namespace;

	public Object value;
}
