/*
 * Edits a single-valued variate in an EditText set up in one of two ways by data type. A DATE
 * variate gets a non-focusable field that opens a DatePickerDialog on click or focus change and
 * shows the chosen day as yyyy-MM-dd. Any other type gets a typed single-line field that turns red
 * on losing focus when isValid fails. setValue stores the loaded text in orgValue, and isChanged
 * and the change callbacks compare the field's text with it. myCalendar holds the day the picker
 * opens on.
 */
package com.galmelia.data;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VariateDataEditorSimple extends VariateDataEditor {

	private static final int INVALID_TEXT_COLOR = Color.RED;
	private static final int VALID_TEXT_COLOR = Color.BLACK;

	/**
	 * Intent action broadcast after a date is picked.
	 */
	public final static String VARIATE_DATE_COMPLETED = "VARIATE_DATE_COMPLETED";

	public EditText editor;
	/**
	 * Text as loaded by setValue; a missing value is stored as "", so it is non-null once setValue
	 * has run.
	 */
	private String orgValue;
	/**
	 * Set only in the date branch, for updateLabel; the text branch captures its own local.
	 */
	private VariateDataEditorSimple vde;
	private ChangeListener changeListener;

	private String dateFormat = "yyyy-MM-dd";
	/**
	 * Locale.US keeps the pattern's digits independent of the device locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
	private Calendar myCalendar= Calendar.getInstance();

	public VariateDataEditorSimple(Variate variate) {
		super(variate);
	}

	/**
	 * Notifies only when the new text differs from the loaded value, so re-picking the stored day
	 * sends nothing.
	 */
	private void updateLabel(EditText editor) {
		editor.setText(sdf.format(myCalendar.getTime()));
		if (!orgValue.equals(editor.getText().toString())) {
			if (changeListener!=null) {
				changeListener.onChanged(vde);
			}
		}
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public View getView(
			final Context context,
			int id,
			Observation observation) {
		if (variate.getDataType() == Variate.DataType.DATE) {
			vde = this;
			editor = new EditText(context);
			editor.setId(id);

			// Not focusable, so no keyboard opens and the text comes from the picker, setValue or
			// a long-click clear.
			editor.setFocusable(false);
			editor.setFocusableInTouchMode(false);
			editor.setTextColor(Color.BLACK);
			editor.setInputType(InputType.TYPE_CLASS_TEXT);
			InputFilter[] FilterArray = new InputFilter[1];
			// Ten characters is exactly the length of a yyyy-MM-dd date.
			FilterArray[0] = new InputFilter.LengthFilter(10);
			editor.setFilters(FilterArray);

			final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The picker's month is zero-based like Calendar.MONTH, so it is stored
					// unchanged.
					myCalendar.set(Calendar.YEAR, year);
					myCalendar.set(Calendar.MONTH, monthOfYear);
					myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel(editor);
                    context.sendBroadcast(new Intent(VARIATE_DATE_COMPLETED));
                }
			};

			editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The picker opens on myCalendar's day: the loaded date, or the current day
					// when nothing was stored.
					new DatePickerDialog(context, date, myCalendar
							.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
							myCalendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			});

			editor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new DatePickerDialog(context, date, myCalendar
							.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
							myCalendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			});

			editor.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long click unconsumed after clearing.
					clearValue();
					return false;
				}
			});

			setValue(observation);
		} else {
			editor = new EditText(context);
			editor.setId(id);
			editor.setFocusable(true);
			editor.setSingleLine(true);
			editor.setFocusableInTouchMode(true);
			editor.setInputType(InputType.TYPE_CLASS_TEXT);
			editor.setTextColor(VALID_TEXT_COLOR);

			// This local shadows the vde field for the text-branch listeners.
			final VariateDataEditorSimple vde = this;
			editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Colour is checked only when focus leaves; regaining focus resets it to
					// black.
					if (!hasFocus) {
						if (isValid()) {
							((EditText) view).setTextColor(VALID_TEXT_COLOR);
						} else {
							((EditText) view).setTextColor(INVALID_TEXT_COLOR);
						}
					} else {
						((EditText) view).setTextColor(VALID_TEXT_COLOR);
					}
					if (changeListener!=null) {
						changeListener.onFocus(vde);
					}
				}
			});

			editor.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					clearValue();
					return false;
				}
			});

			editor.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s,
						int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {
					// Fires before every edit whatever the text, so the listener may hear
					// onChanged more than once per keystroke.
					if (changeListener!=null) {
						changeListener.onChanged(vde);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only text that differs from orgValue is reported, and only with a listener
					// set. Text over 256 characters is cut to 256 with the cursor at the end, and
					// the setText re-enters this watcher with the shortened text.
					if (!orgValue.equals(s.toString())) {
						if (changeListener!=null) {
							if (s.toString().length() > 256) {
								String str = s.toString().substring(0, 256);
								editor.setText(str);
								editor.setSelection(str.length());
								Toast.makeText(context, R.string.max_length_reached, Toast.LENGTH_LONG).show();
							}
							changeListener.onChanged(vde);
						}
					}
				}
			});

			editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Done and Next are consumed and reported as onDone; other actions go on to
					// default handling.
					if ((actionId == EditorInfo.IME_ACTION_DONE)
							|| (actionId == EditorInfo.IME_ACTION_NEXT)) {
						if (changeListener!=null) {
							changeListener.onDone(vde);
						}
						return true;
					}
					return false;
				}
			});

			setValue(observation);
		}
		return editor;
	}

	/**
	 * Empty or null text counts as valid; any other text is judged by the variate.
	 */
	private boolean validateValue(String value) {
		if (value != null && value.length() > 0) {
			return variate.isLegalValue(value);
		} else {
			return true;
		}
	}

	/**
	 * An empty field still writes an empty string; only a null Editable skips the write.
	 */
	public void createValue(Observation observation) {
		String value;
		Editable ed = editor.getText();
		if (ed!=null) {
			value = ed.toString();
		} else {
			value = null;
		}
		if (value!=null) {
			VariateData.createData(observation, variate, value);
		}
	}

	public void updateValue(Observation observation) {
		String value;
		Editable ed = editor.getText();
		if (ed!=null) {
			value = ed.toString();
		} else {
			value = null;
		}
		// Unlike createValue, null is passed through to VariateData when there is no text.
		VariateData.updateValue(observation, variate, value);
	}

	public void deleteValue(Observation observation) {
		VariateData.deleteData(observation, variate);
	}

	public void setValue(Observation observation) {
		// A missing value becomes "" and resets the calendar to now. A stored value that is not
		// yyyy-MM-dd, such as any non-date value, fails to parse; the calendar is left as it was
		// and the exception is only printed.
		orgValue = observation==null ? null : VariateData.getValue(observation, variate);
		if (orgValue==null) {
			orgValue = "";
			myCalendar = Calendar.getInstance();
		} else {
			try {
				myCalendar.setTime(sdf.parse((orgValue)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// In the text branch the watcher is already attached, so this setText reaches a listener
		// that is already set.
		editor.setText(orgValue);
	}

	public boolean isEmpty() {
		return editor.getText().toString().length()==0;
	}

	public boolean isValid() {
		String value = editor.getText().toString();
		return validateValue(value);
	}

	public boolean isChanged() {
		return !orgValue.equals(editor.getText().toString());
	}

	public VariateDataType getType() {
		return VariateDataType.SIMPLE;
	}

	@Override
	public void setId(int id) {
		editor.setId(id);
	}

	@Override
	public int getId() {
		return editor.getId();
	}

	@Override
	public void setNextFocusDownId(int id) {
		editor.setNextFocusDownId(id);
	}

	@Override
	public void requestFocus() {
		editor.requestFocus();
	}

	/**
	 * Always reports success and marks the field selected.
	 */
	@Override
	public boolean performCLick() {
		editor.performClick();
		editor.setSelected(true);
		return true;
	}

	@Override
	public void clearValue() {
		editor.setText("");
		// orgValue is kept, so clearing a stored value makes isChanged true.
		myCalendar = Calendar.getInstance();
	}
}
