/*
 * Edits a discrete-scale variate with a Spinner that holds one choice at a time. Position 0 holds
 * a placeholder item whose value is NONE_SELECTED, and that placeholder stands for no value.
 * setScaleDisList and setVariateDataType must be called before getView, and getView must run
 * before the other methods because they all use the spinner it creates. getView builds the adapter
 * and attaches the selection listener, then calls setValue to select the stored value.
 * prevSelection drives onChanged notifications and the drop-down check mark, while orgSelection
 * keeps the position that was loaded. createValue and updateValue turn the placeholder into null
 * before writing through VariateData.
 */
package com.galmelia.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galmelia.R;

import java.util.List;

/**
 * A class defining editing of DIS type variate values, using a Spinner,
 * with selection of one list item only
 */
public class VariateDataEditorDis extends VariateDataEditor {

	/**
	 * Created in getView and replaced on every call to it.
	 */
	public Spinner spinner;
	private ChangeListener changeListener; //will respond to change of value 

	public List<ScaleDis> scaleDisList;
	
	/**
	 * Last position seen by the selection listener. A change of position triggers onChanged, and
	 * the drop-down marks this row as checked.
	 */
	private int prevSelection;
	/**
	 * Position of the stored value found by setValue, or 0 (the placeholder) when there is none.
	 */
	private int orgSelection;
	/**
	 * Decides whether setValue compares values as integers, as doubles or as exact text.
	 */
	private Variate.DataType variateDataType;

	public VariateDataEditorDis(Variate variate) {
		super(variate);
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public View getView(Context context, int id, Observation observation) {
		spinner = new Spinner(context);
		spinner.setId(id);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no list the spinner gets no adapter, its count is 0, and setValue finds no match.
		if (scaleDisList != null) {
			ArrayAdapter<ScaleDis> adapter = new ArrayAdapter<ScaleDis>(
					context, android.R.layout.simple_spinner_item,
					scaleDisList) {
				@Override
				public View getDropDownView(final int position,
											@Nullable final View convertView,
											@NonNull final ViewGroup parent) {
					View row;
					// Recycled rows are reused so that only new rows are inflated.
					if (convertView == null) {
						row = inflater.inflate(R.layout.variate_spinner_row, parent, false);
					} else {
						row = convertView;
					}
					
					//set item image
					ImageView iv = (ImageView) row.findViewById(R.id.iv_image);
					// The image path is the public Downloads folder, then the field id, then
					// scale_images, then the variate name, an underscore and the item value with
					// ".jpg". decodeFile returns null when that file is missing or cannot be
					// decoded, and the image view is then hidden.
					Bitmap bmImg = BitmapFactory.decodeFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/"
							+ variate.getField().getFieldId() + "/scale_images/" + variate.getName() + "_" + scaleDisList.get(position).getValue() + ".jpg");
					if (bmImg != null) {
						iv.setVisibility(View.VISIBLE);
						iv.setImageBitmap(bmImg);
					} else {
						iv.setVisibility(View.GONE);
					}

					//set item title
					CheckedTextView tv = (CheckedTextView) row.findViewById(R.id.tv_title);
					tv.setText(scaleDisList.get(position).toString());
					// The check mark follows prevSelection rather than the adapter's own
					// selection.
					tv.setChecked(position == prevSelection);
					return row;
				}
			};
			spinner.setPrompt(variate.getShortId() + ":");
			spinner.setAdapter(adapter);
		}

		final VariateDataEditorDis vde = this;
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a position other than the last choice notifies the listener, so picking
				// the loaded item again after another one is a change too.
				if (prevSelection != position) {
					prevSelection = position;
					if (changeListener != null) {
						changeListener.onChanged(vde);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (orgSelection != 0) {
					if (changeListener != null) {
						changeListener.onChanged(vde);
					}
				}
			}
			
		});
		// prevSelection is set before setSelection inside setValue. When the spinner then reports
		// that position, onItemSelected sees no change and does not fire onChanged for the loaded
		// value.
		setValue(observation);
		return spinner;
	}

	@Override
	public void createValue(Observation observation) {
		ScaleDis scaleDis =  (ScaleDis) spinner.getSelectedItem();
		// No selection, or the placeholder, gives null, and nothing is stored.
		String value = scaleDis==null? null : scaleDis.getValue().compareTo(NONE_SELECTED)==0? null : scaleDis.getValue();
		if (value != null) {
			VariateData.createData(observation, variate, value);
		}
	}

	@Override
	public void updateValue(Observation observation) {
		ScaleDis scaleDis =  (ScaleDis) spinner.getSelectedItem();
		// A null value from the placeholder makes VariateData.updateValue delete the stored value
		// without writing a new one.
		String value = scaleDis==null? null : scaleDis.getValue().compareTo(NONE_SELECTED)==0? null : scaleDis.getValue();
		VariateData.updateValue(observation, variate, value);
	}
	
	@Override
	public void deleteValue(Observation observation) {
		VariateData.deleteData(observation, variate);
	}

	@Override
	public void setValue(Observation observation) {
		// A null observation, or no stored value, leaves the placeholder selected.
		String value = observation==null? null : VariateData.getValue(observation, variate);
		int position = 0;
		orgSelection = 0;
		if (value != null && value.length() > 0) {
			// The loop starts at 1 to skip the placeholder.
			for (int i = 1; i < spinner.getCount(); i++) {
				ScaleDis scaleDis = (ScaleDis) spinner.getItemAtPosition(i);
				try {
					// Numeric types compare parsed numbers, so a stored "3" matches an item "03",
					// and "3.0" matches "3" for DOUBLE. If either side fails to parse, that item
					// is skipped by the catch below.
					switch (variateDataType) {
						case INTEGER:
							if (Integer.parseInt(value) == Integer.parseInt(scaleDis.getValue())) {
								orgSelection = i;
								position = i;
								break;
							} else {
								break;
							}
						case DOUBLE:
							if (Double.parseDouble(value) == Double.parseDouble(scaleDis.getValue())) {
								orgSelection = i;
								position = i;
								break;
							} else {
								break;
							}
						// Text types compare exactly. position stays 0 here, so the loop does not
						// stop and the last equal item is the one kept.
						default:
							if (value.compareTo(scaleDis.getValue()) == 0) {
								orgSelection = i;
							}
							break;
					}
				} catch (NumberFormatException e) {
					//items that are not numbers are skipped
				}
				//stop at the first numeric match
				if (position != 0) {
					// The breaks inside the switch only leave the switch; this one leaves the loop
					// once a numeric match has been found.
					break;
				}
			}
		}

		prevSelection = orgSelection;
		spinner.setSelection(orgSelection);
	}

	public void setScaleDisList(List<ScaleDis> scaleDisList) {
		this.scaleDisList = scaleDisList;
		// The placeholder is inserted at index 0 of the passed list object itself, using the
		// variate of its first item. A null or empty list gets no placeholder.
		if (scaleDisList != null && scaleDisList.size() > 0 ) {
			Variate variate = scaleDisList.get(0).getVariate();
			ScaleDis scaleDis = new ScaleDis(variate, NONE_SELECTED, NONE_SELECTED);
			this.scaleDisList.add(0, scaleDis);
		}
	}

	public void setVariateDataType(Variate.DataType variateDataType) {
		this.variateDataType = variateDataType;

	}

	@Override
	public boolean isEmpty() {
		ScaleDis scaleDis = (ScaleDis) spinner.getSelectedItem();
		// Having no selection or the placeholder selected both count as empty.
		if (scaleDis ==null || scaleDis.getValue().compareTo(NONE_SELECTED) ==0 ) {
			return true;
		}
		return false;
	}
	@Override
	public boolean isChanged() {
		// Compares the current spinner position with the position loaded by setValue.
		return orgSelection == spinner.getSelectedItemPosition();
	}

	@Override
	public VariateDataType getType() {
		return VariateDataType.DIS;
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
	public void setNextFocusDownId(int nextId) {
		spinner.setNextFocusDownId(nextId);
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
		// Selecting position 0 shows the placeholder. If the previous position was different, the
		// listener then fires onChanged.
		spinner.setSelection(0);
	}

	@Override
	public boolean isValid() {
		// Every list item is a valid choice, so any selection is accepted.
		return true;
	}

}
