/*
 * Wraps the default SharedPreferences, writing every put through one editor created in the
 * constructor and persisting it straight away.
 */
package de.nortebex.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsStore {

	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;

	public SettingsStore(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = preferences.edit();
	}

	private void commitChanges() {
		try {
			editor.apply();
		} catch (NoSuchMethodError err) {
			editor.commit();
		}
	}

	public int getInt(String key, int value) {
		try {
			value = preferences.getInt(key, value);
		} catch (ClassCastException err) {
			Log.d(SettingsStore.class.getSimpleName(), err.toString());
		}
		return value;
	}

	public String getString(String key, String value) {
		return preferences.getString(key, value);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		commitChanges();
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		commitChanges();
	}
}
