/*
 * Reads and writes ints in the private preferences file named by FILE_NAME, which is separate from
 * the app's other preference files; getInt returns defValue for a key never saved.
 */
package com.dalbevex.redeem.sdk.utils;

import android.content.Context;

/**
 * The redeem SDK's own saved numbers.
 */
public class SharedPreferencesUtils {
	private static final String FILE_NAME = "dalbevex_redeem";

	public static int getInt(Context context, String key, int defValue) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
	}

	public static void saveInt(Context context, String key, int value) {
		// commit writes before returning, so a getInt right after sees the new value.
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
