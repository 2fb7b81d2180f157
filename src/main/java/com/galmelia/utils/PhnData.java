/*
 * Lazily creates one shared wrapper around a private SharedPreferences file and stores string
 * values in it. Every write goes through one reused editor and is committed at once, so the value
 * is on disk when saveData or removeData returns.
 */
package com.galmelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmelia.PhenomApp;

import java.util.Map;

public class PhnData {
	private static final String PHN_SHARED_DATA = "com.galmelia.ObservationsEditorData";
	
	private SharedPreferences data;
	private SharedPreferences.Editor editor;
	
    private static PhnData instance;
    
    private PhnData() {
    	data = PhenomApp.getContext().getSharedPreferences(PHN_SHARED_DATA, Context.MODE_PRIVATE);
    	editor = data.edit();
    }
    
    public static PhnData getData() {
		if (instance == null) {
			instance = new PhnData();
		}
		
		return instance;
    }
    
    public boolean contains(String key) {
    	return data.contains(key);
    }
    
	/**
	 * Missing keys read as the empty string, so use contains to tell an absent key from a stored
	 * empty value.
	 */
	public String getData(String key) {
		return data.getString(key, "");
	}
	
	public Map<String,?> getAllData() {
		return data.getAll();
	}
	
	public void saveData(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	
	public void removeData(String key) {
		editor.remove(key);
		editor.commit();
	}
}
