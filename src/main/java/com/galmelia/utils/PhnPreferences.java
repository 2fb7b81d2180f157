/*
 * Lazily creates one shared wrapper around a private SharedPreferences file holding string and
 * long settings. The first getPreferences call needs the application context to be available;
 * later calls return the same instance and its single reused editor, which commits synchronously
 * after each change.
 */
package com.galmelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmelia.PhenomApp;

import java.util.Map;

public class PhnPreferences {
	private static final String PHN_SHARED_PREFS = "com.galmelia.ObservationsEditorPreferences";

	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
    private static PhnPreferences instance;

	
	private PhnPreferences() {
		prefs = PhenomApp.getContext().getSharedPreferences(PHN_SHARED_PREFS, Context.MODE_PRIVATE);
    	editor = prefs.edit();
	}
	
    public static PhnPreferences getPreferences() {
		if (instance == null) {
			instance = new PhnPreferences();
		}
		
		return instance;
    }
    
    public boolean contains(String key) {
    	return prefs.contains(key);
    }
    
	public String getPreference(String key) {
		return prefs.getString(key, "");
	}
	
	/**
	 * Returns 0 when the key is absent; a key holding a string instead of a long makes getLong
	 * throw ClassCastException.
	 */
	public Long getPreferenceLong(String key) {
		return prefs.getLong(key, 0);
	}
	
	public void savePreferenceLong(String key, Long value) {
		editor.putLong(key, value);
		editor.commit();
	}
	
	public Map<String,?> getAllPreference() {
		return prefs.getAll();
	}
	
	public void savePreference(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	
	public void removePreference(String key) {
		editor.remove(key);
		editor.commit();
	}
}
