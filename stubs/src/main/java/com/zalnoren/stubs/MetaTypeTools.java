/*
 * Stand-in for the maker's MetaTypeUtils service: validates and converts values against the
 * attribute definitions that MetaDataService provides for a PID.
 */
package com.zalnoren.stubs;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.felix.metatype.AD;
import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.MetaTypeUtils;
import org.mbs.services.metatype.Util;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

class MetaTypeTools implements MetaTypeUtils {

	private final MetaDataManager manager;

	MetaTypeTools(MetaDataManager manager) {
		this.manager = manager;
	}

	/** The PID's attribute definitions by ID; empty when it has no metadata. */
	private Hashtable<String, AttributeDefinition> definitions(String pid) {
		Hashtable<String, AttributeDefinition> result = new Hashtable<String, AttributeDefinition>();
		MetaTypeProviderExtern mtp = manager.getMetaTypeProvider(pid, true);
		ObjectClassDefinition ocd = (mtp == null) ? null : mtp.getObjectClassDefinition(pid, null);
		AttributeDefinition[] ads = (ocd == null) ? null : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (int i = 0; ads != null && i < ads.length; i++) {
			result.put(ads[i].getID(), ads[i]);
		}
		return result;
	}

	public Dictionary validateProperties(String pid, Dictionary properties, int mode) {
		Hashtable<String, AttributeDefinition> ads = definitions(pid);
		Hashtable<Object, String> errors = new Hashtable<Object, String>();
		for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			AttributeDefinition ad = ads.get(key);
			if (ad == null) {
				continue;
			}
			Object value = properties.get(key);
			String message = ad.validate(value instanceof String ? (String) value : getTypeAndString(value)[1]);
			if (message != null && message.length() > 0) {
				errors.put(key, message.startsWith("%") ? message.substring(1) : message);
			}
		}
		return errors.isEmpty() ? null : errors;
	}

	public Dictionary convertProperties(String pid, Dictionary properties) {
		Hashtable<String, AttributeDefinition> ads = definitions(pid);
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();
		for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = properties.get(key);
			AttributeDefinition ad = ads.get(key);
			if (ad != null && value instanceof String) {
				String text = (String) value;
				value = Util.getRealObject(ad.getCardinality() == 0 ? new String[] {text} : AD.splitList(text),
						ad.getCardinality(), ad.getType(), null);
			}
			result.put(key, value);
		}
		return result;
	}

	public String[] getTypeAndString(Object value) {
		if (value == null) {
			return new String[] {"null", "null"};
		}
		StringBuilder text = new StringBuilder();
		if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				text.append(i == 0 ? "" : ",").append(Array.get(value, i));
			}
			return new String[] {value.getClass().getComponentType().getName() + "[]", text.toString()};
		}
		if (value instanceof Collection) {
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
				text.append(text.length() == 0 ? "" : ",").append(it.next());
			}
			return new String[] {value.getClass().getName(), text.toString()};
		}
		return new String[] {value.getClass().getName(), value.toString()};
	}
}
