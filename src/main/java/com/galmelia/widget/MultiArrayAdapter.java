package com.galmelia.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ArrayAdapter for AutoCompleteTextView whose filter keeps every item that contains the typed
 * text anywhere, ignoring case, not only those that start with it. The array is read when a
 * filter runs, never copied at construction, so a caller may still reorder it afterwards.
 */
public class MultiArrayAdapter<T> extends ArrayAdapter<T> {

	private final T[] objects;
	/** The items the last filter kept; null shows the whole array. */
	private List<T> filtered = null;
	private Filter filter;

	public MultiArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
		this.objects = objects;
	}

	@Override
	public int getCount() {
		return filtered != null ? filtered.size() : objects.length;
	}

	@Override
	public T getItem(int position) {
		return filtered != null ? filtered.get(position) : objects[position];
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ContainsFilter();
		}
		return filter;
	}

	private class ContainsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<T> values = new ArrayList<>();
			String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
			for (T item : objects) {
				if (item != null && item.toString().toLowerCase(Locale.getDefault()).contains(text)) {
					values.add(item);
				}
			}
			results.values = values;
			results.count = values.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filtered = (List<T>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
