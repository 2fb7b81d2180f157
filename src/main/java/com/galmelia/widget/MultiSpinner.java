package com.galmelia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose click opens a list of check boxes, so any number of items can be ticked. It
 * shows a single entry: the ticked items joined, allText when all are ticked, or emptyText when
 * none are.
 */
public class MultiSpinner extends Spinner {

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
		void onDoneSelecting();
	}

	private List<String> items;
	private boolean[] selected = new boolean[0];
	private String allText;
	private String emptyText;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context) {
		super(context);
	}

	/**
	 * Nothing is ticked afterwards; setSelected sets the ticks.
	 */
	public void setItems(List<String> items, String allText, String emptyText, MultiSpinnerListener listener) {
		this.items = items;
		this.allText = allText;
		this.emptyText = emptyText;
		this.listener = listener;
		selected = new boolean[items.size()];
		refreshText();
	}

	/**
	 * Indexed like the items given to setItems.
	 */
	public boolean[] getSelected() {
		return selected;
	}

	/**
	 * Keeps a copy, so later ticks do not change the caller's array.
	 */
	public void setSelected(boolean[] selected) {
		this.selected = selected.clone();
		refreshText();
	}

	/**
	 * Opens the check box list; ticks take effect at once, and closing the dialog by OK or by
	 * cancelling it ends the selection.
	 */
	@Override
	public boolean performClick() {
		if (items == null) {
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (getPrompt() != null) {
			builder.setTitle(getPrompt());
		}
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected.clone(),
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						selected[which] = isChecked;
						refreshText();
						listener.onItemsSelected(selected);
					}
				});
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onDoneSelecting();
			}
		});
		builder.show();
		return true;
	}

	private void refreshText() {
		StringBuilder text = new StringBuilder();
		boolean all = true;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(items.get(i));
			} else {
				all = false;
			}
		}
		String shown;
		if (text.length() == 0) {
			shown = emptyText;
		} else if (all) {
			shown = allText;
		} else {
			shown = text.toString();
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] { shown }));
	}
}
