/*
 * Stand-in for the ksoap2 SOAP library (see org.ksoap2.SoapEnvelope): a named element in a
 * namespace with ordered, named properties.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
	private final String namespace;
	private final String name;
	final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String propertyName, Object value) {
		properties.put(propertyName, value);
		return this;
	}

	/** The property's value; a name the object does not hold throws. */
	public Object getProperty(String propertyName) {
		if (!properties.containsKey(propertyName)) {
			throw new RuntimeException("illegal property: " + propertyName);
		}
		return properties.get(propertyName);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append("; ");
		}
		return text.append('}').toString();
	}
}
