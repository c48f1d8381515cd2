/*
 * Stand-in for the maker's metatype Util, which cannot be had here.
 */
package org.mbs.services.metatype;

import java.lang.reflect.Array;
import java.util.Vector;

import org.osgi.service.metatype.AttributeDefinition;

public class Util {

	/**
	 * Turns value strings into the attribute type: a single value for cardinality 0, an array
	 * for a positive one, a Vector for a negative one.
	 */
	public static Object getRealObject(String[] values, int cardinality, int type, Object unused) {
		if (cardinality == 0) {
			return (values.length == 0) ? null : convert(values[0], type);
		}
		if (cardinality < 0) {
			Vector result = new Vector(values.length);
			for (int i = 0; i < values.length; i++) {
				result.addElement(convert(values[i], type));
			}
			return result;
		}
		Object result = Array.newInstance(typeClass(type), values.length);
		for (int i = 0; i < values.length; i++) {
			Array.set(result, i, convert(values[i], type));
		}
		return result;
	}

	static Class typeClass(int type) {
		switch (type) {
		case AttributeDefinition.LONG: return Long.class;
		case AttributeDefinition.INTEGER: return Integer.class;
		case AttributeDefinition.SHORT: return Short.class;
		case AttributeDefinition.CHARACTER: return Character.class;
		case AttributeDefinition.BYTE: return Byte.class;
		case AttributeDefinition.DOUBLE: return Double.class;
		case AttributeDefinition.FLOAT: return Float.class;
		case AttributeDefinition.BOOLEAN: return Boolean.class;
		default: return String.class;
		}
	}

	static Object convert(String value, int type) {
		String v = value.trim();
		switch (type) {
		case AttributeDefinition.LONG: return Long.valueOf(v);
		case AttributeDefinition.INTEGER: return Integer.valueOf(v);
		case AttributeDefinition.SHORT: return Short.valueOf(v);
		case AttributeDefinition.CHARACTER:
			if (v.length() != 1) {
				throw new IllegalArgumentException("Not a character: " + value);
			}
			return Character.valueOf(v.charAt(0));
		case AttributeDefinition.BYTE: return Byte.valueOf(v);
		case AttributeDefinition.DOUBLE: return Double.valueOf(v);
		case AttributeDefinition.FLOAT: return Float.valueOf(v);
		case AttributeDefinition.BOOLEAN: return Boolean.valueOf(v);
		default: return value;
		}
	}
}
