/*
 * Caches named sets of strings in memory, backed by AppPrefs, where each set is stored as one
 * ';'-joined string. Every method loads a set lazily on first use and keeps it in the sets map.
 * addItem changes memory only, until saveSet writes the set back. Insertion order is kept, so
 * saved strings list items in the order they were first added.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringSetCache
{
	private Context appContext;
	private AppPrefs storage;
	private static StringSetCache instance;
	private LinkedHashMap<String, LinkedHashMap<String, String>> sets;
	
	StringSetCache(Context context)
	{
		// Callers must pass a non-null context, since with null the storage and sets fields stay
		// null.
		if (context != null)
		{
			this.appContext = context.getApplicationContext();
			this.storage = AppPrefs.getInstance(context);
			this.sets = new LinkedHashMap();
		}
	}
	
	public static synchronized StringSetCache getInstance(Context context)
	{
		// Only the first context passed is used, and later ones are ignored.
		if (instance == null) {
			instance = new StringSetCache(context);
		}
		return instance;
	}
	
	// Loads the set from storage on first access; items are stored joined by ';'
	private LinkedHashMap<String, String> loadSet(String name) {
		LinkedHashMap<String, String> set = this.sets.get(name);
		if (set == null) {
			set = new LinkedHashMap<String, String>();
			String value = this.storage.getCourseLessionHistory(name);
			if (!TextUtils.isEmpty(value))
			{
				// Adding "a;b;a" yields the two items a and b, because duplicates collapse into
				// one key.
				String[] items = value.split(";");
				for (int i = 0; i < items.length; i++) {
					set.put(items[i], items[i]);
				}
			}
			this.sets.put(name, set);
		}
		return set;
	}
	
	public boolean contains(String name, String item) {
		if ((!TextUtils.isEmpty(name)) && (!TextUtils.isEmpty(item))) {
			LinkedHashMap<String, String> data = loadSet(name);
			// Values mirror their keys, so any stored non-empty item is found.
			return !TextUtils.isEmpty(data.get(item));
		}
		return false;
	}
	
	public void addItem(String name, String item)
	{
		if ((!TextUtils.isEmpty(name)) && (!TextUtils.isEmpty(item)))
		{
			LinkedHashMap<String, String> data = loadSet(name);
			data.put(item, item);
			this.sets.put(name, data);
		}
	}
	
	public int getItemCount(String name)
	{
		if (TextUtils.isEmpty(name)) {
			// Returns -1 for an empty name, which is distinct from 0 for an existing empty set.
			return -1;
		}
		LinkedHashMap<String, String> data = loadSet(name);
		return data.size();
	}
	
	public void saveSet(String name)
	{
		if (!TextUtils.isEmpty(name))
		{
			// Loading here means that saving a set which was never touched rewrites the stored
			// value that was loaded.
			LinkedHashMap<String, String> data = loadSet(name);
			
			Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
			StringBuffer newValue = new StringBuffer();
			
			while (it.hasNext())
			{
				Map.Entry<String, String> entry = it.next();
				newValue.append(entry.getKey());
				// The separator goes only between items, so {a, b} saves as "a;b" and an empty set
				// saves as "".
				if (it.hasNext()) {
					newValue.append(";");
				}
			}
			
			this.storage.setCourseLessionHistory(name, newValue.toString());
		}
	}
}
