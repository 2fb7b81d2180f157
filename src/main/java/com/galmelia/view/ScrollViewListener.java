package com.galmelia.view;

import android.view.View;

/**
 * Told of every scroll of an observable scroll view. The view passes itself, so a listener that
 * watches several views can tell them apart by identity.
 */
public interface ScrollViewListener {
	void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
}
