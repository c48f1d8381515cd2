/*
 * Stand-in for the maker's PropertyUtils, which cannot be had here: framework properties, or
 * system properties when no BundleContext is given.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {

	public static String getProperty(BundleContext bc, String key, String def) {
		String value = (bc != null) ? bc.getProperty(key) : System.getProperty(key);
		return value == null ? def : value;
	}

	public static boolean getBoolean(BundleContext bc, String key) {
		return Boolean.valueOf(getProperty(bc, key, "false").trim()).booleanValue();
	}

	public static int getInteger(BundleContext bc, String key, int def) {
		try {
			return Integer.parseInt(getProperty(bc, key, Integer.toString(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
