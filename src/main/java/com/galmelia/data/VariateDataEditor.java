package com.galmelia.data;

import android.content.Context;
import android.view.View;

/**
 * An abstract class defining editing of variate values
 */
public abstract class VariateDataEditor {

	/**
	 * Value of the placeholder first item in discrete editors; selecting it means no value is
	 * stored.
	 */
	public static final String NONE_SELECTED = "N/A";
	public static final String ALL_SELECTED = "all values selected";

	//chained to the next editor
	public VariateDataEditor nextEditor = null;

	public Variate variate;
	
	public enum VariateDataType {
		SIMPLE, DIS, MULTI
	}

	public interface ChangeListener {
		void onBeforeChange(VariateDataEditor editor);
		void onChanged(VariateDataEditor editor);
		void onEdited(VariateDataEditor editor);
		void onDone(VariateDataEditor editor);
		void onFocus(VariateDataEditor editor);
	}
	
	public VariateDataEditor(Variate variate) {
		super();
		this.variate = variate;
	}
	
	/** 
	 * Set a listener to respond to user interactions via UI 
	 */
	public abstract void setChangeListener(ChangeListener changeListener);  

	/**
	 * Create a View with given id, allowing user interaction for data entry
	 * @return a View for user interface to enter data
	 */
	public abstract View getView(Context context, int id, Observation observation);

	/**
	 * Save value to database based on selected data in editor
	 */
	public abstract void createValue(Observation observation);

	public abstract void updateValue(Observation observation);

	public abstract void deleteValue(Observation observation);
	
	/** 
	 * Display value on screen based on data from database
	 */
	public abstract void setValue(Observation observation);
	
	/**
	 * Check if original value has changed
	 * @return true if value not changed, false if changed
	 */
	public abstract boolean isChanged();
	
	/** 
	 * @return true if value is missing, false if there is some value 
	 */
	public abstract boolean isEmpty();
	
	/**
	 * Check if current value in UI is valid
	 * @return true if valid, otherwise false
	 */
	public abstract boolean isValid();
	
	public abstract VariateDataType getType();
	
	public abstract void setId(int id);
	
	public abstract int getId();
	
	public abstract void setNextFocusDownId(int nextId);
	
	public abstract void requestFocus();
	
	public abstract boolean performCLick();
	
	public void setNextEditor(VariateDataEditor editor) {
		this.nextEditor = editor;
	}

	public VariateDataEditor getNextEditor() {
		return nextEditor;
	}

	public abstract void clearValue();

}
