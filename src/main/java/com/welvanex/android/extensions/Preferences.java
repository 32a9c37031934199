/*
 * Static helpers over the app's default SharedPreferences. Each getter reads with a default value,
 * and each setter writes through apply(), which updates memory at once and saves to disk in the
 * background. init must run before any other method, because every call uses the static prefs
 * field.
 */
package com.welvanex.android.extensions;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Preferences
{
	private static SharedPreferences prefs;

	public static void init(Application app)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	public static void putString(String prefKey, CharSequence charSequence)
	{
		prefs.edit().putString(prefKey, charSequence.toString()).apply();
	}

	public static String getString(String prefKey)
	{
		return getString(prefKey, "");
	}

	public static String getString(String prefKey, String defaultValue)
	{
		return prefs.getString(prefKey, defaultValue);
	}

	public static void putStringSet(String prefKey, Set<String> defaultValue)
	{
		prefs.edit().putStringSet(prefKey, defaultValue).apply();
	}

	/**
	 * A duplicate value leaves the stored set unchanged, since the copy is a Set. The read and the
	 * write are separate steps, and SyncWorker holds its class lock around them when it updates
	 * its queue.
	 */
	public static void addToStringSet(String prefsKey, String valueToAdd)
	{
		Set<String> codesSet = getStringSet(prefsKey);
		codesSet.add(valueToAdd);
		putStringSet(prefsKey, codesSet);
	}

	/**
	 * Returns a new HashSet copy, which is empty when the key is absent, so callers may change it.
	 * Those changes reach storage only after putStringSet is called.
	 */
	public static Set<String> getStringSet(String prefKey)
	{
		Set<String> defaultValue = Collections.emptySet();
		return new HashSet<String>(prefs.getStringSet(prefKey, defaultValue));
	}

	public static void putInt(String prefKey, int value)
	{
		prefs.edit().putInt(prefKey, value).apply();
	}

	public static int getInt(String prefKey)
	{
		return getInt(prefKey, 0);
	}

	public static int getInt(String prefKey, int defaultValue)
	{
		return prefs.getInt(prefKey, defaultValue);
	}

	public static void putBoolean(String prefKey, boolean value)
	{
		prefs.edit().putBoolean(prefKey, value).apply();
	}

	public static boolean getBoolean(String prefKey)
	{
		return getBoolean(prefKey, false);
	}

	public static boolean getBoolean(String prefKey, boolean defaultValue)
	{
		return prefs.getBoolean(prefKey, defaultValue);
	}

	public static void clear()
	{
		prefs.edit().clear().apply();
	}

	public static void remove(String prefKey)
	{
		prefs.edit().remove(prefKey).apply();
	}
}
