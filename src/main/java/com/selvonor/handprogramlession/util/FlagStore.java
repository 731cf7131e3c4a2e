/*
 * Keeps named boolean flags in memory for the life of the process through one lazily created
 * instance. Nothing is persisted, and a name that was never set reads as false.
 */
package com.selvonor.handprogramlession.util;

import android.text.TextUtils;

import java.util.HashMap;

public class FlagStore
{
	private static FlagStore instance;
	private HashMap<String, Boolean> flags = new HashMap();
	
	private FlagStore() {}
	
	public static synchronized FlagStore getInstance() {
		if (instance == null) {
			instance = new FlagStore();
		}
		return instance;
	}
	
	public boolean isFlagSet(String flagName) {
		if (this.flags.containsKey(flagName)) {
			return this.flags.get(flagName).booleanValue();
		}
		return false;
	}
	
	public void setFlag(String flagName, boolean value) {
		// Null or empty names are ignored, so a lookup of them always returns false.
		if (!TextUtils.isEmpty(flagName)) {
			this.flags.put(flagName, Boolean.valueOf(value));
		}
	}
}
