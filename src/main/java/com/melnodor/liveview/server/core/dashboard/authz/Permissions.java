/*
 * Defines the permission actions as single-bit masks that are combined into an int. The enum
 * supplies helpers to set, clear and test a bit, to build a value from enum constants or a
 * comma-separated name list, and to turn a value back into constants.
 */
package com.melnodor.liveview.server.core.dashboard.authz;

import java.util.LinkedList;
import java.util.List;

public enum Permissions {
	/**
	 * Each action except ANY owns one bit. ANY's mask of -1 sets every bit, so allowing ANY grants
	 * all actions, and testing ANY passes only when every bit is set.
	 */
	ANY(-1), CREATE(1), READ(2), UPDATE(4), DELETE(8), CLONE(16), SHARE(32), PERSONALIZE(64), EXPORT_DATA(128), EXPORT(256);
	
	private int mask;

	Permissions(int mask) {
		this.mask = mask;
	}

	public int allow(int value) {
		return value | mask;
	}
	
	public int disallow(int value) {
		return value & ~mask;
	}
	
	public boolean isAllowed(int value) {
		// All bits of the mask must be present. For example, READ (2) against 6 gives 6 & 2 = 2,
		// so it is allowed.
		return ((value & mask) == mask); 
	}

	public static int generateValue(Permissions... permissions) {
		int value = 0;
		for (Permissions permission : permissions) {
			// For example, READ and UPDATE give 0 | 2 | 4 = 6. Repeating an action changes
			// nothing, and no arguments gives 0.
			value = permission.allow(value);
		}
		return value;
	}
	
	public static int generateValue(String permissions) throws IllegalArgumentException {
		// Pieces are not trimmed, so "read, update" fails on " update". Names are matched
		// case-insensitively through toUpperCase.
		String[] splits = permissions.split(",");
		// A string made only of commas splits into no pieces and is rejected here.
		if (splits.length == 0) { throw new IllegalArgumentException("Invalid permissions");}
		int value = 0;
		for(String split : splits) {
			try {
				value =  Permissions.valueOf(split.toUpperCase()).allow(value);
			} catch( IllegalArgumentException ie ) {
				throw new IllegalArgumentException(String.format("Invalid permission[%s]", split));	
			}
		}
		
		return value;
	}
	
	public static List<Permissions> deducePermissions(int value) {
		List<Permissions> permissions = new LinkedList<Permissions>();
		for(Permissions permission : Permissions.values()) {
			// ANY is skipped, so a value of -1 lists every concrete action instead of ANY.
			if (permission!= ANY && permission.isAllowed(value) ) {
				permissions.add(permission);
			}
		}
		
		return permissions;
	}
	
	public static String toString(boolean lowerCase, boolean skipAny) {
		 StringBuilder sb = new StringBuilder("[");
         for (int i = 0; i < values().length; i++) {
             Permissions value = values()[i];
             if (skipAny && value.compareTo(ANY) == 0) {
                 continue;
             }
             if (lowerCase) {
                 sb.append(value.toString().toLowerCase());
             } else {
                 sb.append(value.toString());
             }

             // The separator is decided by index in values(), not by what was appended.
             if (i + 1 < values().length) {
                 sb.append(", ");
             }
         }
         sb.append("]");
         return sb.toString();
	}
}
