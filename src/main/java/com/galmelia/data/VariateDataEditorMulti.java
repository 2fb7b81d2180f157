/*
 * Edits a multi-choice variate through a MultiSpinner whose items are the ScaleDis options.
 * getView builds the spinner and calls setValue, which ticks each option found among the
 * observation's stored values and keeps those ticks in orgSelected so isChanged can compare them
 * with the spinner's current ticks. Saving writes one data row per ticked option with a non-null
 * value. setScaleDisList must be called before getView, and getView before the other methods,
 * since they read scaleDisList and spinner.
 */
package com.galmelia.data;

import android.content.Context;
import android.view.View;

import com.galmelia.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VariateDataEditorMulti extends VariateDataEditor {

	public VariateDataEditorMulti(Variate variate) {
		super(variate);
	}

	/**
	 * Ticks as last loaded by setValue, index-aligned with scaleDisList.
	 */
	private boolean[] orgSelected;
	public MultiSpinner spinner;
	public List<ScaleDis> scaleDisList;
	private ChangeListener changeListener;
	
	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	public View getView(
			Context context, 
			int id, 
			Observation observation) {
		spinner = new MultiSpinner(context);
		spinner.setId(id);
		// Captured so the anonymous listener can pass this editor to the ChangeListener.
		VariateDataEditorMulti vde = this;
		List<String> values = new ArrayList<>();
		if (scaleDisList!=null) {
			for (ScaleDis sd : scaleDisList) {
				values.add(sd.toString());
			}
		}
		spinner.setPrompt(variate.getShortId()+":");
		spinner.setItems(values, 
				ALL_SELECTED, 
				NONE_SELECTED, 
				new MultiSpinner.MultiSpinnerListener() {
			@Override
			public void onItemsSelected(boolean[] selected) {
			}
					
			// The listener hears only the end of a selection, not each tick, because
			// onItemsSelected does nothing.
			@Override
			public void onDoneSelecting() {
				if (changeListener!=null) {
					changeListener.onChanged(vde);
				}
			}});
		// Runs after setItems so the spinner already holds the items that get ticked.
		setValue(observation);
		return spinner;
	}
	
	public void createValue(Observation observation) {
		// The tick array is indexed like scaleDisList; for options [a, b, c] with ticks [true,
		// false, true] this creates two rows, a and c.
		boolean[] selected = spinner.getSelected();
		String value;
		for (int i=0; i<scaleDisList.size(); i++) {
			if (selected[i]) {
				value = scaleDisList.get(i).getValue();
				if (value!=null) {
					VariateData.createData(observation, variate, value);
				}
			}
		}
	}

	public void updateValue(Observation observation) {
		// Deleting first makes the stored rows equal the ticked set: stored {a, b} with ticks on b
		// and c ends as {b, c}.
		VariateData.deleteData(observation, variate);
		createValue(observation);
	}

	public void deleteValue(Observation observation) {
		VariateData.deleteData(observation, variate);
	}

	public void setValue(Observation observation) {
		List<String> values;
		if (observation==null) {
			values = new ArrayList<>();
		} else {
			values = VariateData.getValues(observation, variate);
		}
		// Sized from scaleDisList, so it must be set before this runs; a null observation leaves
		// every option unticked.
		orgSelected = new boolean[scaleDisList.size()];
		for (int i=0; i<scaleDisList.size(); i++) {
			orgSelected[i] = false;
			ScaleDis sd = scaleDisList.get(i);
			for (String v : values) {
				// An option is ticked when any stored value matches its value exactly, so
				// duplicate stored values still tick it once; an option with a null value never is.
				if (sd.getValue()!=null && sd.getValue().compareTo(v)==0) {
					orgSelected[i] = true;
					break;
				}
			}
		}
		spinner.setSelected(orgSelected);
	}

	public void setScaleDisList(List<ScaleDis> scaleDisList) {
		this.scaleDisList = scaleDisList;
	}

	/**
	 * True when nothing is ticked, including when the option list is empty.
	 */
	public boolean isEmpty() {
		boolean result;
		boolean[] selected = spinner.getSelected();
		result = true;
		for (int i=0; i<scaleDisList.size(); i++) {
			if (selected[i]) {
				result = false;
				break;
			}
		}
		return result;
	}

	public boolean isValid() {
		return true;
	}
	
	/**
	 * Any position whose tick differs from the loaded state counts, so ticking then unticking the
	 * same option reports no change.
	 */
	@Override
	public boolean isChanged() {
		boolean result;
		boolean[] selected = spinner.getSelected();		
		result = false;
		for (int i=0; i<scaleDisList.size(); i++) {
			if (orgSelected[i]!=selected[i]) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public VariateDataType getType() {
		return VariateDataType.MULTI;
	}

	@Override
	public void setId(int id) {
		spinner.setId(id);
	}
	
	@Override
	public int getId() {
		return spinner.getId();
	}
	
	@Override
	public void setNextFocusDownId(int id) {
		spinner.setNextFocusDownId(id);
	}
	
	@Override
	public void requestFocus() {
		spinner.requestFocus();
	}

	@Override
	public boolean performCLick() {
		return spinner.performClick();
	}
	
	@Override
	public void clearValue() {
		// orgSelected is left as loaded, so after clearing a previously ticked editor isChanged
		// reports true.
		boolean[] selected = new boolean[scaleDisList.size()];
		Arrays.fill(selected, false);
		spinner.setSelected(selected);
	}
}
