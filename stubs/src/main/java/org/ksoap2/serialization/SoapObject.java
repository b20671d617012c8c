/*
 * Stands in for kSOAP2's org.ksoap2.serialization.SoapObject (library not served): a complex
 * element, its namespace and name, and its child elements in order (properties).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	protected String namespace;
	protected String name;
	protected List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** Adds an unqualified child element. */
	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		return addProperty(info, value);
	}

	/** Adds a child element named (and qualified) by info. */
	public SoapObject addProperty(PropertyInfo info, Object value) {
		info.value = value;
		properties.add(info);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/** The value of the first child with this name; a missing name throws RuntimeException. */
	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (info.name.equals(name)) {
				return info.value;
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	/** name{child=value; ...}, as kSOAP renders it (an empty untyped element reads "anyType{}"). */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(name).append('{');
		for (PropertyInfo info : properties) {
			buf.append(info.name).append('=').append(info.value).append("; ");
		}
		buf.append('}');
		return buf.toString();
	}
}
