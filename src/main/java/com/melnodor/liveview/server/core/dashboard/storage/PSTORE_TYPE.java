/*
 * Storage backend kinds. parse compares a string with the constant names, optionally ignoring
 * case, and returns null when nothing matches, including for null input.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

public enum PSTORE_TYPE {

	FILE, 
	H2;
	
	public static PSTORE_TYPE parse(String resourceType, boolean ignoreCase) {
		for (PSTORE_TYPE type : PSTORE_TYPE.values()) {
			final String typeName = type.toString();
			if (ignoreCase ? typeName.equalsIgnoreCase(resourceType) : typeName.equals(resourceType)) {
				return type;
			}
		}
		return null;
	}

}
