/*
 * Backs a list in which each row shows a variate name beside an edit box, keeping the typed text
 * in the public values array indexed by list position. The constructor sizes values once to the
 * variate count and fills it with empty strings. getView reuses row views through a ViewHolder: on
 * every bind it detaches the row's previous TextWatcher, writes values[position] into the box, and
 * attaches a fresh watcher that stores later edits in that same slot.
 */
package com.galmelia.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.galmelia.R;
import com.galmelia.data.Variate;

import java.util.Arrays;
import java.util.List;

public class VariatesAdapter extends BaseAdapter{

	private final Context context;

	private final List<Variate> variates;
	/**
	 * Read by callers to collect the entered text; values[i] belongs to the variate at position i.
	 */
	public String[] values;

	private TextWatcher textWatcher;


	public VariatesAdapter(Context context, List<Variate> variates){
		this.context = context;
		this.variates = variates;

		values = new String[variates.size()];
		Arrays.fill(values, "");

	}
	
	
	@Override
	public int getCount() {
		return variates.size();
	}

	
	@Override
	public Variate getItem(int position) {
		return variates.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		// The id is the list position, not the variate's database id.
		return position;
	}

	
	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) {

		//If a view object was not passed in (like a recycled one)
		//then inflate a new one and create the viewHolder object
		if(convertView == null){
		
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.variate_list_item, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.variateEditText = (EditText)convertView.findViewById(R.id.et_variate);
			viewHolder.variateTextView = (TextView)convertView.findViewById(R.id.tv_variate);
			// Replaced just below before any text is set, so only the watcher created during the
			// rebind stays attached.
			viewHolder.textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					values[position] = s.toString();
				}
			};

			viewHolder.variateEditText.addTextChangedListener(viewHolder.textWatcher);
			convertView.setTag(viewHolder);
		}


		//We've used the recycled view, so now just re-bind it
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		Variate v = variates.get(position);
		viewHolder.variateTextView.setText(v.getName());
		// Detaching first matters: setText would otherwise fire the watcher of the position this
		// recycled row showed before and overwrite that slot with this row's text.
		viewHolder.variateEditText.removeTextChangedListener(viewHolder.textWatcher);
		viewHolder.variateEditText.setText(values[position]);


		// Captures the current position so edits land in the slot of the variate now shown in this
		// row.
		viewHolder.textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				values[position] = s.toString();
			}
		};

		viewHolder.variateEditText.addTextChangedListener(viewHolder.textWatcher);

		return convertView;
	}

	
	private class ViewHolder{

		EditText variateEditText;
		TextView variateTextView;
		TextWatcher textWatcher;
	}
}
