/*
 * Shows a custom title bar with left and right text and a progress spinner. initTitleBar records
 * whether the window accepted the custom title feature, and setTitles then installs the title
 * layout and fills it; when the feature was refused, setTitles does nothing.
 */
package com.galmelia.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelia.R;

public class PhnTitleBar {
	
	/**
	 * Static, so it holds the result of the most recent initTitleBar call, whichever activity made
	 * it.
	 */
	private static boolean customTitleSupported;
	
	public static void initTitleBar(Activity activity) {
		// Android requires requestWindowFeature to run before the activity sets its content view.
		customTitleSupported = activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}
	
	public static void setTitles(Activity activity, String left, String right, boolean showProgress) {
		if ( customTitleSupported ) {
			Window window = activity.getWindow();
			window.setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
			
			setLeftTitle(activity, left);
			setRightTitle(activity, right);
			showProgressBar(activity, showProgress);
		}
	}
	
	public static void showProgressBar(Activity activity, boolean show) {
		// The null checks here and in both setters make them do nothing when the current layout
		// lacks the view.
		ProgressBar progBar = (ProgressBar)activity.findViewById(R.id.customProgressBar);
		if (progBar != null) {
			if (show) {
				progBar.setVisibility(View.VISIBLE);
			} else {
				progBar.setVisibility(View.GONE);
			}
		}
	}
	
	public static void setLeftTitle(Activity activity, String title) {
		// Get a reference to the custom title bar text view and set the content.
		TextView textView = (TextView)activity.findViewById(R.id.customTitlebarLeft);
		if (textView != null) {
			textView.setText(title);
		}
	}
	
	public static void setRightTitle(Activity activity, String title) {
		// Get a reference to the custom title bar text view and set the content.
		TextView textView = (TextView)activity.findViewById(R.id.customTitlebarRight);
		if (textView != null) {
			textView.setText(title);
		}
	}
}
